/*
 * Phone live screen for the vlc setting. It takes a LibVLC library from VlcVodPlayerActivity when
 * its fields are set and plays each channel through the shared vlc method. Channels are sorted
 * with VLC_NORMAL_INDEX, and the last played index is kept statically.
 */
package com.calretec.plume4k.LiveTv;

import android.view.SurfaceView;
import android.view.View;

import app.playlist.sort.PlayerOrderComparator;

import com.calretec.plume4k.M3uVod.VlcVodPlayerActivity;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

public class TvBoxVlcNormalTvPlayerActivity extends LiveTvActivity {
    public static int currentChannelIndex;
    static final PlayerOrderComparator ORDER = PlayerOrderComparator.VLC_NORMAL_INDEX;
    public SurfaceView P0;
    public boolean n0;
    public View V, m0;
    public Holder p0;
    /** The library, player and video output that PlaybackUiFix.replaceLivePlayer sets. */
    LibVLC D;
    MediaPlayer E;
    IVLCVout F;

    @Override
    void fields() {
        P0 = surface;
        V = channelList;
        m0 = preview;
        p0 = viewing;
        // Fetched in fields, which onCreate calls before any channel row exists, so play has the
        // library by the first click.
        D = VlcVodPlayerActivity.library(this);
    }

    @Override
    PlayerOrderComparator order() {
        return ORDER;
    }

    @Override
    void play(int index, String url) {
        // Recorded before vlc replaces the player, so the index is set even if playback then
        // fails.
        currentChannelIndex = index;
        vlc(D, url);
    }
}
