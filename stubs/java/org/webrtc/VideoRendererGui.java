package org.webrtc;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the WebRTC Android API (not served by any registry; no media engine runs here):
 * the GL video surface and the boxes on it (in percent of the view) that renderers draw into.
 * It renders nothing and leaves the surface untouched (no GL thread is started); the surface is
 * taken as ready at once, so the ready callback runs on the main thread right after setView.
 */
public class VideoRendererGui {
    /** A box on the surface. */
    static class Box implements VideoRenderer.Callbacks {
        int x, y, width, height;
        RendererCommon.ScalingType scalingType;
        boolean mirror;

        void set(int x, int y, int width, int height, RendererCommon.ScalingType scalingType, boolean mirror) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.scalingType = scalingType;
            this.mirror = mirror;
        }
    }

    public static synchronized void setView(GLSurfaceView view, Runnable onReady) {
        if (onReady != null) new Handler(Looper.getMainLooper()).post(onReady);
    }

    public static synchronized VideoRenderer.Callbacks create(int x, int y, int width, int height,
                                                           RendererCommon.ScalingType scalingType, boolean mirror) {
        // The real class throws for a box outside 0 to 100 percent; this stub takes any values.
        Box box = new Box();
        box.set(x, y, width, height, scalingType, mirror);
        return box;
    }

    public static synchronized void update(VideoRenderer.Callbacks renderer, int x, int y, int width, int height,
                                           RendererCommon.ScalingType scalingType, boolean mirror) {
        ((Box) renderer).set(x, y, width, height, scalingType, mirror);
    }
}
