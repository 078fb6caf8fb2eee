/*
 * Reflection-based setup hooks for a libVLC player. They normalise the option list through
 * VlcOptions and set a fixed user agent on an item. They add per-media user-agent and caching
 * options with hardware decoding, and attach the video view to a SurfaceView. After that,
 * setWindowSize keeps the player's window size matched to the surface's layout. Each hook catches
 * its exceptions and logs them instead of passing them to the caller.
 */
package com.quanotec.flix;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;
import android.view.SurfaceView;

import java.lang.reflect.Method;
import java.util.List;

public final class VlcRepair {
    static Object invoke(Object owner, String name, Class<?>[] types, Object... values) throws Exception {
        // getMethod finds only public methods; setAccessible lets them be called when the
        // declaring class itself is not public.
        Method method = owner.getClass().getMethod(name, types);
        method.setAccessible(true);
        return method.invoke(owner, values);
    }

    public static void options(List<String> options) {
        VlcOptions.configure(options);
    }

    public static void userAgent(Object item, String field, String value) {
        // An item whose field is X-User-Agent is left unchanged.
        if ("X-User-Agent".equals(field)) return;
        try {
            item.getClass().getMethod("setUserAgent", String.class, String.class)
                    .invoke(item, "Nova 4K", "drydenting");
        } catch (Exception ignored) { Log.e("PlumeVLC", "User agent setup failed"); }
    }

    public static void media(Object player, Object media) {
        if (media == null) return;
        try {
            Method addOption = media.getClass().getMethod("addOption", String.class);
            addOption.invoke(media, ":http-user-agent=drydenting");
            addOption.invoke(media, ":network-caching=1200");
            // Enables hardware decoding without forcing it.
            media.getClass().getMethod("setHWDecoderEnabled", boolean.class, boolean.class)
                    .invoke(media, true, false);
        } catch (Exception ignored) { Log.w("PlumeVLC", "Media options unavailable"); }
    }

    public static void surface(Object player, SurfaceView surface) {
        try {
            Context context = surface.getContext();
            // Unwraps context wrappers until an Activity is found; without one the bounds hook is
            // skipped but the video view is still set.
            while (context instanceof ContextWrapper && !(context instanceof Activity))
                context = ((ContextWrapper) context).getBaseContext();
            if (context instanceof Activity) LiveBounds.attach((Activity) context, surface);
            invoke(player, "setVideoView", new Class<?>[]{SurfaceView.class}, surface);
            Runnable resize = () -> {
                try {
                    int width = surface.getWidth();
                    int height = surface.getHeight();
                    // Zero sizes before the first layout are skipped; the posted run covers the
                    // first layout, and the listener repeats it on every later change.
                    if (width > 0 && height > 0)
                        invoke(player, "setWindowSize", new Class<?>[]{int.class, int.class}, width, height);
                } catch (Exception ignored) {}
            };
            surface.addOnLayoutChangeListener((view, left, top, right, bottom,
                                               oldLeft, oldTop, oldRight, oldBottom) -> resize.run());
            surface.post(resize);
        } catch (Exception ignored) { Log.e("PlumeVLC", "Video surface setup failed"); }
    }
}
