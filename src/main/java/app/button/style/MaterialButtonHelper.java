/*
 * Builds and updates a button's layered background: a stroke layer and a fill layer made from one
 * shape appearance, wrapped in an inset and, in the ripple form, a ripple with a mask of the same
 * shape. updateBackground creates every layer anew and hands the result to the button. The getters
 * then find the layers again by index inside layerDrawable, so their indices depend on the order
 * updateBackground uses. Shape, stroke and inset changes either edit the found layers in place or
 * rebuild the whole background, and suppressRefresh blocks those rebuilds.
 */
package app.button.style;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;

import com.google.android.material.button.MaterialButton;
import com.nova4k.app.R;

import j0.x;

import t5.b_2;

import v5.f_2;
import v5.i_2;
import v5.m;

public class MaterialButtonHelper {
  public final MaterialButton button;

  /**
   * Every layer that updateBackground creates uses this value; updateShapeAppearance replaces it
   * and also pushes it into the existing layers.
   */
  public i_2 shapeAppearance;

  /**
   * All four insets go to the inset wrapper in updateBackground; only setInsets changes the top
   * and bottom ones, and it also shifts the padding by the difference.
   */
  public int insetLeft;
  public int insetTop;
  public int insetRight;
  public int insetBottom;

  public int cornerRadius;
  public int strokeWidth;

  public PorterDuff.Mode backgroundTintMode;
  public ColorStateList backgroundTint;
  public ColorStateList strokeColor;
  public ColorStateList rippleColor;

  public int elevation;

  /**
   * The mask has the same shape as the other layers, so the ripple is limited to the button's
   * outline.
   */
  public Drawable rippleMask;
  /**
   * In the ripple form this is the RippleDrawable itself: layer 0 is the inset wrapping {stroke,
   * fill} and layer 1 is the mask. Otherwise it is {stroke, fill, mask} directly.
   */
  public LayerDrawable layerDrawable;

  /**
   * When true, setInsets skips the rebuild, and the legacy path of updateShapeAppearance falls
   * through to the in-place edit.
   */
  public boolean suppressRefresh = false;
  public boolean cornerRadiusSet = false;
  public boolean checkable;

  /**
   * On API 22 and lower, a shape change rebuilds the background instead of editing the layers.
   */
  public static final boolean LEGACY_API = Build.VERSION.SDK_INT <= 22;
  public static final boolean USE_RIPPLE = true;

  public MaterialButtonHelper(MaterialButton button, i_2 shapeAppearance) {
    this.button = button;
    this.shapeAppearance = shapeAppearance;
  }

  public void updateShapeAppearance(i_2 shapeAppearance) {
    this.shapeAppearance = shapeAppearance;

    if (LEGACY_API && !suppressRefresh) {
      // On API 22 and lower the background is rebuilt; the padding is restored afterwards
      int paddingStart = x.e_2.f(this.button);
      int paddingTop = this.button.getPaddingTop();
      int paddingEnd = x.e_2.e(this.button);
      int paddingBottom = this.button.getPaddingBottom();
      updateBackground();
      x.e_2.k(this.button, paddingStart, paddingTop, paddingEnd, paddingBottom);
    } else {
      // Each layer is edited in place through its e.a field and invalidated so it redraws with the
      // new shape; a layer that is not found, as before the first build, is skipped.
      if (getBackgroundLayer() != null) {
        f_2 bgLayer = getBackgroundLayer();
        bgLayer.e.a = shapeAppearance;
        bgLayer.invalidateSelf();
      }
      if (getStrokeLayer() != null) {
        f_2 strokeLayer = getStrokeLayer();
        strokeLayer.e.a = shapeAppearance;
        strokeLayer.invalidateSelf();
      }
      if (getMaskLayer() != null) {
        m maskLayer = getMaskLayer();
        maskLayer.setShapeAppearanceModel(shapeAppearance);
      }
    }
  }

  /**
   * When true, the stroke layer gets the colorSurface attribute resolved from the button instead
   * of 0.
   */
  public boolean useSurfaceFill = false;

  /**
   * Three layers mean the non-ripple stack, with the mask at index 2; two layers mean the ripple
   * form, with the mask at index 1. Fewer than two layers give null.
   */
  public m getMaskLayer() {
    return layerDrawable != null && layerDrawable.getNumberOfLayers() > 1
        ? (m)
        (layerDrawable.getNumberOfLayers() > 2
            ? layerDrawable.getDrawable(2)
            : layerDrawable.getDrawable(1))
        : null;
  }

