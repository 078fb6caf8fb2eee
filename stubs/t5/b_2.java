// Stand-in for Material's ripple colour helper.
package t5;

import android.content.res.ColorStateList;

public final class b_2 {
    public static ColorStateList a(ColorStateList color) {
        return color != null ? color : ColorStateList.valueOf(0);
    }
}
