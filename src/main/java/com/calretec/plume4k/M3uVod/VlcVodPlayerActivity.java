/*
 * Plays the intent's "url" with libVLC. onCreate builds the library and player, attaches the
 * surface, starts playback and wires a seek bar on a 0 to 1000 scale. A main-thread Runnable moves
 * the bar once a second until onDestroy removes it. Pausing the activity pauses the player, and
 * every resume after the first shows the resume dialog.
 */
package com.calretec.plume4k.M3uVod;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.SeekBar;

import com.nova4k.app.R;
import com.quanotec.flix.PlaybackDialogs;
import com.quanotec.flix.VlcRepair;
import com.quanotec.playerupgrade.PlaybackUiFix;
import com.quanotec.playerupgrade.VlcCompat;

import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/** Plays a movie or an episode with libVLC; VlcProgress remembers its position. */
public class VlcVodPlayerActivity extends Activity {
    LibVLC library;
    MediaPlayer mediaPlayer;
    SeekBar seek;
    boolean resumed;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 1000 ms; only removeCallbacks in onDestroy stops it.
     */
    final Runnable tick = new Runnable() {
        @Override public void run() {
            long length = mediaPlayer.getLength();
            // Progress is in thousandths of the length: at 30,000 ms of 120,000 ms it is 30,000 *
            // 1000 / 120,000 = 250. A length of 0 or less, as before the media is known, leaves
            // the bar alone and avoids dividing by zero.
            if (length > 0) seek.setProgress((int) (mediaPlayer.getTime() * 1000 / length));
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        library = library(this);
        mediaPlayer = new MediaPlayer(library);
        // The video output is given its surface before play is called below.
        VlcRepair.surface(mediaPlayer.getVLCVout(), findViewById(R.id.player_surface));
        Media media = new Media(library, Uri.parse(getIntent().getStringExtra("url")));
        VlcRepair.media(mediaPlayer, media);
        mediaPlayer.setMedia(media);
        mediaPlayer.play();
        seek = findViewById(R.id.player_seek);
        // 1000 matches the thousandths used by tick and by the seek listener.
        seek.setMax(1000);
        PlaybackUiFix.styleSeekBar(seek);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean user) {
                // Only user moves seek; tick's setProgress calls arrive with user false, so they
                // do not feed back into setTime. For example, progress 500 of a 120,000 ms length
                // seeks to 60,000 ms.
                if (user) mediaPlayer.setTime(mediaPlayer.getLength() * progress / 1000);
            }

            @Override public void onStartTrackingTouch(SeekBar bar) {}

            @Override public void onStopTrackingTouch(SeekBar bar) {}
        });
        handler.post(tick);
    }

    /** The app's libVLC, with VlcOptions' options and the user agent. */
    public static LibVLC library(Context context) {
        // The options are filled first by VlcRepair and then by VlcCompat before the library is
        // built from them.
        ArrayList<String> options = new ArrayList<>();
        VlcRepair.options(options);
        VlcCompat.configureOptions(options);
        LibVLC library = new LibVLC(context, options);
        VlcRepair.userAgent(library, "User-Agent", "drydenting");
        return library;
    }

    /** Back in front, the resume dialog goes through PlaybackDialogs. */
    @Override
    protected void onResume() {
        super.onResume();
        // The first onResume follows onCreate, so it only sets the flag; each later return to the
        // front shows the dialog.
        if (!resumed) { resumed = true; return; }
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_resume);
        PlaybackDialogs.show(dialog);
    }

    @Override
    protected void onPause() {
        mediaPlayer.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removed before release so tick never runs against a released player.
        handler.removeCallbacks(tick);
        mediaPlayer.release();
        super.onDestroy();
    }
}
