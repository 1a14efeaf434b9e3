/*
 * Wraps one MediaMuxer that writes an MPEG-4 file with a single video track, and serialises track
 * setup, writes and shutdown on the instance lock. The first video format passed to addTrack
 * registers the track and starts the muxer. Samples are accepted only after that, and stopMuxer
 * stops a started muxer before releasing it. If the file cannot be opened, muxer stays null and
 * each method becomes a logged or silent no-op.
 */
package com.tencent.trro;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaMuxerUtil {
    //MediaMuxer对象类似于一个管理数据混流的容器，没有状态概念
    //(。。。MediaCodec中都是明确的几个状态，如加载完后是Initialized状态；配置完后就是Configured状态等。。。) MediaMuxer对象则不是，它像一个容器，数据只是初始时指定了输出文件名，指定MP4格式，其它东西直接addTrack进来，然后就是writeSampleData进来就完了。
    public MediaMuxer muxer;
    /**
     * -1 means no video track has been added, and so the muxer has not been started.
     */
    public int videoTrack = -1;


    public MediaMuxerUtil(String filePath) {
        try {
            muxer = new MediaMuxer(filePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 停止 MediaMuxer 音视频混合器的方法。
     * 该方法通过 synchronized 关键字确保线程安全，防止多线程并发调用导致的状态不一致。
     * 主要功能：
     * 1. 校验混合器运行状态，避免对未启动或已销毁的混合器执行停止操作。
     * 2. 处理混合器停止过程中的异常情况，确保资源正确释放。
     * 3. 记录操作日志，便于问题追踪和调试。
     */
    public synchronized void stopMuxer() {
        if (null != muxer) {
            // stop() is only legal after start(), which happens when the track is added; without a
            // track the muxer is only released.
            if (videoTrack != -1) {
                TrroLog.logInfo("MediaMuxerUtil", "muxer is started. now it will be stopped.");
                try {
                    muxer.stop();
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
                videoTrack = -1;
            } else {
                TrroLog.logError("MediaMuxerUtil", "muxer is failed to be stopped.");
            }
            muxer.release();
            muxer = null;
        }
    }

    public synchronized void addTrack(MediaFormat mediaFormat, boolean isVideo) {
        TrroLog.logInfo("MediaMuxerUtil", "addTrack");
        if (null == muxer) {
            return;
        }

        // Any later format is ignored once a track exists, since MediaMuxer accepts no tracks
        // after start().
        if (videoTrack != -1) {
            return;
        }

        int track = muxer.addTrack(mediaFormat);
        Log.i("MediaMuxerUtil", String.format("addTrack %s result %d", isVideo ? "video" : "audio",  track));
        // A non-video format is added to the muxer but neither recorded nor started, so videoTrack
        // stays -1 and writes are still refused.
        if (isVideo) {
            videoTrack = track;
            Log.i("MediaMuxerUtil", "video added,and muxer is started");
            // 标记可以开始混合
            muxer.start();
        }
    }

    public final void writeSample(ByteBuffer data, MediaCodec.BufferInfo info, boolean isVideo) {
        if (null == muxer) {
            TrroLog.logError("MediaMuxerUtil", "mMuxer is null");
            return;
        }

        if (videoTrack != -1) {
            if (info.size > 0) {
                // Position and limit are set from info so that writeSampleData reads exactly
                // offset to offset+size; zero-size samples are skipped.
                data.position(info.offset);
                data.limit(info.offset + info.size);
                muxer.writeSampleData(videoTrack, data, info);
            }
        } else {
            TrroLog.logError("MediaMuxerUtil", "mVideoTrackIndex is -1");
            return;
        }

        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            TrroLog.logInfo("MediaMuxerUtil", "BUFFER_FLAG_END_OF_STREAM received");
        }
    }
    /**
     * Muxer exceptions are printed and swallowed, and the lock keeps writes from overlapping
     * stopMuxer or addTrack.
     */
    public synchronized void writeSampleSafely(final ByteBuffer data, final MediaCodec.BufferInfo info, boolean isVideo) {
        try {
            writeSample(data, info, isVideo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
