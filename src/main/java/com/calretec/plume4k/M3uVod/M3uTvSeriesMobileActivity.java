/*
 * Mobile series list screen whose sort dialog options are given the mobile series sort listeners,
 * each holding this screen and both ordering boxes.
 */
package com.calretec.plume4k.M3uVod;

import android.widget.CheckBox;

import ui.sort.MobileSeriesSortAscendingListener;
import ui.sort.MobileSeriesSortDefaultListener;
import ui.sort.MobileSeriesSortDescendingListener;

/**
 * The name contains "Series", so VodListActivity treats this screen as series and stores its sort
 * under "stb_series_sort_Pref".
 */
public class M3uTvSeriesMobileActivity extends VodListActivity {
    @Override
    void sortListeners(CheckBox byDefault, CheckBox ascending, CheckBox descending) {
        byDefault.setOnClickListener(new MobileSeriesSortDefaultListener(this, ascending, descending));
        ascending.setOnClickListener(new MobileSeriesSortAscendingListener(this, ascending, descending));
        descending.setOnClickListener(new MobileSeriesSortDescendingListener(this, ascending, descending));
    }
}
