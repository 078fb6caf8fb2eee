package com.calretec.plume4k.M3uVod;

import android.app.Activity;

public class M3uMoviesMobileActivity extends Activity {
    public void applySort(boolean refresh) {
    }
}
