/*
 * Click handler for the mobile series screen that picks the default order: it unchecks both sort
 * boxes, stores "stb_series_sort_default" in stb_series_sort_Pref, then calls applySort(true). The
 * series sort listeners share that file and key.
 */
package ui.sort;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;

import com.calretec.plume4k.M3uVod.M3uTvSeriesMobileActivity;

public class MobileSeriesSortDefaultListener implements View.OnClickListener {

    public final M3uTvSeriesMobileActivity activity;
    public final CheckBox ascendingBox, descendingBox;

    public MobileSeriesSortDefaultListener(M3uTvSeriesMobileActivity activity, CheckBox ascendingBox, CheckBox descendingBox) {
        this.activity = activity;
        this.ascendingBox = ascendingBox;
        this.descendingBox = descendingBox;
    }

    @Override
    public void onClick(View view) {

        ascendingBox.setChecked(false);
        descendingBox.setChecked(false);

        SharedPreferences sharedPreferences=activity.getSharedPreferences("stb_series_sort_Pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString("stb_series_sort_Pref_name","stb_series_sort_default");
        // The synchronous commit completes before applySort(true) is invoked, so the stored value
        // is already the default.
        editor.commit();
        activity.applySort(true);

    }
}
