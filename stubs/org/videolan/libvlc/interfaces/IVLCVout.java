// Stand-in for libVLC's video output interface.
package org.videolan.libvlc.interfaces;

import android.view.SurfaceView;

public interface IVLCVout {
    void setVideoView(SurfaceView view);

    void setWindowSize(int width, int height);

    void attachViews();
}