  public f_2 getBackgroundLayer() {
    return getShapeLayer(false);
  }

  public final f_2 getStrokeLayer() {
    return getShapeLayer(true);
  }

  /**
   * forStroke true picks index 0 (stroke) and false picks index 1 (fill), matching the array order
   * in updateBackground. In the ripple form the pair is first unwrapped from the inset in layer 0.
   */
  public final f_2 getShapeLayer(boolean forStroke) {
    if (layerDrawable != null && layerDrawable.getNumberOfLayers() > 0) {
      LayerDrawable shapeLayerParent =
          USE_RIPPLE
              ? (LayerDrawable) ((InsetDrawable) layerDrawable.getDrawable(0)).getDrawable()
              : layerDrawable;
      return (f_2) shapeLayerParent.getDrawable(forStroke ? 0 : 1);
    }
    return null;
  }

  /** Sets the top and bottom insets and shifts the vertical padding by the change. */
  public final void setInsets(int insetTop, int insetBottom) {
    int paddingStart = x.e_2.f(this.button);
    int paddingTop = this.button.getPaddingTop();
    int paddingEnd = x.e_2.e(this.button);
    int paddingBottom = this.button.getPaddingBottom();
    int oldInsetTop = this.insetTop;
    int oldInsetBottom = this.insetBottom;
    this.insetBottom = insetBottom;
    this.insetTop = insetTop;
    // The fields change before the rebuild so that updateBackground uses the new insets.
    if (!suppressRefresh) {
      updateBackground();
    }
    // Example: padding top 10, old top inset 6 and new top inset 4 give padding top 8. The padding
    // moves even when the rebuild is suppressed.
    x.e_2.k(
        this.button,
        paddingStart,
        paddingTop + insetTop - oldInsetTop,
        paddingEnd,
        paddingBottom + insetBottom - oldInsetBottom);
  }

  public final void updateStrokeColors() {
    f_2 bgLayer = getBackgroundLayer();
    f_2 strokeLayer = getStrokeLayer();
    // Does nothing until updateBackground has built the layers; it repeats the stroke calls made
    // there, so a stroke change needs no rebuild.
    if (bgLayer != null) {
      bgLayer.t(strokeWidth, strokeColor);
      if (strokeLayer != null) {
        strokeLayer.s(
            strokeWidth, useSurfaceFill ? o1.a_2.n(button, R.attr.colorSurface) : 0);
      }
    }
  }

  public final void updateBackground() {
    f_2 backgroundLayer = new f_2(shapeAppearance);
    backgroundLayer.o(this.button.getContext());

    d0.a_2.b_2.h(backgroundLayer, backgroundTint);
    // A null mode leaves the layer's tint mode unchanged.
    if (backgroundTintMode != null) {
      d0.a_2.b_2.i(backgroundLayer, backgroundTintMode);
    }

    backgroundLayer.t(strokeWidth, strokeColor);

    f_2 strokeLayer = new f_2(shapeAppearance);
    strokeLayer.setTint(Color.TRANSPARENT);
    strokeLayer.s(strokeWidth, useSurfaceFill ? o1.a_2.n(this.button, R.attr.colorSurface) : 0);

    final Drawable background;
    if (USE_RIPPLE) {
      rippleMask = new f_2(shapeAppearance);
      // Opaque white mask for the ripple
      d0.a_2.b_2.g(rippleMask, Color.WHITE);

      // Only the stroke and fill are inset; the mask goes to the ripple without the inset.
      InsetDrawable insetDrawable =
          new InsetDrawable(
              new LayerDrawable(new Drawable[] {strokeLayer, backgroundLayer}),
              insetLeft, insetTop, insetRight, insetBottom);
      RippleDrawable ripple = new RippleDrawable(b_2.a(rippleColor), insetDrawable, rippleMask);
      background = ripple;
      this.layerDrawable = ripple;
    } else {
      rippleMask = new t5.a_2(shapeAppearance);
      d0.a_2.b_2.h(rippleMask, b_2.a(rippleColor));
      this.layerDrawable =
          new LayerDrawable(new Drawable[] {strokeLayer, backgroundLayer, rippleMask});
      background =
          new InsetDrawable(this.layerDrawable, insetLeft, insetTop, insetRight, insetBottom);
    }

    // Elevation is set after the new background is installed, on the fill layer found again
    // through layerDrawable.
    this.button.setInternalBackground(background);
    f_2 bgLayer = getBackgroundLayer();
    if (bgLayer != null) {
      bgLayer.p(elevation);
    }
  }

}
