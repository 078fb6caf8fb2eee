// Stand-in for libVLC's Media: a URI with its options.
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Media {
    final LibVLC library;
    final Uri uri;
    public final List<String> options = new ArrayList<>();
    boolean hardware;

    public Media(LibVLC library, Uri uri) {
        this.library = library;
        this.uri = uri;
    }

    public void addOption(String option) { options.add(option); }

    /**
     * Unlike libVLC, which turns these flags into decoder options, only enabled is kept.
     */
    public void setHWDecoderEnabled(boolean enabled, boolean force) { hardware = enabled; }

    public Uri getUri() { return uri; }

    public void release() {}
}
