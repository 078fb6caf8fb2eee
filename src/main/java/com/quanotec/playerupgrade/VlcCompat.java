/*
 * Returns system services, colors, permission results and VLC audio settings in ways that depend
 * on the Android version.
 */
package com.quanotec.playerupgrade;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.media.MediaRouter;
import android.os.Build;
import android.os.Process;
import android.view.WindowManager;

import java.util.List;

public final class VlcCompat {
    public static Object getSystemService(Context context, Class<?> serviceClass) {
        // From API 23 the lookup by class is used directly. Older versions map the four supported
        // classes to their service names, and any other class throws IllegalArgumentException.
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getSystemService(serviceClass);
        }
        if (serviceClass == MediaRouter.class) {
            return context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        }
        if (serviceClass == AudioManager.class) {
            return context.getSystemService(Context.AUDIO_SERVICE);
        }
        if (serviceClass == DisplayManager.class) {
            return context.getSystemService(Context.DISPLAY_SERVICE);
        }
        if (serviceClass == WindowManager.class) {
            return context.getSystemService(Context.WINDOW_SERVICE);
        }
        throw new IllegalArgumentException("Unsupported VLC service: " + serviceClass.getName());
    }

    public static int getColor(Context context, int color) {
        return context.getResources().getColor(color);
    }

    public static int checkSelfPermission(Context context, String permission) {
        // Checks the permission for this app's own process id and uid, returning the
        // PackageManager granted or denied code.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static String audioOutput() {
        // The OpenSL ES module name is returned below API 31 and the AudioTrack one from 31 on;
        // replaceLivePlayer applies it to each new player.
        return Build.VERSION.SDK_INT < 31
                ? "opensles_android"
                : "android_audiotrack";
    }

    public static void configureOptions(List options) {
        // Adds the matching aout option only below API 31; from 31 on the list is left untouched.
        if (Build.VERSION.SDK_INT < 31) {
            options.add("--aout=opensles");
        }
    }
}
