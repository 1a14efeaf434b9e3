/*
 * Wraps the SurfaceTexture that Android hands this view in a Surface, and passes the texture's
 * creation, size changes and destruction to a SurfaceCallback, together with the connection's
 * gwId, streamId and connFd. getSurface returns null until onSurfaceTextureAvailable has run, and
 * null again after onSurfaceTextureDestroyed.
 */
package com.tencent.trro;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import java.lang.ref.WeakReference;

/**
 * Texture render view of a connection: its SurfaceTexture's lifecycle goes, tagged with connFd,
 * to a weakly held surface callback.
 */
public class RemoteTextureView extends BaseTextureView implements TextureView.SurfaceTextureListener {
    public Surface surface;
    /**
     * Weak, so the view does not keep the callback alive; once it has been collected, or if it was
     * null from the start, events are only logged.
     */
    public WeakReference<SurfaceCallback> callbackRef;

    public RemoteTextureView(Context context, String gwId, int streamId, int connFd, SurfaceCallback callback) {
        super(context, gwId, streamId, connFd);
        callbackRef = new WeakReference<>(callback);
        // The view is its own listener; a later setSurfaceTextureListener call with another
        // listener would cut the callback off.
        setSurfaceTextureListener(this);
    }

    @Override
    public Surface getSurface() {
        return surface;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        TrroLog.logInfo(logTag, "surfaceCreated connfd:" + connFd + ",width=" + width + ",height=" + height);
        surface = new Surface(surfaceTexture);
        SurfaceCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onSurfaceCreated(gwId, streamId, connFd, surface, width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        SurfaceCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onSurfaceChanged(connFd, surface);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        TrroLog.logInfo(logTag, "surfaceDestroyed connfd:" + connFd);
        // The callback runs while the Surface is still unreleased; the Surface is released only
        // after it returns.
        SurfaceCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onSurfaceDestroyed(connFd);
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // Returning true lets the framework release the SurfaceTexture after this call.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
