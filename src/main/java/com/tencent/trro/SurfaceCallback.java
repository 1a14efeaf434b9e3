/*
 * Receives a view's surface lifecycle events, each keyed by the connection handle of its stream.
 */
package com.tencent.trro;

import android.view.Surface;

public interface SurfaceCallback {
    public void onSurfaceCreated(String gwId, int streamId, int connFd, Surface surface, int width, int height);

    public void onSurfaceChanged(int connFd, Surface surface);

    public void onSurfaceDestroyed(int connFd);
}
