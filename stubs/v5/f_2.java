// Stand-in for Material's shape drawable: a rounded rectangle in its tint, with an optional stroke.
package v5;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class f_2 extends Drawable implements m {
    public static final class b { public i_2 a; }

    public final b e = new b();
    final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    ColorStateList tint, strokeColor;
    float elevation;

    public f_2(i_2 model) {
        e.a = model;
        stroke.setStyle(Paint.Style.STROKE);
    }

    public void o(Context context) {}

    public void t(float width, ColorStateList color) {
        stroke.setStrokeWidth(width);
        strokeColor = color;
        invalidateSelf();
    }

    public void s(float width, int color) { t(width, ColorStateList.valueOf(color)); }

    public void p(float elevation) { this.elevation = elevation; }

    @Override public void setShapeAppearanceModel(i_2 model) { e.a = model; invalidateSelf(); }

    @Override public void setTintList(ColorStateList tint) { this.tint = tint; invalidateSelf(); }

    @Override public boolean isStateful() { return true; }

    @Override protected boolean onStateChange(int[] state) { invalidateSelf(); return true; }

    int color(ColorStateList list) { return list == null ? 0 : list.getColorForState(getState(), list.getDefaultColor()); }

    @Override public void draw(Canvas canvas) {
        RectF box = new RectF(getBounds());
        // One corner size serves all four corners, where Material's drawable applies the shape
        // model per corner.
        float corner = e.a == null ? 0 : e.a.corner;
        fill.setColor(color(tint));
        canvas.drawRoundRect(box, corner, corner, fill);
        if (stroke.getStrokeWidth() > 0 && strokeColor != null) {
            stroke.setColor(color(strokeColor));
            float half = stroke.getStrokeWidth() / 2;
            box.inset(half, half);
            canvas.drawRoundRect(box, corner, corner, stroke);
        }
    }

    /**
     * Alpha reaches only the fill paint, while Material's drawable applies it to the stroke too.
     */
    @Override public void setAlpha(int alpha) { fill.setAlpha(alpha); }

    @Override public void setColorFilter(ColorFilter filter) { fill.setColorFilter(filter); }

    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
