// Stand-in for libVLC's LibVLC: the real one needs native code that cannot load on the JVM.
// It keeps its options and user agent; it decodes nothing.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    public final Context context;
    public final List<String> options;
    public String userAgent = "";

    public LibVLC(Context context, List<String> options) {
        this.context = context;
        this.options = new ArrayList<>(options);
    }

    public void setUserAgent(String name, String http) { userAgent = http; }
}
