/*
 * Shared body of the live TV screens. It lists the categories that home stored, plus a History
 * entry, and shows the channels of the picked category. A picked channel is played through the
 * subclass's play. A category's channels are read from its table, sorted once with the subclass's
 * comparator, and kept in n8.o.j until home clears it. Each channel is recorded in History before
 * it plays. MENU toggles rearrange mode on the TV grids and writes the new order back on leaving
 * it. Lifecycle callbacks pause, resume and release the players.
 */
package com.calretec.plume4k.LiveTv;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import androidx.leanback.widget.VerticalGridView;

import adapter.LiveCategoryAdapter;
import adapter.LiveChannelAdapter;
import app.db.CategoryDatabase;
import app.db.ChannelDatabase;
import app.playlist.sort.PlayerOrderComparator;

import com.calretec.plume4k.HomeActivity;
import com.calretec.plume4k.M3uVod.ExoVodPlayerActivity;
import com.calretec.plume4k.M3uVod.VlcVodPlayerActivity;
import com.calretec.plume4k.Rearrange.RearrangeLiveTvCat;
import com.calretec.plume4k.Rearrange.RearrangeLiveTvChannels;
import com.nova4k.app.R;
import com.quanotec.flix.FlixPlayback;
import com.quanotec.flix.LiveBounds;
import com.quanotec.flix.LiveWheel;
import com.quanotec.flix.VlcRepair;
import com.quanotec.playerupgrade.PlaybackUiFix;

import java.util.List;
import java.util.Vector;

import model.category.ChannelEntry;
import model.category.ParentLiveCategory;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * The body of the five live TV screens: home's stored categories and channels beside a preview.
 * Each screen holds the public fields that LiveBounds reads and plays channels with its player.
 */
public abstract class LiveTvActivity extends Activity {
    /** Table and category id of the channels played. */
    public static final String HISTORY = "History";

    /** Holds the viewed channel's text in field f. */
    public static class Holder {
        public String f;
    }

    /**
     * The subclass exposes this through its own Holder field; channel sets f before each play.
     */
    final Holder viewing = new Holder();
    /**
     * Media3 player and controller handed to FlixPlayback; the player is released in onDestroy.
     */
    final ExoVodPlayerActivity.LegacyPlayer player = new ExoVodPlayerActivity.LegacyPlayer();
    final ExoVodPlayerActivity.Controller controller = new ExoVodPlayerActivity.Controller();
    CategoryDatabase categoryDb;
    ChannelDatabase channelDb;
    VerticalGridView categoryList, channelList;
    SurfaceView surface;
    View preview;
    LiveCategoryAdapter categories;
    LiveChannelAdapter channels;
    /**
     * Table of the shown category; onKeyDown writes the rearranged order back to it.
     */
    String table;
    /**
     * Set by each vlc call and null on screens that never call vlc, which the lifecycle methods
     * check for.
     */
    MediaPlayer vlcPlayer;

    /** Points the screen's own public fields at the views. */
    abstract void fields();

    abstract PlayerOrderComparator order();

