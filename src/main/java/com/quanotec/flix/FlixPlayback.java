/*
 * Replaces the playback of a player object with a ModernEngine session bound to the Activity that
 * hosts it. Both maps are keyed weakly by the player object. bind finds the Activity behind a
 * Context, records which Activity owns the player and registers lifecycle callbacks once per
 * Application. load reads the first non-null Uri field from the controller and creates or reuses a
 * Session, and the static accessors then delegate to that session's engine player. For screens
 * that are not live, Session lays an overlay with controls over the video view and keeps resume
 * positions in SharedPreferences. It forwards playback state to the old player's listeners through
 * reflected fields, and dispose undoes the overlay and the view wrapping.
 */
package com.quanotec.flix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class FlixPlayback {
    /**
     * Maps each bound player object to its Activity. Weak keys let a player be collected without
     * an explicit unbind.
     */
    static final Map<Object, Activity> owners = new WeakHashMap<>();
    static final Map<Object, Session> sessions = new WeakHashMap<>();
    /**
     * Set of Applications whose lifecycle callbacks are already registered, so each Application
     * gets one callback object.
     */
    static final Set<Application> installed = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Unwraps ContextWrapper layers until an Activity appears. A non-Activity context returns
     * without binding. Any other session on the same Activity is disposed first, so a host keeps
     * at most one session. On resume, playback restarts only once a start position is chosen and
     * no prompt is open. prepare() runs first when the player is idle, as it is after stop().
     */
    public static void bind(Object player,Context context){while(context instanceof ContextWrapper&&!(context instanceof Activity))context=((ContextWrapper)context).getBaseContext();if(!(context instanceof Activity))return;Activity host=(Activity)context;for(Object old:new ArrayList<>(sessions.keySet()))if(old!=player&&sessions.get(old).activity==host)dispose(old);owners.put(player,host);Application app=host.getApplication();if(installed.add(app))app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks(){public void onActivityResumed(Activity a){for(Session s:new ArrayList<>(sessions.values()))if(s.activity==a){s.foreground=true;if(s.chosen&&!s.prompting){if(s.engine.player.getPlaybackState()==Player.STATE_IDLE)s.engine.player.prepare();s.engine.player.play();}}}
// Saves the position with a blocking commit before pausing, so the value is written even if the
// process dies in the background.
public void onActivityPaused(Activity a){for(Session s:new ArrayList<>(sessions.values()))if(s.activity==a){s.save(true);s.foreground=false;s.engine.player.pause();}}
// Iterates a copy because dispose and remove change the maps during the loop.
public void onActivityDestroyed(Activity a){for(Object p:new ArrayList<>(owners.keySet()))if(owners.get(p)==a){dispose(p);owners.remove(p);}}
public void onActivitySaveInstanceState(Activity a,Bundle b){}
public void onActivityCreated(Activity a,Bundle b){}
public void onActivityStarted(Activity a){}
public void onActivityStopped(Activity a){}});}

    /**
     * Looks the name up on the runtime class, then each superclass, and returns the first match.
     * It throws NoSuchFieldException when no class declares it.
     */
    static Object field(Object owner,String name)throws Exception{Class<?>c=owner.getClass();while(c!=null){try{Field f=c.getDeclaredField(name);f.setAccessible(true);return f.get(owner);}catch(NoSuchFieldException e){c=c.getSuperclass();}}throw new NoSuchFieldException(name);}

    /**
     * Returns the value of the first Uri-typed field that is not null, checking subclass fields
     * before superclass fields, or null when there is none.
     */
    static Uri uri(Object controller)throws Exception{Class<?>c=controller.getClass();while(c!=null){for(Field f:c.getDeclaredFields())if(f.getType()==Uri.class){f.setAccessible(true);Uri u=(Uri)f.get(controller);if(u!=null)return u;}c=c.getSuperclass();}return null;}

    /**
     * Depth-first search in which a PlayerView matched by class name wins before its children are
     * searched. Otherwise it returns the first SurfaceView or TextureView found.
     */
    static View video(View v){
        if(v.getClass().getName().equals("com.google.android.exoplayer2.ui.PlayerView"))return v;
        if(v instanceof ViewGroup){ViewGroup g=(ViewGroup)v;for(int i=0;i<g.getChildCount();i++){View x=video(g.getChildAt(i));if(x!=null)return x;}}
        return v instanceof SurfaceView||v instanceof TextureView?v:null;
    }

    /**
     * Live screens reuse a SurfaceView held in a field of the Activity. The exception this throws
     * is caught by load, which then releases the player.
     */
    static SurfaceView liveSurface(Activity host)throws Exception{
        Class<?>c=host.getClass();while(c!=null){for(Field f:c.getDeclaredFields())if(SurfaceView.class.isAssignableFrom(f.getType())){f.setAccessible(true);SurfaceView v=(SurfaceView)f.get(host);if(v!=null)return v;}c=c.getSuperclass();}
        throw new IllegalStateException("Missing original live surface");
    }

    /**
     * Returns false below API 23, for an unbound player or when no Uri is found. Any failure is
     * logged, the player is released and false is returned.
     */
    public static boolean load(Object player, Object controller) {
        if (Build.VERSION.SDK_INT < 23) return false;
        Activity host = owners.get(player);if(host==null)return false;
        try {
            Uri uri = uri(controller);
            if (uri == null) return false;
            Session s = sessions.get(player);if(s==null){s=new Session(player,host);sessions.put(player,s);}
            s.load(uri.toString());
            return true;
        } catch (Exception e) {
            Log.e("TopTvFlix", "Modern playback initialization failed", e);
            release(player);return false;
        }
    }

    /**
     * True when the host has a session that is not live.
     */
    public static boolean owns(Activity host){for(Session s:sessions.values())if(s.activity==host&&!s.live)return true;return false;}

    public static void restore(Activity host){for(Session s:sessions.values())if(s.activity==host&&s.chosen&&!s.prompting&&s.foreground)s.engine.player.play();}

    /**
     * Only the menu key is handled. It reveals the controls of the first non-live session on the
     * host and focuses the play/pause button.
     */
    public static boolean key(Activity host,int keyCode){if(keyCode!=KeyEvent.KEYCODE_MENU)return false;for(Session s:sessions.values())if(s.activity==host&&!s.live){s.showTools();s.toggle.requestFocus();return true;}return false;}

    public static boolean active(Object p){return sessions.containsKey(p);}

    /**
     * Unlike duration and position, this accessor and the playing and state accessors below need a
     * session, so callers check active(p) first.
     */
    public static long buffered(Object p){return sessions.get(p).engine.player.getBufferedPosition();}

    public static long duration(Object p){Session s=sessions.get(p);return s==null?0:s.engine.player.getDuration();}

    public static boolean playing(Object p){return sessions.get(p).engine.player.getPlayWhenReady();}

    public static long position(Object p){Session s=sessions.get(p);return s==null?0:s.engine.player.getCurrentPosition();}

    public static int state(Object p){return sessions.get(p).engine.player.getPlaybackState();}

    /**
     * A play request is honoured only after the start position is chosen, with no prompt open and
     * the Activity in the foreground. In every other case it pauses.
     */
    public static void play(Object p,boolean play){Session s=sessions.get(p);if(s!=null){if(play&&s.chosen&&!s.prompting&&s.foreground)s.engine.player.play();else s.engine.player.pause();}}

    /**
     * Negative targets clamp to 0, and seeks are ignored before a start position is chosen.
     */
    public static void seek(Object p,int vod,long position){Session s=sessions.get(p);if(s!=null&&s.chosen&&!s.prompting)s.engine.player.seekTo(Math.max(0,position));}

    public static void stop(Object p,boolean user){Session s=sessions.get(p);if(s!=null){s.save(true);s.engine.player.stop();}}

    /**
     * A session whose Activity is in the background and not finishing is kept, so it survives a
     * pause. Otherwise it is disposed.
     */
    public static void release(Object p){Session s=sessions.get(p);if(s!=null&&!s.foreground&&!s.activity.isFinishing())return;dispose(p);}

    /**
     * Tears down in order: final save, pending callbacks, dialog, engine, overlay. When the video
     * view was wrapped, it is put back at the wrapper's index with the wrapper's layout params and
     * made visible again.
     */
    static void dispose(Object p){Session s=sessions.remove(p);if(s!=null){s.save(true);s.handler.removeCallbacksAndMessages(null);if(s.dialog!=null)s.dialog.dismiss();s.engine.release();if(s.overlay.getParent() instanceof ViewGroup)((ViewGroup)s.overlay.getParent()).removeView(s.overlay);if(s.wrapper!=null&&s.wrapper.getParent() instanceof ViewGroup){ViewGroup parent=(ViewGroup)s.wrapper.getParent();int idx=parent.indexOfChild(s.wrapper);ViewGroup.LayoutParams lp=s.wrapper.getLayoutParams();s.wrapper.removeView(s.original);parent.removeView(s.wrapper);s.original.setVisibility(View.VISIBLE);parent.addView(s.original,idx,lp);}}}

    static final class Session {
        /**
         * chosen means the start position is decided. prompting means the resume dialog is open.
         * ended marks that STATE_ENDED was handled for the current load. saved holds the stored
         * position in milliseconds.
         */
        final Object old;final Activity activity;final SharedPreferences prefs;final boolean live,series;
        final ModernEngine engine;final FrameLayout overlay;final android.os.Handler handler=new android.os.Handler(Looper.getMainLooper());
        LinearLayout line;String url,key;Dialog dialog;long saved;boolean chosen,prompting,ended;TextView clock;SeekBar seekbar;Button toggle,auto;FrameLayout wrapper;View original;
        boolean foreground=true;final Runnable hideControlsTask=()->{if(line!=null)line.setVisibility(View.GONE);};
        /**
         * Runs every 2 s and keeps rescheduling, but skips the work while in the background. The
         * seek bar holds per-mille progress: p=30000 and t=120000 give 250. A duration of zero or
         * less shows LIVE.
         */
        final Runnable tick=new Runnable(){public void run(){if(foreground){save(false);if(engine.player!=null){long p=engine.player.getCurrentPosition(),t=engine.player.getDuration();clock.setText(format(p)+" / "+(t>0?format(t):"LIVE"));if(!seekbar.isPressed()&&t>0)seekbar.setProgress((int)(p*1000L/t));toggle.setText(engine.player.isPlaying()?"Pause":"Play");}}handler.postDelayed(this,2000);}};
        /**
         * Series mode is set by a class name containing Series, a series extra, vodOrSeries equal
         * to series, isM3uSeries, or a field K whose text equals series. A failure to read K is
         * ignored.
         */
        Session(Object oldPlayer,Activity host)throws Exception{old=oldPlayer;activity=host;prefs=host.getSharedPreferences("flix-playback-v1",Activity.MODE_PRIVATE);String name=host.getClass().getSimpleName();live=PlaybackScreen.isLive(host.getClass().getName());boolean m=name.contains("Series")||host.getIntent().hasExtra("series")||"series".equalsIgnoreCase(host.getIntent().getStringExtra("vodOrSeries"))||host.getIntent().getBooleanExtra("isM3uSeries",false);try{m|="series".equalsIgnoreCase(String.valueOf(field(host,"K")));}catch(Exception ignored){}series=m;overlay=new FrameLayout(host);
            FrameLayout video=new FrameLayout(host);
            // A FrameLayout video view takes the overlay directly. Any other view is moved into a
            // new FrameLayout at the same index with the same layout params and made invisible, so
            // the engine's own video surface shows instead.
            if(live)engine=new ModernEngine(host,video,"drydenting",true,liveSurface(host));
            else{View v=video(host.findViewById(android.R.id.content));if(v==null)throw new IllegalStateException("Missing player surface");LegacyTimeline.suppress(host);FrameLayout container;
                // Non-FrameLayout surfaces get wrapped so the overlay can sit on top of them
                if(v instanceof FrameLayout){container=(FrameLayout)v;container.addView(overlay,new FrameLayout.LayoutParams(-1,-1));}else{ViewGroup parent=(ViewGroup)v.getParent();int i=parent.indexOfChild(v);ViewGroup.LayoutParams lp=v.getLayoutParams();parent.removeView(v);wrapper=new FrameLayout(host);original=v;parent.addView(wrapper,i,lp);wrapper.addView(v,new FrameLayout.LayoutParams(-1,-1));v.setVisibility(View.INVISIBLE);container=wrapper;container.addView(overlay,new FrameLayout.LayoutParams(-1,-1));}overlay.addView(video,new FrameLayout.LayoutParams(-1,-1));engine=new ModernEngine(host,video,"drydenting",false);}
            // Controls exist only for non-live screens. Releasing the seek bar seeks to
            // t*progress/1000, so t=600000 and progress 500 seek to 300000. -10s clamps at 0. The
            // auto-next preference defaults to on, and a tap on the video shows or hides the
            // controls.
            if(!live){line=new LinearLayout(host);line.setOrientation(LinearLayout.VERTICAL);line.setBackgroundColor(0xee202c3e);clock=new TextView(host);clock.setTextColor(Color.WHITE);line.addView(clock);seekbar=new SeekBar(host);seekbar.setMax(1000);seekbar.setProgressTintList(ColorStateList.valueOf(0xffffd166));seekbar.setSecondaryProgressTintList(ColorStateList.valueOf(0xffb4bfce));seekbar.setProgressBackgroundTintList(ColorStateList.valueOf(0xff637083));seekbar.setThumbTintList(ColorStateList.valueOf(Color.WHITE));line.addView(seekbar);seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar bar,int progress,boolean user){}public void onStartTrackingTouch(SeekBar bar){handler.removeCallbacks(hideControlsTask);}public void onStopTrackingTouch(SeekBar bar){showTools();long t=engine.player.getDuration();if(t>0&&chosen)engine.player.seekTo(t*bar.getProgress()/1000);}});LinearLayout buttons=new LinearLayout(host);line.addView(buttons);toggle=button(buttons,"Pause",()->{if(!chosen||prompting)return;if(engine.player.isPlaying())engine.player.pause();else engine.player.play();});button(buttons,"-10s",()->{if(chosen)engine.player.seekTo(Math.max(0,engine.player.getCurrentPosition()-10000));});button(buttons,"+10s",()->{if(chosen)engine.player.seekTo(engine.player.getCurrentPosition()+10000);});button(buttons,"Audio / CC",()->engine.tracks());button(buttons,"Aspect",()->engine.resize());if(series){auto=button(buttons,"",()->{prefs.edit().putBoolean("auto_next",!prefs.getBoolean("auto_next",true)).apply();autoLabel();});autoLabel();}overlay.addView(line,new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM));showTools();video.setOnClickListener(v->{if(line.getVisibility()==View.VISIBLE)hideControls();else showTools();});seekbar.setOnKeyListener((v,code,event)->{if(event.getAction()==KeyEvent.ACTION_DOWN)showTools();return false;});}
            // Reflective hooks into the legacy player's listeners
            engine.player.addListener(new Player.Listener(){public void onPlayerError(PlaybackException error){if(!live)showTools();}public void onRenderedFirstFrame(){try{Collection<?>c=(Collection<?>)field(old,"f");for(Object rendered:new ArrayList<>(c))try{Method n=rendered.getClass().getMethod("n");n.setAccessible(true);n.invoke(rendered);}catch(Exception ignored){}}catch(Exception ignored){}}
                // STATE_ENDED is handled once per load and removes the saved position. Without
                // series mode or with auto-next off, READY is reported instead of ENDED. The first
                // READY starts a resume prompt when at least 1000 ms are saved, or else marks the
                // position chosen and plays. No state is forwarded while prompting.
                public void onPlaybackStateChanged(int playState){if(playState==Player.STATE_ENDED){if(ended)return;ended=true;if(!live&&key!=null)prefs.edit().remove(key).commit();if(!series||!prefs.getBoolean("auto_next",true)){notifyState(Player.STATE_READY);return;}}if(playState==Player.STATE_READY&&!chosen)if(saved>=1000)prompt();else{chosen=true;engine.player.play();}if(!prompting)notifyState(playState);}});
            // Only non-live sessions tick, since tick writes to the clock, seek bar and toggle
            // button, which only they create.
            if(!live)handler.post(tick);
        }

        /**
         * Each call restarts the 10-second timer that hides the controls again.
         */
        void showTools(){if(line==null)return;line.setVisibility(View.VISIBLE);handler.removeCallbacks(hideControlsTask);handler.postDelayed(hideControlsTask,10000);}
        void hideControls(){handler.removeCallbacks(hideControlsTask);if(line!=null)line.setVisibility(View.GONE);}

        /**
         * Buttons share the row equally. Clicks and key presses restart the hide timer, and the
         * key listener returns false so normal focus handling continues.
         */
        Button button(LinearLayout row,String text,Runnable action){Button b=new Button(activity);b.setText(text);b.setTextSize(12);b.setAllCaps(false);b.setOnClickListener(v->{showTools();action.run();});b.setOnKeyListener((v,code,event)->{if(event.getAction()==KeyEvent.ACTION_DOWN)showTools();return false;});row.addView(b,new LinearLayout.LayoutParams(0,-2,1));return b;}
        /**
         * Clamps negatives to 0 and drops milliseconds. For example, 3725000 formats as 1:02:05.
         */
        String format(long value){long s=Math.max(0,value)/1000;return String.format(Locale.US,"%d:%02d:%02d",s/3600,(s/60)%60,s%60);}
        void autoLabel(){auto.setText("Auto-next: "+(prefs.getBoolean("auto_next",true)?"On":"Off"));}

        String identity(String value){return PlaybackIdentity.key(value);}

        /**
         * Loading the same identity again while chosen or prompting and not ended does nothing, so
         * repeated calls do not restart playback. Otherwise the old position is saved and the
         * state reset. Live sessions start chosen at 0. Non-live sessions stay paused until READY
         * decides where to begin.
         */
        void load(String value){if(url!=null&&identity(url).equals(identity(value))&&(chosen||prompting)&&!ended)return;save(true);if(dialog!=null){dialog.dismiss();dialog=null;}url=value;key="position:"+identity(value);ended=false;prompting=false;chosen=live;saved=live?0:prefs.getLong(key,0);engine.load(value);if(!live)engine.player.pause();}
        /**
         * Nothing is stored for live, undecided, prompting or ended sessions, or for positions
         * under 1000 ms. force picks a blocking commit over apply.
         */
        void save(boolean force){if(live||!chosen||prompting||ended||key==null||engine.player==null)return;long p=engine.player.getCurrentPosition();if(p<1000)return;SharedPreferences.Editor e=prefs.edit().putLong(key,p);if(force)e.commit();else e.apply();}
        /**
         * The dialog offers the saved position or the beginning. Cancelling it finishes the
         * Activity. The positive button gets focus so a remote can confirm at once.
         */
        void prompt(){if(prompting)return;prompting=true;engine.player.pause();dialog=new AlertDialog.Builder(activity,android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle("Continue watching? / متابعة المشاهدة؟").setMessage("Saved position / موضع المشاهدة: "+format(saved)).setPositiveButton("Resume / إكمال",(d,w)->choose(saved)).setNegativeButton("Play from beginning / من البداية",(d,w)->choose(0)).setOnCancelListener(d->{prompting=false;chosen=false;activity.finish();}).create();dialog.show();((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();}
        /**
         * Commits the chosen position, 0 included, before seeking and playing. The current state
         * is then forwarded, because the notifications held back during the prompt are not
         * replayed.
         */
        void choose(long value){showTools();dialog=null;prompting=false;chosen=true;prefs.edit().putLong(key,value).commit();engine.player.seekTo(value);engine.player.play();notifyState(engine.player.getPlaybackState());}
        // Forwards the state to the legacy player's listeners via reflection
        void notifyState(int playbackState){try{Collection<?>listeners=(Collection<?>)field(field(old,"c"),"h");for(Object wrapper:new ArrayList<>(listeners)){Object listener=field(wrapper,"a");Method c=listener.getClass().getMethod("c",boolean.class,int.class);c.setAccessible(true);try{c.invoke(listener,engine.player.getPlayWhenReady(),playbackState);}catch(Exception e){Log.w("TopTvFlix","Legacy listener",e);}}}catch(Exception e){Log.w("TopTvFlix","State delivery",e);}}
    }
}
