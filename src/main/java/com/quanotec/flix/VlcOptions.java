/*
 * Edits a libVLC option list in place. It first removes any earlier audio output, video output,
 * display chroma, user-agent, network caching and -vvv entries, then appends fixed values for the
 * first five, so repeated calls leave one copy of each. A null list is ignored and null entries
 * are left in place.
 */
package com.quanotec.flix;

import java.util.Iterator;
import java.util.List;

public final class VlcOptions {
    public static void configure(List<String> options) {
        if (options == null) return;
        // Drop any earlier values of the options set below so each appears only once.
        Iterator<String> existing = options.iterator();
        while (existing.hasNext()) {
            String option = existing.next();
            if (option == null) continue;
            if (option.startsWith("--aout=") ||
                    option.startsWith("--vout=") ||
                    option.startsWith("--android-display-chroma") ||
                    option.startsWith("--http-user-agent=") ||
                    option.startsWith("--network-caching=") ||
                    option.equals("-vvv")) existing.remove();
        }
        options.add("--aout=android_audiotrack");
        options.add("--vout=gles2");
        options.add("--android-display-chroma=RV32");
        options.add("--http-user-agent=drydenting");
        options.add("--network-caching=1200");
    }
}
