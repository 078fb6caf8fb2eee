/*
 * Click handler for the series screen that picks the default order: it clears both sort boxes,
 * stores "stb_series_sort_default" under stb_series_sort_Pref_name, then calls applySort(true).
 * The other series listeners, mobile ones included, write this key too.
 */
package ui.sort;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;

import com.calretec.plume4k.M3uVod.M3uTvSeriesActivity;

public class SeriesSortDefaultListener implements View.OnClickListener {

    public final M3uTvSeriesActivity activity;
    public final CheckBox ascendingBox, descendingBox;

    public SeriesSortDefaultListener(M3uTvSeriesActivity activity, CheckBox ascendingBox, CheckBox descendingBox) {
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
        // commit blocks until written, so applySort runs after the default is stored.
        editor.commit();
        activity.applySort(true);

    }
}
