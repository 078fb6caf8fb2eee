/*
 * TV live screen for the ijk setting; it sorts channels with IJK_INDEX but plays through the same
 * Media3 path as the Exo screen.
 */
package com.calretec.plume4k.LiveTv;

import android.view.SurfaceView;
import android.view.View;

import app.playlist.sort.PlayerOrderComparator;

public class TvBoxIjkTvPlayerActivity extends LiveTvActivity {
    public static int currentChannelIndex;
    static final PlayerOrderComparator ORDER = PlayerOrderComparator.IJK_INDEX;
    public SurfaceView U0;
    public boolean t0;
    public View U, s0;
    public Holder v0;

    @Override
    void fields() {
        U0 = surface;
        U = channelList;
        s0 = preview;
        v0 = viewing;
    }

    @Override
    PlayerOrderComparator order() {
        return ORDER;
    }

    @Override
    void play(int index, String url) {
        // The index is a position in the shown, sorted list, for example 0 for its first row.
        currentChannelIndex = index;
        media3(url);
    }
}
