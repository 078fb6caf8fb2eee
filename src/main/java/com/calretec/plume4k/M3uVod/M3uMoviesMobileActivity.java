/*
 * Mobile movie list screen whose sort dialog options are given the mobile movie sort listeners,
 * each holding this screen and both ordering boxes.
 */
package com.calretec.plume4k.M3uVod;

import android.widget.CheckBox;

import ui.sort.MobileMoviesSortAscendingListener;
import ui.sort.MobileMoviesSortDefaultListener;
import ui.sort.MobileMoviesSortDescendingListener;

/**
 * The simple name has no "Series", so VodListActivity treats this screen as movies and stores its
 * sort under "stb_sort_Pref".
 */
public class M3uMoviesMobileActivity extends VodListActivity {
    @Override
    void sortListeners(CheckBox byDefault, CheckBox ascending, CheckBox descending) {
        byDefault.setOnClickListener(new MobileMoviesSortDefaultListener(this, ascending, descending));
        ascending.setOnClickListener(new MobileMoviesSortAscendingListener(this, ascending, descending));
        descending.setOnClickListener(new MobileMoviesSortDescendingListener(this, ascending, descending));
    }
}
