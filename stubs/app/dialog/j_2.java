// Stand-in for AppCompat's AppCompatDelegate.
package app.dialog;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

public abstract class j_2 {
    public abstract void x(int theme);

    public abstract void l(Bundle savedInstanceState);

    public abstract void u(int layoutResId);

    public abstract void v(View view);

    public abstract void w(View view, ViewGroup.LayoutParams params);

    public abstract void c(View view, ViewGroup.LayoutParams params);

    public abstract void y(CharSequence title);

    public abstract void m();

    public abstract <T extends View> T e(int id);

    public abstract void j();

    public abstract void i();

    public abstract void r();
}
