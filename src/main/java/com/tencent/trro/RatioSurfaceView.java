/*
 * Shows one connection's decoded video in a SurfaceView that sizes itself to the video's aspect
 * ratio and reports surface lifecycle events for that connection. The constructor taking gwId,
 * streamId and connFd registers the view as its own holder callback and keeps the receiver only
 * weakly. surfaceCreated, surfaceChanged and surfaceDestroyed pass the Surface and connFd on to
 * that receiver while it is still reachable. setAspectRatio stores the video size and posts
 * requestLayout to the main thread. That triggers onMeasure, which picks the final dimensions and
 * translation offsets according to fillMode.
 */
package com.tencent.trro;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.lang.ref.WeakReference;

public class RatioSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    public String logTag = "TXSurfaceView";
    public Context context;
    public Size videoSize = new Size(640, 360);
    public int ratioWidth = 0;
    public int ratioHeight = 0;
    public int fillMode;//绘制模式，0撑满 1全屏 2水平全屏 3竖直全屏
    public Handler mainHandler;
    public Surface surface;
    public String gwId;               //  网关ID
    public int streamId;              //  流ID
    public int connFd;                //  连接句柄
    public WeakReference<SurfaceCallback> callbackRef;// Hold a weak reference to surface callback
    /**
     * Last sizes taken from the parent's measure specs; surfaceCreated reports them, so they are
     * still 0 if the surface appears before the first measure pass.
     */
    public int measuredWidth ;
    public int measuredHeight ;

    public RatioSurfaceView(Context context) {
        // Delegates to the two-argument constructor, which creates the main-thread handler that
        // setAspectRatio posts to.
        this(context, null);
        this.context = context;
    }

    public RatioSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public RatioSurfaceView(Context context, String gwId, int streamId, int connFd, SurfaceCallback callback) {
        this(context);
        this.gwId = gwId;
        this.streamId = streamId;
        this.connFd = connFd;
        // Only this constructor registers the holder callback; the other constructors leave
        // callbackRef null.
        this.getHolder().addCallback(this);
        fillMode = 0;
        // Each surface event re-reads this reference and skips the call once the receiver has been
        // collected.
        callbackRef = new WeakReference<>(callback);
    }

    public void setAspectRatio(int width, int height) {
        // Non-positive sizes are ignored, which keeps the divisions in onMeasure away from zero,
        // and a repeated identical size skips the relayout.
        if (width <= 0 || height <= 0) return;
        if (width == ratioWidth && ratioHeight == height) return;
        TrroLog.logInfo(logTag, "setAspectRation width:" + width + " height:" + height + " connfds:" + this.connFd);
        ratioWidth = width;
        ratioHeight = height;
        videoSize = new Size(width, height);
        // Posting to the main looper lets this be called from any thread; the new ratio only takes
        // effect in the next onMeasure.
        mainHandler.post(this::requestLayout);
    }

    public String getGwId() {
        return this.gwId;
    }

    public int getStreamId() {
        return this.streamId;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        measuredWidth = width;
        measuredHeight = height;
        TrroLog.logInfo(logTag, "onMeasure width:" + width + " height:" + height + " ratioW:" + ratioWidth + " ratioH:" + ratioHeight + " mFillMode:" + fillMode + " connfd:" + connFd);
        // Until a video size has arrived, the view takes exactly the space the parent offers.
        if (ratioWidth == 0 || ratioHeight == 0) {
            setMeasuredDimension(width, height);
        } else {
            int finalwidth = width;
            int finalheight;
            // width the view would have at the video's aspect ratio with the full height
            int compareWidth = ratioWidth * height / ratioHeight;
            try {
                // Cleared first, so that no offset of a previous mode is left.
                setTranslationX(0);
                setTranslationY(0);
                // Mode 1 centres the view by half the spare space on one axis. For a 1920x1080
                // space and a 4:3 video, 4*1080/3 = 1440 < 1920, so x = (1920-1440)/2 = 240 and y
                // stays 0.
                if (fillMode == 1) {
                    int x = 0, y = 0;
                    if (width > ratioWidth * height / ratioHeight) {
                        x = (width - ratioWidth * height / ratioHeight) / 2;
                    } else {
                        y = (height - ratioHeight * width / ratioWidth) / 2;
                    }
                    TrroLog.logInfo(logTag, "X=" + x + ",y=" + y);
                    setTranslationX(x);
                    setTranslationY(y);
                    finalwidth = measuredHeight * ratioWidth / ratioHeight;
                    compareWidth = measuredWidth;
                } else if (fillMode == 2) {
                    // Half the difference between the available width and the width at full
                    // height; it is negative when the video is wider. For example, a 16:9 video in
                    // 1000x1000 gives (1000-1777)/2 = -388.
                    int x = (width - ratioWidth * height / ratioHeight) / 2;
                    TrroLog.logDebug(logTag, "x=" + x);
                    setTranslationX(x);
                } else if (fillMode == 3) {
                    int y = (height - ratioHeight * width / ratioWidth) / 2;
                    TrroLog.logDebug(logTag, "y=" + y);
                    setTranslationY(y);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            TrroLog.logInfo(logTag, "finalwidth=" + finalwidth + ",compareWidth=" + compareWidth);
            // Continuing the mode 1 example, finalwidth 1440 does not exceed compareWidth 1920, so
            // the view becomes 1440x1080, shifted right by 240.
            if (fillMode == 1) {
                if (finalwidth > compareWidth) {
                    finalwidth = measuredWidth;
                    finalheight = ratioHeight * finalwidth / ratioWidth;
                } else {
                    finalheight = measuredHeight;
                    finalwidth = ratioWidth * finalheight / ratioHeight;
                }
            } else if (fillMode == 2) {
                // Mode 2 always takes the full height and lets the width follow the ratio, even
                // beyond the available width; the translation set above recentres it.
                finalwidth = measuredHeight * ratioWidth / ratioHeight;
                finalheight = measuredHeight;
                TrroLog.logInfo(logTag, "final:width=" + finalwidth + ",height=" + finalheight);
            } else if (fillMode == 3) {
                // Mode 3 mirrors mode 2: full width, height from the ratio, recentred vertically
                // by the earlier translation.
                finalheight = measuredWidth * ratioHeight / ratioWidth;
                finalwidth = measuredWidth;
                TrroLog.logInfo(logTag, "final:width=" + finalwidth + ",height=" + finalheight);
            } else {
                // Mode 0 and any unknown value fit inside the space without offset. With 1920x1080
                // and 4:3, compareWidth 1440 gives 1440x1080. A 21:9 video gives compareWidth
                // 2520, so the width stays 1920 and the height is 9*1920/21 = 822.
                if (finalwidth > compareWidth) {
                    finalwidth = measuredWidth;
                    finalheight = ratioHeight * finalwidth / ratioWidth;
                } else {
                    finalheight = measuredHeight;
                    finalwidth = ratioWidth * finalheight / ratioHeight;
                }
            }
            setMeasuredDimension(finalwidth, finalheight);
        }
    }

    /**
     * Takes effect only at the next measure pass; this method does not request a layout itself.
     */
    public void setFillMode(int mode) {
        this.fillMode = mode;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        TrroLog.logInfo(logTag, "surfaceChanged connfds:" + this.connFd + ",width=" + width + ",height=" + height);
        // The Surface is cached and passed along with connFd, so the receiver can tell which
        // connection's output changed.
        this.surface = holder.getSurface();
        SurfaceCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onSurfaceChanged(this.connFd, surface);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        TrroLog.logInfo(logTag, "surfaceCreated connfds:" + this.connFd + ",width=" + this.measuredWidth + ",height=" + this.measuredHeight);
        this.surface = holder.getSurface();
        SurfaceCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onSurfaceCreated(this.gwId, this.streamId, this.connFd, surface, measuredWidth, measuredHeight);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        TrroLog.logInfo(logTag, "surfaceDestroyed connfds:" + this.connFd);
        SurfaceCallback callback = callbackRef.get();
        if (callback != null) {
            // Only connFd is passed, so the receiver matches it to the Surface it got earlier;
            // Android requires drawing into that Surface to end before this callback returns.
            callback.onSurfaceDestroyed(this.connFd);
        }
    }
}
