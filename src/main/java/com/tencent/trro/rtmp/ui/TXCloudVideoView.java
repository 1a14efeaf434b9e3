/*
 * Hosts up to three kinds of video render view inside a FrameLayout and keeps one reference for
 * each kind: texture view, plain surface view and GL surface view. Each addVideoView overload
 * replaces only the earlier view of its own kind, so views of different kinds can be children at
 * the same time. getSurface, setAspectRation and createSnapShot each forward to the first tracked
 * view in a fixed order of preference. The texture-view flag is static, so every instance shares
 * it.
 */
package com.tencent.trro.rtmp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.trro.BaseTextureView;
import com.tencent.trro.RatioSurfaceView;
import com.tencent.trro.TrroLog;
import com.tencent.trro.VideoGLSurfaceView;

/**
 * 视频图像控件
 */
public class TXCloudVideoView extends FrameLayout implements View.OnTouchListener {
    /**
     * Interactions with the render views in this view use only these fields; children added by
     * other means are not tracked.
     */
    private static final String TAG = "TXCloudVideoView";

    private RatioSurfaceView mSurfaceView;
    private BaseTextureView mTextureView;
    private VideoGLSurfaceView mTXGLSurfaceView;
    private Context  mContext;
    /**
     * Static, so calling useTextureView on any instance changes what isUseTextureView returns on
     * every instance.
     */
    private static boolean mUseTextureView = true;

    private int mFillMode;

    /**
     * 用于显示视频图像控件
     */
    public TXCloudVideoView(Context context) {
        // Delegates to the two-argument constructor, so a view made this way also starts with fill
        // mode 1.
        this(context, null);
        mContext = context;
    }

    /**
     * 用于显示视频图像控件
     */
    public TXCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mFillMode = 1;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returning false leaves the touch event unconsumed, so it goes on to other handlers.
        return false;
    }

    public void addVideoView(BaseTextureView textureView) {
        // If the given instance is already tracked, the method returns early, so the same child is
        // not removed and added again.
        if (mTextureView == textureView) return;

        // Only the earlier texture view is removed; surface and GL views that were already added
        // stay in place.
        if (null != mTextureView) {
            removeView(mTextureView);
        }
        mTextureView = textureView;
        TrroLog.logInfo(TAG,"addTextureView");
        addView(mTextureView);
    }

    public void addVideoView(VideoGLSurfaceView txGLSurfaceView) {
        if (mTXGLSurfaceView == txGLSurfaceView) return;
        if (null != mTXGLSurfaceView) {
            removeView(mTXGLSurfaceView);
        }
        mTXGLSurfaceView = txGLSurfaceView;
        TrroLog.logInfo(TAG,"addTXGLSurfaceView");
        addView(mTXGLSurfaceView);
    }

    public void addVideoView(RatioSurfaceView surfaceView) {
        if (mSurfaceView == surfaceView) return;
        if (null != mSurfaceView) {
            removeView(mSurfaceView);
        }
        mSurfaceView = surfaceView;
        TrroLog.logInfo(TAG,"addSurfaceView");
        addView(mSurfaceView);
    }

    public BaseTextureView getGLSurfaceView() {
        return mTextureView;
    }

    public RatioSurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    /**
     * Prefers the texture view's surface, then the surface view's holder surface. If only a GL
     * surface view is tracked, the result is null.
     */
    public Surface getSurface() {
        if (null != mTextureView) {
            return mTextureView.getSurface();
        } else if (null != mSurfaceView){
            return mSurfaceView.getHolder().getSurface();
        } else {
            return null;
        }
    }

    /**
     * Forwards to exactly one view, chosen in the order texture, surface, GL. For example, with a
     * surface view and a GL view both added, only the surface view gets the ratio.
     */
    public void setAspectRation(int videoWidth, int videoHeight) {
        if (null != mTextureView) {
            mTextureView.setAspectRatio(videoWidth, videoHeight);
        } else if (null != mSurfaceView) {
            mSurfaceView.setAspectRatio(videoWidth, videoHeight);
        }  else if(null != mTXGLSurfaceView) {
            mTXGLSurfaceView.setAspectRatio(videoWidth, videoHeight);
        }
    }

    public Context getViewContext(){
        return mContext;
    }
    /**
     * Clears only the texture and surface references. The GL view reference is kept.
     */
    public void removeVideoView() {
        if (null != mTextureView) {
            mTextureView = null;
        }
        if (null != mSurfaceView) {
            mSurfaceView = null;
        }
    }

    /**
     * Returns the texture view's path if one is tracked, else the GL view's path, else the empty
     * string set below. A plain surface view is never asked for a snapshot.
     */
    public String createSnapShot(String format) {
        TrroLog.logInfo(TAG,"createSnapShot");
        String saveFilePath = "";
        if (null != mTextureView) {
           saveFilePath = mTextureView.createSnapShot(format);
        } else if (null != mTXGLSurfaceView) {
            saveFilePath = mTXGLSurfaceView.createSnapShot(format);
        }
        return saveFilePath;
    }

    public void useTextureView(boolean val){
        mUseTextureView = val;
    }

    public boolean isUseTextureView(){
        return mUseTextureView;
    }


    /**
     * 设置控件对视频画面的铺满模式
     */
    public void setFillMode(int fillMode) {
        mFillMode = fillMode;
    }

    public int getFillMode() {
        return mFillMode;
    }
}
