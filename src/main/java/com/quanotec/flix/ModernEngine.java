/*
 * Builds a Media3 ExoPlayer inside a host FrameLayout and stacks a video surface, a text subtitle
 * view, a bitmap subtitle view and a status line in that host. The constructor sets up HTTP,
 * retry, buffering and track-selection settings, then adds a listener that tracks the video aspect
 * ratio, clears or sets the status text and sends each cue group to the two subtitle views. load
 * starts a URL. layout letterboxes a surface the engine created to the current aspect ratio,
 * unless resize has switched fill mode on, and it runs again on every host layout change. release
 * sets player to null, so load and tracks, which use player without a null check, must not run
 * after it.
 */
package com.quanotec.flix;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

public final class ModernEngine {
    /**
     * player is public and not final because release sets it to null; info is the only method that
     * checks for that.
     */
    public final Activity activity; public ExoPlayer player; public final FrameLayout host;
    public final SurfaceView surface; public final TextView subtitles; public final TextView status;
    public final ImageView imageSubtitle;
    /**
     * aspect stays 16:9 until the first non-zero video size arrives; fill switches layout between
     * letterboxing and filling the whole host.
     */
    private final boolean nativeSurface; private float aspect = 16/9f; private boolean fill;
    public ModernEngine(Activity a, FrameLayout h, String ua) { this(a,h,ua,false); }
    public ModernEngine(Activity a, FrameLayout h, String ua, boolean lowLatency) { this(a,h,ua,lowLatency,null); }
    /**
     * A non-null existing surface switches the engine to native mode: the surface is not added to
     * the host, layout never resizes it, and errors also raise a Toast.
     */
    public ModernEngine(Activity a, FrameLayout h, String ua, boolean lowLatency, SurfaceView existing) {
        // The host is emptied first so the views added below are its only children, and the screen
        // stays on until release.
        activity=a; host=h; nativeSurface=existing!=null; host.removeAllViews(); host.setBackgroundColor(Color.BLACK); host.setKeepScreenOn(true);
        // Reuse the caller's surface when given; otherwise create one centred in the host.
        surface=nativeSurface?existing:new SurfaceView(a);
        if(!nativeSurface){
            // Media-overlay Z order puts the created surface above other surfaces but behind the
            // window, so the views added after it stay visible.
            surface.setZOrderMediaOverlay(true); host.addView(surface,new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT,Gravity.CENTER));
        }
        // Children are added in draw order, so the bitmap subtitle and status views paint over the
        // text subtitles.
        subtitles=new TextView(a); subtitles.setTextColor(Color.WHITE); subtitles.setTextSize(23);
        subtitles.setGravity(Gravity.CENTER); subtitles.setShadowLayer(4,2,2,Color.BLACK);
        FrameLayout.LayoutParams subLp=new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
        subLp.bottomMargin=48; host.addView(subtitles,subLp);
        imageSubtitle=new ImageView(a); imageSubtitle.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Bitmap subtitles get a fixed 200-pixel strip at the bottom that overlaps the text
        // subtitle area.
        host.addView(imageSubtitle,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,200,Gravity.BOTTOM));
        status=new TextView(a); status.setTextColor(Color.WHITE); status.setTextSize(16); status.setGravity(Gravity.CENTER);
        host.addView(status,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.CENTER));
        // An empty or null user agent falls back to the built-in string; cross-protocol redirects
        // let an http URL move to https and back.
        DefaultHttpDataSource.Factory http=new DefaultHttpDataSource.Factory().setUserAgent(ua==null||ua.isEmpty()?"TopTV/3.7 Media3/1.11.1":ua)
                .setConnectTimeoutMs(15000).setReadTimeoutMs(20000).setAllowCrossProtocolRedirects(true);
        // The error policy is built with a minimum of 4 load retries, so it allows 4 attempts
        // before a load error reaches onPlayerError.
        DefaultMediaSourceFactory mediaFactory=new DefaultMediaSourceFactory(new DefaultDataSource.Factory(a,http))
                .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(4));
        // Low latency mode starts and resumes playback with less buffered media.
        DefaultLoadControl load=new DefaultLoadControl.Builder().setBufferDurationsMs(
                15000,50000,lowLatency?250:500,lowLatency?1000:1500).setPrioritizeTimeOverSizeThresholds(true).build();
        // Decoder fallback lets the renderer try another decoder if the first one fails to
        // initialise.
        DefaultRenderersFactory renderers=new DefaultRenderersFactory(a).setEnableDecoderFallback(true)
                .setMediaCodecSelector(EmulatorCodecs.selector());
        player=new ExoPlayer.Builder(a).setRenderersFactory(renderers).setMediaSourceFactory(mediaFactory).setLoadControl(load).build();
        // Remove size and viewport limits and prefer the highest supported bitrate.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .clearVideoSizeConstraints().clearViewportSizeConstraints()
                .setMaxVideoBitrate(Integer.MAX_VALUE).setForceLowestBitrate(false)
                .setForceHighestSupportedBitrate(true).build());
        LiveBounds.attach(activity,surface);
        // Passing true hands audio focus to the player, which then reacts to focus loss from other
        // apps.
        player.setVideoSurfaceView(surface); player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),true);
        player.addListener(new Player.Listener(){
            // The pixel aspect ratio is applied first: 720×576 with a ratio of 1.4222 gives
            // 1024/576, about 1.778. A zero height is skipped, which avoids a division by zero.
            @Override public void onVideoSizeChanged(VideoSize s){if(s.height>0){aspect=(s.width*s.pixelWidthHeightRatio)/(float)s.height;layout();}}
            // Any state other than idle clears the status text. An error leaves the player idle,
            // so its message stays until the next prepare.
            @Override public void onPlaybackStateChanged(int st){if(st!=Player.STATE_IDLE)status.setText("");}
            @Override public void onPlayerError(PlaybackException e){
                // The log holds only the error code name and the class of the cause.
                Log.e("PlumeDecoder",e.getErrorCodeName()+" cause="+(e.getCause()==null?"none":e.getCause().getClass().getSimpleName()));
                if(nativeSurface)Toast.makeText(activity,"Live playback error: "+e.getErrorCodeName(),Toast.LENGTH_LONG).show();
                status.setText("Playback error: "+e.getErrorCodeName()+"\nCheck the stream or try another channel.");
            }
            // Each cue group replaces both views. The image is cleared first, text cues are joined
            // with newlines, and the last bitmap cue wins. An empty group blanks both views.
            @Override public void onCues(CueGroup g){StringBuilder b=new StringBuilder();imageSubtitle.setImageDrawable(null);for(Cue c:g.cues){if(c.text!=null){if(b.length()>0)b.append('\n');b.append(c.text);}if(c.bitmap!=null)imageSubtitle.setImageBitmap(c.bitmap);}subtitles.setText(b);}
        });
        // A host size change re-fits the surface. This also runs the first real fit, because
        // layout returns early while the host is still 0×0.
        host.addOnLayoutChangeListener((v,l,t,r,bo,ol,ot,orr,ob)->layout());
    }
    /**
     * Overlay text from the previous stream is cleared before the media item is replaced; prepare
     * and play start the new item at once.
     */
    public void load(String url){status.setText("");subtitles.setText("");imageSubtitle.setImageDrawable(null);player.setMediaItem(MediaItem.fromUri(url));player.prepare();player.play();}
    /**
     * In a 1920×1200 host (ratio 1.6) with an aspect of 1.778, the host is narrower than the
     * video, so the height becomes round(1920/1.778)=1080 and the width stays 1920. New params are
     * set only when the size differs, because setLayoutParams causes another layout pass that
     * calls this again.
     */
    public void layout(){if(nativeSurface)return;int w=host.getWidth(),h=host.getHeight();if(w<=0||h<=0)return;int tw=w,th=h;if(!fill){if(w/(float)h>aspect)tw=Math.round(h*aspect);else th=Math.round(w/aspect);}if(surface.getLayoutParams().width!=tw||surface.getLayoutParams().height!=th)surface.setLayoutParams(new FrameLayout.LayoutParams(tw,th,Gravity.CENTER));}
    public void resize(){fill=!fill;layout();}
    /**
     * Calling this twice is harmless: the second call finds player null and only clears
     * keep-screen-on.
     */
    public void release(){if(player!=null){player.release();player=null;}host.setKeepScreenOn(false);}
    /**
     * names and actions are parallel lists, so the index the dialog passes back picks its action.
     * The first entry turns text tracks off, and only supported audio, text and video tracks
     * follow. Labels fall back from label to language to height to position: a track with no label
     * or language and a height of 720 shows as "720p", and the third track with no height shows as
     * "Track 3". Choosing a track re-enables its type and overrides that type with this single
     * track.
     */
    public void tracks(){ArrayList<String> names=new ArrayList<>();ArrayList<Runnable> actions=new ArrayList<>();names.add("Subtitles: off");actions.add(()->player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT,true).build()));for(Tracks.Group g:player.getCurrentTracks().getGroups()){int type=g.getType();if(type!=C.TRACK_TYPE_AUDIO&&type!=C.TRACK_TYPE_TEXT&&type!=C.TRACK_TYPE_VIDEO)continue;for(int i=0;i<g.length;i++){if(!g.isTrackSupported(i))continue;Format f=g.getTrackFormat(i);String kind=type==C.TRACK_TYPE_AUDIO?"Audio":type==C.TRACK_TYPE_TEXT?"Subtitles":"Video";String label=f.label!=null?f.label:(f.language!=null?f.language:(f.height>0?f.height+"p":"Track "+(i+1)));names.add(kind+": "+label+(g.isTrackSelected(i)?" \u2713":""));int tindex=i;actions.add(()->player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(type,false).setOverrideForType(new TrackSelectionOverride(g.getMediaTrackGroup(),Arrays.asList(tindex))).build()));} }
        // The "automatic" entry clears only video overrides; audio and text choices stay as they
        // are.
        names.add("Video: automatic");actions.add(()->player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().clearOverridesOfType(C.TRACK_TYPE_VIDEO).build()));new AlertDialog.Builder(activity,android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle("Audio, subtitles & quality").setItems(names.toArray(new String[0]),(d,w)->actions.get(w).run()).setNegativeButton("Close",null).show();}
    /**
     * When no video format is known, only the fixed version text is returned.
     */
    public String info(){Format f=player==null?null:player.getVideoFormat();return f==null?"Media3 1.11.1":(f.width+" \u00d7 "+f.height+" \u00b7 Media3 1.11.1");}
    /**
     * Walks up the superclass chain and reads the first declared field with this name, private
     * ones included. It throws NoSuchFieldException once it passes Object without a match.
     */
    static Object field(Object o,String n)throws Exception{Class<?>c=o.getClass();while(c!=null){try{Field f=c.getDeclaredField(n);f.setAccessible(true);return f.get(o);}catch(NoSuchFieldException ignored){c=c.getSuperclass();}}throw new NoSuchFieldException(n);}
    /**
     * getMethod finds only public no-argument methods, inherited ones included.
     */
    static Object call(Object o,String n)throws Exception{Method m=o.getClass().getMethod(n);m.setAccessible(true);return m.invoke(o);}
}
