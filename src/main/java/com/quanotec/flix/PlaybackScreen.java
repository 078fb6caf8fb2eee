package com.quanotec.flix;

/** Tells whether an activity class name belongs to a live TV screen. */
public final class PlaybackScreen {
    public static boolean isLive(String className){
        // A name without a dot gives index -1, so the simple name is the whole string.
        int index=className.lastIndexOf('.');
        String simple=className.substring(index+1);
        return className.contains(".LiveTv.")||className.contains(".M3uTv.")||
            simple.contains("Channels")||simple.contains("Classic")||
            simple.equals("XExoPlayerM3UActivity");
    }
}
