/*
 * Phone live screen that plays through Media3, sorts channels with EXO_NORMAL_INDEX, and records
 * the index of the last played channel.
 */
package com.calretec.plume4k.LiveTv;

import android.view.SurfaceView;
import android.view.View;

import app.playlist.sort.PlayerOrderComparator;

public class TvBoxExoNormalTvPlayerActivity extends LiveTvActivity {
    public static int currentChannelIndex;
    static final PlayerOrderComparator ORDER = PlayerOrderComparator.EXO_NORMAL_INDEX;
    public SurfaceView P0;
    public boolean l0;
    public View O, k0;
    public Holder n0;

    @Override
    void fields() {
        // Exposes the shared views and holder under this screen's public field names.
        P0 = surface;
        O = channelList;
        k0 = preview;
        n0 = viewing;
    }

    @Override
    PlayerOrderComparator order() {
        return ORDER;
    }

    @Override
    void play(int index, String url) {
        // Static, so the index outlives this activity and is shared by all its instances.
        currentChannelIndex = index;
        media3(url);
    }
}
