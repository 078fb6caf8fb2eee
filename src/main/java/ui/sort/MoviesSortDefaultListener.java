/*
 * Click handler for the movies screen that picks the default order: it clears both sort boxes,
 * stores "stb_sort_default" in stb_sort_Pref, then calls applySort(true). The mobile movie
 * listeners write this same key too.
 */
package ui.sort;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;

import com.calretec.plume4k.M3uVod.M3uMoviesActivity;

public class MoviesSortDefaultListener implements View.OnClickListener {

    public final M3uMoviesActivity activity;
    public final CheckBox ascendingBox, descendingBox;

    public MoviesSortDefaultListener(M3uMoviesActivity activity, CheckBox ascendingBox, CheckBox descendingBox) {
        this.activity = activity;
        this.ascendingBox = ascendingBox;
        this.descendingBox = descendingBox;
    }

    @Override
    public void onClick(View view) {

        ascendingBox.setChecked(false);
        descendingBox.setChecked(false);

        SharedPreferences sharedPreferences=activity.getSharedPreferences("stb_sort_Pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString("stb_sort_Pref_name","stb_sort_default");
        // commit finishes writing before applySort is reached, so the stored value is already the
        // default.
        editor.commit();
        activity.applySort(true);

    }
}
