/*
 * Draws a connection's video with OpenGL ES 2, rendering only when asked. VideoGLRender reports
 * back through RenderListener: onTextureCreated wraps the render's SurfaceTexture as the
 * connection's Surface and gives it to the callback; each onFrameAvailable requests one draw;
 * viewport changes and texture release are passed on, tagged with connFd. Work that needs the GL
 * context (viewport rebuild, pixel read, render release) goes to the GL thread through queueEvent.
 * Unlike RemoteTextureView, the callback is called without a null check, so it must be non-null.
 */
package com.tencent.trro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Night-vision render view of a connection: a GLSurfaceView drawing through VideoGLRender. The
 * render's texture becomes the connection's Surface, and its lifecycle goes, tagged with connFd,
 * to the surface callback.
 */
public class VideoGLSurfaceView extends GLSurfaceView implements VideoGLRender.RenderListener {
    public String logTag = "TXGLSurfaceView";
    public final VideoGLRender render;
    public final String gwId;
    public final int streamId;
    public final int connFd;
    public final SurfaceCallback callback;
    public Surface surface;
    public int fillMode;

    public VideoGLSurfaceView(Context context, String gwId, int streamId, int connFd, SurfaceCallback callback) {
        super(context);
        this.gwId = gwId;
        this.streamId = streamId;
        this.connFd = connFd;
        this.callback = callback;
        render = new VideoGLRender(context);
        render.setListener(this);
        // Must come before setRenderer, which fixes the EGL context settings.
        setEGLContextClientVersion(2);
        setRenderer(render);
        // Must follow setRenderer; in this mode a frame is drawn only when requestRender is
        // called, which onFrameAvailable does.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setFillMode(int mode) {
        fillMode = mode;
    }

    /**
     * The render's video size; the viewport is rebuilt for it on the GL thread.
     */
    public void setAspectRatio(int width, int height) {
        if (width <= 0 || height <= 0) return;
        // An unchanged size queues no viewport rebuild.
        if (width == render.videoWidth && height == render.videoHeight) return;
        render.videoWidth = width;
        render.videoHeight = height;
        // getWidth and getHeight are read inside the lambda, so they are the view's size when the
        // GL thread runs it, not when this method is called.
        queueEvent(() -> render.updateViewport(getWidth(), getHeight()));
    }

    /**
     * Reads the drawn frame on the GL thread and saves it as a PNG under path; "" on failure.
     */
    public String createSnapShot(String path) {
        int width = getWidth();
        int height = getHeight();
        FutureTask<Bitmap> read = new FutureTask<>(() -> {
            // Four bytes per RGBA pixel; a 320x240 view needs 307,200 bytes.
            ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(pixels);
            // GL rows start at the bottom.
            android.graphics.Matrix flip = new android.graphics.Matrix();
            flip.preScale(1, -1);
            // Scaling by -1 on the y axis mirrors the rows, so the top row of the screen becomes
            // row 0 of the bitmap.
            return Bitmap.createBitmap(bitmap, 0, 0, width, height, flip, false);
        });
        queueEvent(read);
        try {
            // Waits at most 1 s for the GL thread. If the task hasn't run by then, as when this is
            // called on the GL thread itself (the queued read can't run until that call returns),
            // the timeout is caught and "" is returned.
            return PictureUtil.saveSnapshot(path, read.get(1, TimeUnit.SECONDS));
        } catch (Exception e) {
            TrroLog.logError(logTag, "createSnapShot: " + e);
            return "";
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Queued before the superclass handles the destroyed surface, so the render's GL objects
        // are released on the GL thread.
        queueEvent(render::release);
        super.surfaceDestroyed(holder);
    }

    @Override
    public void onTextureCreated(SurfaceTexture preview) {
        surface = new Surface(preview);
        // Reported with the view's current size, because the texture callback itself carries none.
        callback.onSurfaceCreated(gwId, streamId, connFd, surface, getWidth(), getHeight());
    }

    @Override
    public void onFrameAvailable() {
        requestRender();
    }

    @Override
    public void onFrameDrawn(SurfaceTexture preview, int textureId) {
    }

    @Override
    public void onViewportChanged(SurfaceTexture preview, int surfaceWidth, int surfaceHeight) {
        // Only connFd and the unchanged Surface are passed on; the new surface size is not.
        callback.onSurfaceChanged(connFd, surface);
    }

    @Override
    public void onTextureReleased(SurfaceTexture preview) {
        // The callback runs before the Surface is released. Unlike RemoteTextureView, the field is
        // not cleared afterwards.
        callback.onSurfaceDestroyed(connFd);
        surface.release();
    }
}
