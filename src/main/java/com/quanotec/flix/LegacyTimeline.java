/*
 * Hides the legacy playback controls under the content root: SeekBars, views whose class name
 * contains TimeBar, and the view with id exo_controller. A PlayerView also has its built-in
 * controller turned off through reflection. The hiding runs at once and again on every global
 * layout, so the views stay gone.
 */
package com.quanotec.flix;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

public final class LegacyTimeline {
    public static void suppress(Activity host){
        View root=host.findViewById(android.R.id.content);final List<View>views=new ArrayList<>();collect(root,views);Runnable hide=()->{for(View v:views)if(v.getVisibility()!=View.GONE)v.setVisibility(View.GONE);};hide.run();
        // The listener is registered only when something was found, and it is never removed.
        if(!views.isEmpty())root.getViewTreeObserver().addOnGlobalLayoutListener(hide::run);
    }
    static void collect(View view,List<View>found){
        if(view==null)return;
        // Reflection errors are ignored, so views without these methods are left as they are.
        if(view.getClass().getName().equals("com.google.android.exoplayer2.ui.PlayerView")){try{view.getClass().getMethod("setUseController",boolean.class).invoke(view,false);view.getClass().getMethod("setControllerAutoShow",boolean.class).invoke(view,false);}catch(Exception ignored){}}
        // The id stays empty when the view has no id or the name lookup fails.
        String id="";try{if(view.getId()!=View.NO_ID)id=view.getResources().getResourceEntryName(view.getId());}catch(Exception ignored){}
        // A matched view is hidden whole, so its children are not searched.
        if(view instanceof SeekBar||view.getClass().getSimpleName().contains("TimeBar")||id.equals("exo_controller")){found.add(view);return;}
        if(view instanceof ViewGroup){ViewGroup group=(ViewGroup)view;for(int i=0;i<group.getChildCount();i++)collect(group.getChildAt(i),found);}
    }
}
