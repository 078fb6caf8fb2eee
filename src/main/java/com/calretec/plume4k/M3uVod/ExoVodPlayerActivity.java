package com.calretec.plume4k.M3uVod;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.nova4k.app.R;
import com.quanotec.flix.FlixPlayback;
import com.quanotec.flix.PlaybackDialogs;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays a movie or an episode. Its own legacy player hands playback to FlixPlayback, which calls
 * back the player's listeners; at an episode's end the next episode of the series plays.
 */
public class ExoVodPlayerActivity extends Activity {
    public final LegacyPlayer player = new LegacyPlayer();
    public final Controller controller = new Controller();
    int episode;
    boolean resumed;

    /** The legacy player: its listeners, and its calls, which go to FlixPlayback while it is active. */
    public static class LegacyPlayer {
        final Listeners c = new Listeners();
        final List<Object> f = new ArrayList<>();

        public long position() { return FlixPlayback.active(this) ? FlixPlayback.position(this) : 0; }

        public long duration() { return FlixPlayback.active(this) ? FlixPlayback.duration(this) : 0; }

        public void play(boolean play) { if (FlixPlayback.active(this)) FlixPlayback.play(this, play); }

        public void seek(long position) { if (FlixPlayback.active(this)) FlixPlayback.seek(this, 0, position); }

        public void stop() { if (FlixPlayback.active(this)) FlixPlayback.stop(this, true); }

        public void release() { FlixPlayback.release(this); }
    }

    static class Listeners {
        final List<Wrapper> h = new ArrayList<>();
    }

    static class Wrapper {
        final Object a;

        Wrapper(Object listener) { a = listener; }
    }

    public static class Controller {
        public Uri uri;
    }

    /** The legacy state listener. */
    public class StateListener {
        public void c(boolean playWhenReady, int state) {
            List<String> episodes = getIntent().getStringArrayListExtra("episodes");
            if (state == 4 && episodes != null && episode + 1 < episodes.size()) open(episodes.get(++episode));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        episode = getIntent().getIntExtra("index", 0);
        player.c.h.add(new Wrapper(new StateListener()));
        FlixPlayback.bind(player, this);
        open(getIntent().getStringExtra("url"));
    }

    void open(String url) {
        controller.uri = Uri.parse(url);
        FlixPlayback.load(player, controller);
    }

    /** Back in front, the legacy resume dialog goes through PlaybackDialogs. */
    @Override
    protected void onResume() {
        super.onResume();
        if (!resumed) { resumed = true; return; }
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_resume);
        PlaybackDialogs.show(dialog);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return FlixPlayback.key(this, keyCode) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        player.release();
        super.onDestroy();
    }
}
