/*
 * A Drawable that paints a light rounded tile and draws a bitmap on it, scaled to fit and centred.
 * The corner radius and inner padding are both 8% of the bounds width. setAlpha fades the tile and
 * the bitmap together because they share one paint.
 */
package com.quanotec.flix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class LiveIconTile extends Drawable {
    final Bitmap bitmap;

    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public LiveIconTile(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Example: bounds 100 px wide give a radius and padding of 8, which leaves an 84 px box
        // for the image.
        float radius = b.width() * 0.08f, padding = radius;
        // Keeps the alpha that setAlpha gave the paint.
        paint.setColor(paint.getAlpha() << 24 | 0xF5F5F5);
        canvas.drawRoundRect(new RectF(b), radius, radius, paint);

        // Taking the smaller ratio keeps the aspect ratio. A 200x100 bitmap in an 84x84 box scales
        // by 0.42, to 84x42.
        float scale = Math.min((b.width() - padding * 2.0f) / bitmap.getWidth(), (b.height() - padding * 2.0f) / bitmap.getHeight());
        float width = bitmap.getWidth() * scale, height = bitmap.getHeight() * scale;
        RectF target = new RectF(b.centerX() - width / 2.0f, b.centerY() - height / 2.0f, b.centerX() + width / 2.0f, b.centerY() + height / 2.0f);
        canvas.drawBitmap(bitmap, null, target, paint);
    }

    @Override
    public int getOpacity() {
        return android.graphics.PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }
}
