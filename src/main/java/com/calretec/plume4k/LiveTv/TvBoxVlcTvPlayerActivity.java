/*
 * Connects the live TV screen of LiveTvActivity to libVLC. fields copies the inherited views into
 * this class's fields and builds a library. order supplies the VLC_INDEX channel ordering. play
 * records the channel index and then hands the library and URL to vlc.
 */
package com.calretec.plume4k.LiveTv;

import android.view.SurfaceView;
import android.view.View;

import app.playlist.sort.PlayerOrderComparator;

import com.calretec.plume4k.M3uVod.VlcVodPlayerActivity;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

public class TvBoxVlcTvPlayerActivity extends LiveTvActivity {
    /**
     * Static, so the last played index is shared by every instance and outlives any single
     * activity.
     */
    public static int currentChannelIndex;
    static final PlayerOrderComparator ORDER = PlayerOrderComparator.VLC_INDEX;
    public SurfaceView U0;
    public boolean v0;
    public View b0, u0;
    public Holder x0;
    /** The library, player and video output that PlaybackUiFix.replaceLivePlayer sets. */
    LibVLC D;
    MediaPlayer E;
    IVLCVout F;

    @Override
    void fields() {
        U0 = surface;
        b0 = channelList;
        u0 = preview;
        x0 = viewing;
        // Each call builds a fresh LibVLC through VlcVodPlayerActivity.library, so live TV gets
        // the same options as VOD playback.
        D = VlcVodPlayerActivity.library(this);
    }

    @Override
    PlayerOrderComparator order() {
        return ORDER;
    }

    @Override
    void play(int index, String url) {
        // Set before vlc is called, so the index is already current when playback of the new
        // channel starts.
        currentChannelIndex = index;
        vlc(D, url);
    }
}