    /** Plays the channel at this index of the shown list from this URL. */
    abstract void play(int index, String url);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The class name picks the layout: a name containing Normal gets the phone layout and list
        // ids, any other gets the TV layout.
        boolean normal = getClass().getSimpleName().contains("Normal");
        setContentView(normal ? R.layout.activity_live_phone : R.layout.activity_live_tv);
        categoryList = findViewById(normal ? R.id.cat_list : R.id.live_tv_cat_list_view);
        channelList = findViewById(normal ? R.id.chan_list : R.id.live_tv_channels_list_view);
        surface = findViewById(R.id.live_surface);
        preview = findViewById(R.id.live_preview);
        categoryDb = new CategoryDatabase(this);
        channelDb = new ChannelDatabase(this);
        // Runs after the views are looked up, so subclasses copy the found references.
        fields();
        // Copied into a Vector so History can be appended without changing what the database
        // returned.
        List<ParentLiveCategory> list = new Vector<>(categoryDb.loadCategories(HomeActivity.LIVE_CATEGORIES));
        boolean history = false;
        for (ParentLiveCategory category : list) history |= HISTORY.equals(category.categoryId);
        // History is appended last unless a stored category already has its id; with 20 stored
        // categories it is added with 20 as its last argument.
        if (!history) list.add(new ParentLiveCategory(HISTORY, getString(R.string.history), "0", list.size()));
        categoryList.setAdapter(categories = new LiveCategoryAdapter(list, this::category));
        // Opens the first category at once; the list cannot be empty because History was ensured
        // above.
        category(0);
        LiveBounds.attach(this, surface);
    }

    /** Shows a category's channels: those played for History, else j0's table kept in n8.o.j. */
    void category(int position) {
        String id = categories.items.get(position).categoryId;
        // History uses its own table; other ids map through channelTable, for example Channels7
        // for id 7.
        table = HISTORY.equals(id) ? HISTORY : HomeActivity.channelTable(id);
        // History is reread on every open so new plays show up; other categories are read and
        // sorted on their first open only, then served from n8.o.j.
        List<ChannelEntry> list = HISTORY.equals(id) ? new Vector<>(channelDb.getChannels(HISTORY)) : n8.o.j.computeIfAbsent(id, key -> {
            Vector<ChannelEntry> stored = new Vector<>(channelDb.getChannels(table));
            stored.sort(order());
            return stored;
        });
        // A new adapter is made for each category, so click positions index this list.
        channelList.setAdapter(channels = new LiveChannelAdapter(list, this::channel));
    }

    void channel(int position) {
        ChannelEntry channel = channels.items.get(position);
        viewing.f = channel.channelName;
        // Recorded before playback starts, so the channel is in History the next time that
        // category opens.
        channelDb.insertChannelWithHistory(channel, HISTORY);
        // The URL joins f8.h.k, live, f8.h.m, f8.h.n and the stream id with slashes and ends in
        // .ts.
        play(position, f8.h.k + "/live/" + f8.h.m + "/" + f8.h.n + "/" + channel.channelStreamId + ".ts");
        LiveBounds.preview(this);
    }

    /** Media3 through FlixPlayback, on the screen's surface. */
    void media3(String url) {
        FlixPlayback.bind(player, this);
        controller.uri = Uri.parse(url);
        FlixPlayback.load(player, controller);
    }

    /** libVLC: each channel gets a new player in the screen's field E. */
    void vlc(LibVLC library, String url) {
        // replaceLivePlayer supplies the player used from here on; the surface and views are
        // attached before the media is set and played.
        vlcPlayer = PlaybackUiFix.replaceLivePlayer(this);
        VlcRepair.surface(vlcPlayer.getVLCVout(), surface);
        vlcPlayer.getVLCVout().attachViews();
        Media media = new Media(library, Uri.parse(url));
        VlcRepair.media(vlcPlayer, media);
        vlcPlayer.setMedia(media);
        vlcPlayer.play();
    }

    /** MENU enters rearrange mode on the focused TV grid and leaves it, saving the new order. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Applies only when the category grid is a RearrangeLiveTvCat; the channel grid is then
        // cast to RearrangeLiveTvChannels.
        if (keyCode == KeyEvent.KEYCODE_MENU && categoryList instanceof RearrangeLiveTvCat) {
            RearrangeLiveTvCat categoryGrid = (RearrangeLiveTvCat) categoryList;
            RearrangeLiveTvChannels channelGrid = (RearrangeLiveTvChannels) channelList;
            if (categoryGrid.hasFocus()) {
                categoryGrid.setReArrangeMode(!categoryGrid.reArrangeMode);
                // The press that leaves the mode saves, replacing the whole LiveCategories table
                // with the adapter's current order.
                if (!categoryGrid.reArrangeMode) {
                    categoryDb.clearTable(HomeActivity.LIVE_CATEGORIES);
                    categoryDb.insertCategories(new Vector<>(categories.items), HomeActivity.LIVE_CATEGORIES);
                }
                return true;
            }
            if (channelGrid.hasFocus()) {
                channelGrid.setReArrangeMode(!channelGrid.reArrangeMode);
                if (!channelGrid.reArrangeMode) {
                    // Each channel takes its index as number and channelNum, so index 3 gives
                    // number 3 and channelNum "3"; the table is then rewritten in list order.
                    for (ChannelEntry channel : channels.items) channel.channelNum = String.valueOf(channel.number = channel.index);
                    channelDb.clearTable(table);
                    channelDb.insertChannels(new Vector<>(channels.items), table);
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // LiveWheel gets the first claim on generic motion and touch events; those it does not
        // handle go to the default dispatch.
        return LiveWheel.dispatch(this, event) || super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return LiveWheel.touch(this, event) || super.dispatchTouchEvent(event);
    }

    @Override
    protected void onPause() {
        // Only the VLC player is paused and resumed; the Media3 player is only released, in
        // onDestroy.
        if (vlcPlayer != null) vlcPlayer.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (vlcPlayer != null) vlcPlayer.play();
    }

    @Override
    protected void onDestroy() {
        player.release();
        if (vlcPlayer != null) vlcPlayer.release();
        super.onDestroy();
    }
}
