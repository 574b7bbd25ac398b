/* Stand-in for the linphone SIP and video library: a plain replacement with no network, see README. */
package org.linphone.mediastream.video;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

/** Tells its listener when the rendering and the preview surface are created or destroyed. */
public class AndroidVideoWindowImpl {
    public interface VideoWindowListener {
        void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

        void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw);

        void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

        void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw);
    }

    private final SurfaceView renderingSurface, previewSurface;
    private VideoWindowListener listener;

    public AndroidVideoWindowImpl(SurfaceView renderingSurface, SurfaceView previewSurface) {
        this.renderingSurface = renderingSurface;
        this.previewSurface = previewSurface;
    }

    public void setListener(VideoWindowListener listener) {
        this.listener = listener;
    }

    public void init() {
        renderingSurface.getHolder().addCallback(new Callback() {
            public void surfaceCreated(SurfaceHolder holder) {
                listener.onVideoRenderingSurfaceReady(AndroidVideoWindowImpl.this, renderingSurface);
            }

            public void surfaceDestroyed(SurfaceHolder holder) {
                listener.onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl.this);
            }
        });
        previewSurface.getHolder().addCallback(new Callback() {
            public void surfaceCreated(SurfaceHolder holder) {
                listener.onVideoPreviewSurfaceReady(AndroidVideoWindowImpl.this, previewSurface);
            }

            public void surfaceDestroyed(SurfaceHolder holder) {
                listener.onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl.this);
            }
        });
    }

    private abstract static class Callback implements SurfaceHolder.Callback {
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }
}
