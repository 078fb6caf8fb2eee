package com.calretec.plume4k.LiveTv;

import android.app.Activity;

import app.playlist.sort.PlayerOrderComparator;

public class TvBoxExoNormalTvPlayerActivity extends Activity {
    public static int currentChannelIndex;
    static final PlayerOrderComparator ORDER = PlayerOrderComparator.EXO_NORMAL_INDEX;
}
