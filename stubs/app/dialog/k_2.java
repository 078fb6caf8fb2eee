// Stand-in for AppCompat's delegate implementation: content and lookups go to the window.
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class k_2 extends j_2 {
    final Context context;
    final Window window;

    /**
     * Unlike AppCompat's delegate, callback and host are ignored.
     */
    public k_2(Context context, Window window, i_2 callback, Object host) {
        this.context = context;
        this.window = window;
    }

    @Override public void x(int theme) {}

    @Override public void l(Bundle savedInstanceState) {}

    /**
     * Content goes straight into the window, without the decor AppCompat builds first.
     */
    @Override public void u(int layoutResId) { window.setContentView(layoutResId); }

    @Override public void v(View view) { window.setContentView(view); }

    @Override public void w(View view, ViewGroup.LayoutParams params) { window.setContentView(view, params); }

    @Override public void c(View view, ViewGroup.LayoutParams params) { window.addContentView(view, params); }

    @Override public void y(CharSequence title) { window.setTitle(title); }

    @Override public void m() {}

    @Override public <T extends View> T e(int id) { return window.findViewById(id); }

    @Override public void j() {}

    @Override public void i() {}

    @Override public void r() {}
}
