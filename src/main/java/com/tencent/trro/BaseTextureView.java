package com.tencent.trro;

import android.content.Context;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

/**
 * TextureView for one connection (gwId, streamId, connFd) that sizes itself to the video aspect
 * ratio in the fill modes of RatioSurfaceView and saves its current picture as a snapshot.
 */
public abstract class BaseTextureView extends TextureView {
    public String logTag = "TXTextureView";
    public int ratioWidth = 0;
    public int ratioHeight = 0;
    public int fillMode;//绘制模式，0撑满 1全屏 2水平全屏 3竖直全屏
    public String gwId;               //  网关ID
    public int streamId;              //  流ID
    public int connFd;                //  连接句柄

    public BaseTextureView(Context context, String gwId, int streamId, int connFd) {
        super(context);
        this.gwId = gwId;
        this.streamId = streamId;
        this.connFd = connFd;
    }

    public abstract Surface getSurface();

    public String getGwId() {
        return gwId;
    }

    public int getStreamId() {
        return streamId;
    }

    public void setFillMode(int mode) {
        this.fillMode = mode;
    }

    public void setAspectRatio(int width, int height) {
        if (width <= 0 || height <= 0) return;
        if (width == ratioWidth && ratioHeight == height) return;
        TrroLog.logInfo(logTag, "setAspectRatio width:" + width + " height:" + height + " connfd:" + connFd);
        ratioWidth = width;
        ratioHeight = height;
        post(this::requestLayout);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        if (ratioWidth == 0 || ratioHeight == 0) {
            setMeasuredDimension(width, height);
            return;
        }
        int fullHeightWidth = ratioWidth * height / ratioHeight;
        int fullWidthHeight = ratioHeight * width / ratioWidth;
        boolean wider = width > fullHeightWidth;
        setTranslationX(0);
        setTranslationY(0);
        if (fillMode == 1) {
            // Fits inside the view, centred.
            setTranslationX(wider ? (width - fullHeightWidth) / 2 : 0);
            setTranslationY(wider ? 0 : (height - fullWidthHeight) / 2);
            setMeasuredDimension(wider ? fullHeightWidth : width, wider ? height : fullWidthHeight);
        } else if (fillMode == 2) {
            // Full height, the width overflow centred.
            setTranslationX((width - fullHeightWidth) / 2);
            setMeasuredDimension(fullHeightWidth, height);
        } else if (fillMode == 3) {
            // Full width, the height overflow centred.
            setTranslationY((height - fullWidthHeight) / 2);
            setMeasuredDimension(width, fullWidthHeight);
        } else {
            // Covers the view.
            setMeasuredDimension(wider ? width : fullHeightWidth, wider ? fullWidthHeight : height);
        }
    }

    /**
     * Saves the current picture as a PNG under path; returns its path, or "" on failure.
     */
    public String createSnapShot(String path) {
        return PictureUtil.saveSnapshot(path, getBitmap());
    }
}
