/*
 * Series list screen whose sort dialog options are given the series sort listeners, each holding
 * this screen and the ascending and descending boxes.
 */
package com.calretec.plume4k.M3uVod;

import android.widget.CheckBox;

import ui.sort.SeriesSortAscendingListener;
import ui.sort.SeriesSortDefaultListener;
import ui.sort.SeriesSortDescendingListener;

/**
 * The name contains "Series", so the base class reads from n8.u and uses "stb_series_sort_Pref".
 */
public class M3uTvSeriesActivity extends VodListActivity {
    @Override
    void sortListeners(CheckBox byDefault, CheckBox ascending, CheckBox descending) {
        byDefault.setOnClickListener(new SeriesSortDefaultListener(this, ascending, descending));
        ascending.setOnClickListener(new SeriesSortAscendingListener(this, ascending, descending));
        descending.setOnClickListener(new SeriesSortDescendingListener(this, ascending, descending));
    }
}
