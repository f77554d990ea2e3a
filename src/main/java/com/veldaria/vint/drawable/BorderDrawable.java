/*
 * Keeps four side widths and colours plus an optional inner drawable. The background's bounds
 * follow this drawable's bounds: they are set when the background is given and again on each
 * bounds change. draw paints the background, then the left, top, right and bottom rectangles with
 * one shared Paint. Each setter invalidates, so a change shows on the next draw.
 */
package com.veldaria.vint.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws an optional inner background and, over it, a border on each side with its own width and
 * colour. Borders lie inside the bounds.
 */
public class BorderDrawable extends Drawable {
    private Drawable background;
    /**
     * Widths are in canvas pixels and start at 0, so an unset side draws nothing.
     */
    private int leftWidth, topWidth, rightWidth, bottomWidth;
    /**
     * ARGB colours, each starting at 0.
     */
    private int leftColor, topColor, rightColor, bottomColor;
    /**
     * Shared by all four sides; drawRect sets its colour before each rectangle.
     */
    private Paint paint = new Paint();

    public void setLeftBorder(int width, int color) {
        leftWidth = width;
        leftColor = color;
        invalidateSelf();
    }

    public void setTopBorder(int width, int color) {
        topWidth = width;
        topColor = color;
        invalidateSelf();
    }

    public void setRightBorder(int width, int color) {
        rightWidth = width;
        rightColor = color;
        invalidateSelf();
    }

    public void setBottomBorder(int width, int color) {
        bottomWidth = width;
        bottomColor = color;
        invalidateSelf();
    }

    public void setBackground(Drawable background) {
        this.background = background;
        if (background != null) {
            // Takes the current bounds at once, since onBoundsChange only runs on later changes.
            background.setBounds(getBounds());
        }
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (background != null) {
            background.setBounds(bounds);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (background != null) {
            background.draw(canvas);
        }
        // Sides overlap at the corners and later ones paint over earlier ones, so top covers left
        // at the top-left corner and bottom covers both sides at the bottom corners.
        drawRect(canvas, leftColor, b.left, b.top, b.left + leftWidth, b.bottom);
        drawRect(canvas, topColor, b.left, b.top, b.right, b.top + topWidth);
        // Measured inward from the right edge: with right at 100 and width 4, the strip runs from
        // 96 to 100.
        drawRect(canvas, rightColor, b.right - rightWidth, b.top, b.right, b.bottom);
        drawRect(canvas, bottomColor, b.left, b.bottom - bottomWidth, b.right, b.bottom);
    }

    private void drawRect(Canvas canvas, int color, int left, int top, int right, int bottom) {
        // A side of width 0 gives an empty rectangle, which draws nothing.
        paint.setColor(color);
        canvas.drawRect(left, top, right, bottom, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and colour filter go to the border paint only; the inner background is left
        // unchanged.
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent since the sides and background need not cover the whole bounds.
        return PixelFormat.TRANSLUCENT;
    }
}
