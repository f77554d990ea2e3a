package com.veldaria.vint.transformer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * An overlay applied to image load request with Picasso.
 * It applies a dark transparent linear gradient on the lower part of the image.
 */
public class OverlayTransformer implements Transformation{
    @Override
    public Bitmap transform(Bitmap bitmap){
        // A decoded bitmap may be immutable, and a canvas draws only on a mutable one.
        if (!bitmap.isMutable()) {
            Bitmap source = bitmap;
            bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
            source.recycle();
        }

        Paint paint = new Paint();
        paint.setAlpha(180);
        paint.setColor(0xFF000000);

        Shader shader = new LinearGradient(0, bitmap.getHeight() * 0.5f, 0, bitmap.getHeight(), 0x000000, 0xFF000000, Shader.TileMode.CLAMP);
        paint.setShader(shader);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawRect(0,0, bitmap.getWidth(), bitmap.getHeight(), paint );
        return bitmap;
    }

    @Override
    public String key(){
        return "overlay";
    }
}
