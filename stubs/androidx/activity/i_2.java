// Stand-in for AndroidX Activity's ComponentDialog.
package androidx.activity;

import android.app.Dialog;
import android.content.Context;

public class i_2 extends Dialog {
    public i_2(Context context, int themeResId) { super(context, themeResId); }
}
