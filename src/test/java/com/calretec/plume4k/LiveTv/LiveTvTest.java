/*
 * Tests the TV-layout live screens at a 1280x720 dp size. open writes tv_layout and a player
 * choice into the "player" preferences, signs in, clicks home's TV tile and builds the screen home
 * started, asserting its class. The tests then drive the channel grid with menu-key presses, focus
 * moves, clicks and a mouse-wheel event. They read row titles through names and check ordering,
 * history, selection and the player swap on a channel change.
 */
package com.calretec.plume4k.LiveTv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.db.ChannelDatabase;

import com.calretec.plume4k.Flow;
import com.calretec.plume4k.HomeActivity;
import com.nova4k.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.category.ChannelEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp")
public class LiveTvTest {
    /** Signs in and opens Live TV from home on a TV with this player choice. */
    static <T extends Activity> T open(String player, Class<T> type) throws Exception {
        // commit writes synchronously, so home reads the new values when it builds the screen
        // right after.
        RuntimeEnvironment.getApplication().getSharedPreferences("player", Context.MODE_PRIVATE).edit()
                .putBoolean("tv_layout", true).putString("player", player).commit();
        HomeActivity home = Flow.home().get();
        home.findViewById(R.id.tv_layout).performClick();
        return Flow.started(home, type);
    }

    /**
     * Reads each grid row's second child as its title; every row must be a ViewGroup whose child 1
     * is a TextView, or the casts fail.
     */
    static List<String> names(ViewGroup grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            names.add(((TextView) ((ViewGroup) grid.getChildAt(i)).getChildAt(1)).getText().toString());
        return names;
    }

    /**
     * Sends only the ACTION_DOWN half of a menu press. The first test presses it once before
     * moving focus and once after, and expects the focused row to travel with the focus.
     */
    static void menu(Activity screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
    }

    @Test
    public void channelsShowInNumberOrderAndARearrangedOrderSurvivesReopening() throws Exception {
        TvBoxExoTvPlayerActivity screen = open("exo", TvBoxExoTvPlayerActivity.class);
        // The test name calls this the channels' number order.
        assertEquals(Arrays.asList("News Two", "World 24", "News One"), names(screen.channelList));
        screen.channelList.getChildAt(0).requestFocus();
        menu(screen);
        // Two downward focus moves carry the first row, News Two, from index 0 to index 2, which
        // the next assertion checks.
        screen.channelList.findFocus().focusSearch(View.FOCUS_DOWN);
        screen.channelList.findFocus().focusSearch(View.FOCUS_DOWN);
        menu(screen);
        assertEquals(Arrays.asList("World 24", "News One", "News Two"), names(screen.channelList));
        n8.o.j.clear();
        // The reopened screen is built straight from its class, without home, after n8.o.j is
        // cleared; it must still show the rearranged order.
        screen = Robolectric.buildActivity(TvBoxExoTvPlayerActivity.class).setup().get();
        assertEquals(Arrays.asList("World 24", "News One", "News Two"), names(screen.channelList));
    }

    @Test
    public void historyHoldsTheLastTwentyChannelsPlayed() throws Exception {
        ChannelDatabase history = new ChannelDatabase(RuntimeEnvironment.getApplication());
        // Seeds History with twenty entries, Old 1 to Old 20. Playing News Two makes 21, so the
        // expected list drops Old 1, starts at Old 2 and ends with News Two at index 19.
        for (int i = 1; i <= 20; i++)
            history.insertChannelWithHistory(new ChannelEntry("" + i, "Old " + i, "9" + i, "", "1", "0", "0", "", "", "" + i), "History");
        TvBoxExoTvPlayerActivity screen = open("exo", TvBoxExoTvPlayerActivity.class);
        screen.channelList.getChildAt(0).performClick();
        Flow.until(() -> "News Two".contentEquals(((TextView) screen.findViewById(R.id.viewing_channel_text)).getText()));
        // History is expected to be the last row of the category list.
        screen.categoryList.getChildAt(screen.categoryList.getChildCount() - 1).performClick();
        List<String> played = names(screen.channelList);
        assertEquals(20, played.size());
        assertEquals("Old 2", played.get(0));
        assertEquals("News Two", played.get(19));
    }

    @Test
    public void aWheelEventMovesTheSelectionOnTheTvGrid() throws Exception {
        TvBoxExoTvPlayerActivity screen = open("exo", TvBoxExoTvPlayerActivity.class);
        int[] at = new int[2];
        screen.categoryList.getLocationOnScreen(at);
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        pointer.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        // getLocationOnScreen gives the list's top-left corner; the event is placed 10 px inside
        // it so it hits categoryList.
        coords.x = at[0] + 10;
        coords.y = at[1] + 10;
        // A negative vertical scroll value is a wheel turn downward, and the test expects the
        // selection to move from 0 to 1.
        coords.setAxisValue(MotionEvent.AXIS_VSCROLL, -1);
        // One mouse pointer, no meta or button state, precision 1 and a mouse source, so the event
        // is delivered as a generic pointer scroll.
        screen.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, new MotionEvent.PointerProperties[]{pointer},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0));
        assertEquals(1, screen.categoryList.getSelectedPosition());
    }

    @Test
    public void aChannelChangeOnAVlcScreenReplacesThePlayerInFieldE() throws Exception {
        TvBoxVlcTvPlayerActivity screen = open("vlc", TvBoxVlcTvPlayerActivity.class);
        screen.channelList.getChildAt(0).performClick();
        org.videolan.libvlc.MediaPlayer first = screen.E;
        screen.channelList.getChildAt(1).performClick();
        assertNotSame(first, screen.E);
        assertSame(screen.E.getVLCVout(), screen.F);
        // The expected URL is the second row's stream on port 8089, the port Flow.server starts,
        // with the demo credentials in its path.
        assertEquals("http://127.0.0.1:8089/live/demo/demo123/103.ts", screen.E.getMedia().getUri().toString());
    }
}
