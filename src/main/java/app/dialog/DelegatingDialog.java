/*
 * A dialog that forwards content, title, view lookup, menu invalidation and lifecycle calls to a
 * lazily created delegate. The constructor resolves the theme id, passes it to both the base class
 * and the delegate, and calls the delegate's l with no saved state; onCreate calls l again with
 * the real bundle. Key events go through a helper that can fall back to the base dispatch through
 * keyCallback.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.nova4k.app.R;

public class DelegatingDialog extends androidx.activity.i_2 implements i_2 {
  public j_2 delegate;

  /**
   * This points at superDispatchKeyEvent rather than dispatchKeyEvent, so the helper's fallback
   * reaches the base implementation without re-entering the override below.
   */
  public final j0.f_2.a_2 keyCallback = this::superDispatchKeyEvent;

  public DelegatingDialog(Context context, int themeResId) {
    super(context, getThemeResId(context, themeResId));
    j_2 dialogDelegate = getDelegate();
    // The delegate gets the same resolved id as the base class, so a 0 argument becomes the
    // dialogTheme value for both.
    dialogDelegate.x(getThemeResId(context, themeResId));
    dialogDelegate.l(null);
  }

  @Override
  public void setContentView(int layoutResID) {
    getDelegate().u(layoutResID);
  }

  @Override
  public void setContentView(View view) {
    getDelegate().v(view);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    getDelegate().w(view, params);
  }

  @Override
  public void addContentView(View view, ViewGroup.LayoutParams params) {
    getDelegate().c(view, params);
  }

  @Override
  public void setTitle(int title) {
    super.setTitle(title);
    // The resource id is turned into its string because the delegate's y is given text.
    getDelegate().y(getContext().getString(title));
  }

  @Override
  public void setTitle(CharSequence title) {
    super.setTitle(title);
    getDelegate().y(title);
  }

  @Override
  public void dismiss() {
    // The base dismissal runs before the delegate's m.
    super.dismiss();
    getDelegate().m();
  }

  /** Returns the delegate, creating it on first use. */
  public j_2 getDelegate() {
    // The constructor's first call creates it, and every later call returns that same instance.
    // This dialog is passed for both of the last two arguments.
    if (delegate == null) {
      delegate = new k_2(getContext(), getWindow(), this, this);
    }
    return delegate;
  }

  @Override
  public <T extends View> T findViewById(int id) {
    return getDelegate().e(id);
  }

  @Override
  public void g(i.a_2 mode) {}

  @Override
  public void e(i.a_2 mode) {}

  @Override
  public i.a_2 h(i.a_2.a_3 callback) {
    return null;
  }

  @Override
  public void invalidateOptionsMenu() {
    getDelegate().j();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The delegate's i is called before the base onCreate, and l is called after it with the saved
    // state.
    getDelegate().i();
    super.onCreate(savedInstanceState);
    getDelegate().l(savedInstanceState);
  }

  public boolean superDispatchKeyEvent(KeyEvent event) {
    return super.dispatchKeyEvent(event);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    final View decor = getWindow().getDecorView();
    return j0.f_2.b(keyCallback, decor, this, event);
  }

  @Override
  public void onStop() {
    super.onStop();
    getDelegate().r();
  }

  // A theme id of 0 falls back to the dialogTheme attribute of the context's theme
  private static int getThemeResId(Context context, int themeId) {
    if (themeId == 0) {
      TypedValue outValue = new TypedValue();
      context.getTheme().resolveAttribute(R.attr.dialogTheme, outValue, true);
      // If the attribute is not found, resourceId keeps its default and that value is returned.
      themeId = outValue.resourceId;
    }
    return themeId;
  }
}
