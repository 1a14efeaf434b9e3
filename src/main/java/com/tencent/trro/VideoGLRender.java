/*
 * Renders frames from a SurfaceTexture in a GLSurfaceView, scaled and rotated to fill the view.
 * onSurfaceCreated builds a GLDrawer, takes a texture id from it and wraps that id in a
 * SurfaceTexture whose frame events go to the RenderListener. onSurfaceChanged recomputes the MVP
 * matrix for the new size. onDrawFrame latches the newest image, reads its transform and draws it.
 * release detaches and frees the texture and GL program and clears both, so it must come after
 * onSurfaceCreated.
 */
package com.tencent.trro;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VideoGLRender implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    public int videoWidth = 720;
    public int videoHeight = 1280;
    public int rotation = 0;
    /**
     * Added to rotation when the viewport is computed; both are degrees for Matrix.rotateM.
     */
    public int renderRotation = 0;
    public GLDrawer filter;
    public final float[] textureMatrix = new float[16];
    public final float[] mvpMatrix = new float[16];
    public boolean ready = false;
    public RenderListener listener;
    public SurfaceTexture surfaceTexture;
    public int textureId;

    public Context context;

    public VideoGLRender(Context context) {
        this.context = context;
    }

    public void createTexture() {
        TrroLog.logInfo("VideoGLRender", "render createTexture");
        // Must follow filter.createTexture so that textureId names a real GL texture.
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);
        if (listener != null) {
            listener.onTextureCreated(surfaceTexture);
        }
    }

    /**
     * Applies only at the next updateViewport, which runs from onSurfaceChanged.
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public final void updateViewport(int viewWidth, int viewHeight) {

        float scaleX = 1;
        float scaleY = 1;
        // The axis where the video is relatively longer is scaled up past the view and cropped. A
        // 720x1280 video (0.5625) in a 1080x1080 view (1.0) gives scaleY = 1280/(720/1.0) ≈ 1.78
        // with scaleX 1.
        double previewRatio = (videoWidth * 1.0f) / (videoHeight);
        double viewRatio = (viewWidth * 1.0f) / viewHeight;
        if (previewRatio < viewRatio) {
            scaleY = (float) ((videoHeight * 1.0f) / (videoWidth / viewRatio));
        } else {
            scaleX = (float) ((videoWidth * 1.0f) / (videoHeight * viewRatio));
        }

        // Reset first, so that each viewport change starts from identity.
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.scaleM(mvpMatrix, 0, scaleX, scaleY, 1f);

        // rotateM post-multiplies, so vertices are rotated before the scale applies; a zero or
        // negative sum skips rotation.
        int r = rotation + renderRotation;

        if (r > 0) {
            Matrix.rotateM(mvpMatrix, 0, r, 0f, 0f, 1f);
        }

        // Before onSurfaceCreated, filter is null and the new matrix is not handed on.
        if (filter != null) {
            filter.setMvpMatrix(mvpMatrix);
        } else {
            TrroLog.logError("VideoGLRender", "surface filter is null");
        }

        TrroLog.logDebug("VideoGLRender", "updateViewPort|" + "scaleX:" + scaleX + ",scaleY:" + scaleY
                + ",previewRatio:" + previewRatio + ",viewRatio:" + viewRatio + ",rotation:" + r + ",renderRotation:" + renderRotation);
    }

    public void setListener(RenderListener listener) {
        this.listener = listener;
    }

    public GLDrawer getFilter() {
        return filter;
    }

    public float[] getMvpMatrix() {
        return mvpMatrix;
    }

    public float[] getTextureMatrix() {
        return textureMatrix;
    }

    public int getTextureId() {
        return textureId;
    }

    public void release() {
        TrroLog.logInfo("VideoGLRender", "video render release");

        // The frame listener is removed before the texture is released, so no frame callback
        // arrives for a freed texture.
        surfaceTexture.setOnFrameAvailableListener(null);
        if (listener != null) {
            listener.onTextureReleased(surfaceTexture);
        }
        surfaceTexture.release();
        filter.deleteProgram();

        surfaceTexture = null;
        filter = null;
    }

    /**
     * Latches a frame without drawing; as in onDrawFrame, updateTexImage must run on the thread
     * that owns the GL context.
     */
    public void updateTexture() {
        if (surfaceTexture != null) {
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(textureMatrix);
        }
    }

    public interface RenderListener {
        void onFrameAvailable();

        void onTextureCreated(SurfaceTexture preview);

        void onFrameDrawn(SurfaceTexture preview, int textureId);

        void onViewportChanged(SurfaceTexture preview, int surfaceWidth, int surfaceHeight);

        void onTextureReleased(SurfaceTexture preview);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (surfaceTexture != null && filter != null) {
            // Latches the newest frame into textureId; the listener sees it before the transform
            // is read and the frame is drawn.
            surfaceTexture.updateTexImage();

            if (listener != null) {
                listener.onFrameDrawn(surfaceTexture, textureId);
            }
            surfaceTexture.getTransformMatrix(textureMatrix);
            filter.drawFrame(textureId, textureMatrix);
        } else {
            TrroLog.logError("VideoGLRender", "surfaceTexture is null");
        }
    }

    // OnFrameAvailableListener#onFrameAvailable
    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        // Copied to a local because SurfaceTexture may deliver this callback on another thread, so
        // a concurrent setListener(null) cannot null it between check and call.
        RenderListener listener = this.listener;
        if (listener != null) {
            listener.onFrameAvailable();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        TrroLog.logDebugFormatted("VideoGLRender", "onSurfaceChanged:w=%d,h=%d", width, height);
        if (listener != null) {
            // The listener hears of the new size before the matrix is recomputed.
            listener.onViewportChanged(surfaceTexture, width, height);
        }
        updateViewport(width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        TrroLog.logDebug("VideoGLRender", "onSurfaceCreated");
        filter = new GLDrawer();
        // Reset here; onSurfaceChanged, which follows, computes the real scale and rotation.
        Matrix.setIdentityM(mvpMatrix, 0);
        textureId = filter.createTexture();
        createTexture();
    }
}
