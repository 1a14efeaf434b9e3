/*
 * Bundles what a stream connection needs on the Android side: an output Surface or SurfaceTexture,
 * a TXCloudVideoView, an int connFd, a stream id and a night-vision flag. The fields are private
 * and only the nested Builder writes them, so callers chain its setters and then call build.
 */
package com.tencent.trro.api;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.tencent.trro.rtmp.ui.TXCloudVideoView;

public class TrroConnectParam {

    private Surface surface;
    private SurfaceTexture surfaceTexture;
    private boolean nightVisionEnabled;
    private TXCloudVideoView videoView;
    private int connFd;

    public int getConnFd() {
        return connFd;
    }

    public int getStreamId() {
        return streamId;
    }

    private int streamId;

    public Surface getSurface() {
        return surface;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public TXCloudVideoView getVideoView() {
        return videoView;
    }

    public boolean isNightVisionEnabled() {
        return nightVisionEnabled;
    }

    public static class Builder {
        /**
         * Created once in the constructor. build hands out this same object, so each Builder
         * yields one instance and later setter calls still modify it.
         */
        private final TrroConnectParam streamParam;

        /**
         * Unset fields keep Java defaults: null for the surface, texture and view, zero for connFd
         * and streamId, and false for night vision.
         */
        public Builder() {
            streamParam = new TrroConnectParam();
        }

        public TrroConnectParam build() {
            return streamParam;
        }

        public Builder surface(Surface surface) {
            streamParam.surface = surface;
            return this;
        }

        public Builder connFd(int fd) {
            streamParam.connFd = fd;
            return this;
        }

        public Builder videoView(TXCloudVideoView view) {
            streamParam.videoView = view;
            return this;
        }

        public Builder previewTexture(SurfaceTexture texture) {
            streamParam.surfaceTexture = texture;
            return this;
        }

        public Builder nightVisionEnabled(boolean enabled) {
            streamParam.nightVisionEnabled = enabled;
            return this;
        }

        public Builder streamId(int id) {
            streamParam.streamId = id;
            return this;
        }
    }
}
