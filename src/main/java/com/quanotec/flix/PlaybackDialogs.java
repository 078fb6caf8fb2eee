/*
 * Shows a dialog unless it holds the resume view and its activity's progress is handled by
 * FlixPlayback or VlcProgress, which restore the progress themselves instead.
 */
package com.quanotec.flix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;

import com.nova4k.app.R;

/** Hands resume dialogs to engines that restore progress themselves; shows other dialogs. */
public final class PlaybackDialogs {
    public static void show(Dialog dialog){
        Context context=dialog.getContext();
        // Unwraps the ContextWrapper chain until an Activity or a non-wrapper is reached.
        while(context instanceof ContextWrapper&&!(context instanceof Activity))
            context=((ContextWrapper)context).getBaseContext();
        if(context instanceof Activity&&dialog.findViewById(R.id.dialog_resume)!=null){
            Activity activity=(Activity)context;
            if(FlixPlayback.owns(activity)){FlixPlayback.restore(activity);return;}
            if(VlcProgress.supports(activity)){VlcProgress.restore(activity);return;}
        }
        dialog.show();
    }
}
