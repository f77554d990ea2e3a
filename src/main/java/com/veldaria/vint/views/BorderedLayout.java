/*
 * A LinearLayout whose background is always a BorderDrawable: per-side border widths and colours
 * come from XML attributes, and any background set later is handed to the drawable instead of
 * replacing it. The constructor builds the drawable, applies the attributes, then installs it
 * through the overridden setBackgroundDrawable.
 */
package com.veldaria.vint.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.veldaria.vint.R;
import com.veldaria.vint.drawable.BorderDrawable;

public class BorderedLayout extends LinearLayout {
    private BorderDrawable borderDrawable;

    public BorderedLayout(Context context) {
        this(context, null);
    }

    public BorderedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The check matters because the super constructor can already have routed an XML
        // background through setBackgroundDrawable, which creates the drawable; replacing it here
        // would lose that background.
        if (borderDrawable == null) {
            borderDrawable = new BorderDrawable();
        }

        if (attrs != null) {
            TypedArray attributes = getResources().obtainAttributes(attrs, R.styleable.BorderedLayout);

            // Indices 8 and 9 hold the defaults applied to every side
            int borderWidth = (int) attributes.getDimension(R.styleable.BorderedLayout_border5All, 0);
            int borderColor = attributes.getColor(R.styleable.BorderedLayout_border5AllColor, Color.BLACK);

            // Each side falls back to the shared width and colour, so border5All of 2dp with only
            // border3Right set to 4dp gives 2, 2, 4 and 2 for left, top, right and bottom; widths
            // are truncated to whole pixels.
            int sideWidth = (int) attributes.getDimension(R.styleable.BorderedLayout_border1Left, borderWidth);
            int sideColor = attributes.getColor(R.styleable.BorderedLayout_border1LeftColor, borderColor);
            borderDrawable.setLeftBorder(sideWidth, sideColor);

            sideWidth = (int) attributes.getDimension(R.styleable.BorderedLayout_border2Top, borderWidth);
            sideColor = attributes.getColor(R.styleable.BorderedLayout_border2TopColor, borderColor);
            borderDrawable.setTopBorder(sideWidth, sideColor);

            sideWidth = (int) attributes.getDimension(R.styleable.BorderedLayout_border3Right, borderWidth);
            sideColor = attributes.getColor(R.styleable.BorderedLayout_border3RightColor, borderColor);
            borderDrawable.setRightBorder(sideWidth, sideColor);

            sideWidth = (int) attributes.getDimension(R.styleable.BorderedLayout_border4Bottom, borderWidth);
            sideColor = attributes.getColor(R.styleable.BorderedLayout_border4BottomColor, borderColor);
            borderDrawable.setBottomBorder(sideWidth, sideColor);
            attributes.recycle();
        }

        if (getBackground() != null) {
            borderDrawable.setBackground(borderDrawable);
        }

        setBackgroundDrawable(borderDrawable);
    }

    @Override
    public void setBackgroundDrawable(Drawable d) {
        // Only the border drawable itself reaches the View; every other drawable becomes its inner
        // background.
        if (d == borderDrawable) {
            super.setBackgroundDrawable(d);
        } else {
            if (borderDrawable == null) {
                borderDrawable = new BorderDrawable();
            }

            borderDrawable.setBackground(d);
        }
    }
}
