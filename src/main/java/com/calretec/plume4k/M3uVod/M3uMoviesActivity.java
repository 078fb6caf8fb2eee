/*
 * Movie list screen whose sort dialog options are given the movie sort listeners, each holding
 * this screen and the ascending and descending boxes.
 */
package com.calretec.plume4k.M3uVod;

import android.widget.CheckBox;

import ui.sort.MoviesSortAscendingListener;
import ui.sort.MoviesSortDefaultListener;
import ui.sort.MoviesSortDescendingListener;

/**
 * The simple name has no "Series", so the base class reads from n8.n and uses "stb_sort_Pref".
 */
public class M3uMoviesActivity extends VodListActivity {
    @Override
    void sortListeners(CheckBox byDefault, CheckBox ascending, CheckBox descending) {
        byDefault.setOnClickListener(new MoviesSortDefaultListener(this, ascending, descending));
        ascending.setOnClickListener(new MoviesSortAscendingListener(this, ascending, descending));
        descending.setOnClickListener(new MoviesSortDescendingListener(this, ascending, descending));
    }
}
