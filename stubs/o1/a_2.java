// Stand-in for Material's colour helper: the colour of a theme attribute.
package o1;

import android.util.TypedValue;
import android.view.View;

public final class a_2 {
    public static int n(View view, int attr) {
        TypedValue value = new TypedValue();
        if (!view.getContext().getTheme().resolveAttribute(attr, value, true)) return 0;
        return value.resourceId != 0 ? view.getContext().getColor(value.resourceId) : value.data;
    }
}
