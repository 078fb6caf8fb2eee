// Stand-in for AndroidX core's KeyEventDispatcher.
package j0;

import android.view.KeyEvent;
import android.view.View;

public final class f_2 {
    public interface a_2 {
        boolean superDispatchKeyEvent(KeyEvent event);
    }

    /**
     * Root and callback are ignored here, while AndroidX uses them below API 28.
     */
    public static boolean b(a_2 component, View root, Object callback, KeyEvent event) {
        return component != null && component.superDispatchKeyEvent(event);
    }
}
