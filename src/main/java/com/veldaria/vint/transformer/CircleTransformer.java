/*
 * A Picasso Transformation that cuts the largest centred square from the source and paints it
 * through a circle into a new ARGB bitmap. It then strokes a border ring if one is set. The source
 * is recycled before returning, and the key makes Picasso cache each colour and width separately.
 */
package com.veldaria.vint.transformer;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Crops an image loaded with Picasso to a centered circle, optionally with a coloured border
 * drawn inside its edge.
 */
public class CircleTransformer implements Transformation {
    /**
     * An ARGB colour; the width is in bitmap pixels, and 0 means no border.
     */
    private int borderColor;
    private float borderWidth;

    public CircleTransformer() {
        this(0, 0);
    }

    public CircleTransformer(int borderColor, float borderWidth) {
        this.borderColor = borderColor;
        this.borderWidth = borderWidth;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // For a 200 by 100 source, size is 100, x is 50 and y is 0, so the middle square is taken.
        int size = Math.min(source.getWidth(), source.getHeight());
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        // Can return the source itself when the crop covers the whole image, which the recycle
        // check below depends on.
        Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        // CLAMP shading paints the square's pixels through whatever shape is drawn, here the
        // circle.
        paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);

        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);

        if (borderWidth > 0) {
            Paint border = new Paint();
            border.setStyle(Paint.Style.STROKE);
            border.setColor(borderColor);
            border.setStrokeWidth(borderWidth);
            border.setAntiAlias(true);
            // A stroke is centred on its path, so a radius of r minus half the width keeps it
            // inside: size 100 and width 4 give radius 48, drawn from 46 to 50.
            canvas.drawCircle(r, r, r - borderWidth / 2, border);
        }

        // Picasso requires the source to be recycled when a new bitmap is returned.
        if (squared != source) {
            squared.recycle();
        }
        source.recycle();
        return bitmap;
    }

    @Override
    public String key() {
        // The no-border constructor gives "circle0x0.0"; any other colour or width gives a
        // different key.
        return "circle" + borderColor + "x" + borderWidth;
    }
}
