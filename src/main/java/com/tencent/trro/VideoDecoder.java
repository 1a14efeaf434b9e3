/*
 * Wraps an Android MediaCodec that decodes H.264, H.265 or AV1 straight onto a Surface and tracks
 * display delay. The constructor creates and configures the codec, and start launches it together
 * with an output thread. pushData feeds each compressed frame by acquiring an input buffer,
 * copying the bytes in and queueing it stamped with the current uptime. The output thread releases
 * each decoded buffer to the Surface and records how long ago that stamp was in a 30-slot ring
 * averaged by getAverageDelay. The shared stopped flag gates both the input wait and the output
 * loop, and release stops and frees the codec.
 */
package com.tencent.trro;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.tencent.trro.api.TrroOptions;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoDecoder {
    public MediaCodec codec;
    public MediaFormat format;
    public Thread decodeThread;
    public ByteBuffer inputBuffer;
    /**
     * Ring of the last 30 render delays in milliseconds, written by the output thread at
     * frameIndex.
     */
    public final long[] frameDelays = new long[30];
    /**
     * Starts true, so input waits return at once until start has run; start clears it and release
     * sets it again.
     */
    public final AtomicBoolean stopped = new AtomicBoolean(true);
    public long dequeueStartTime = 0;
    /**
     * -1 means no input buffer is held; acquireInputBuffer and queueInputBuffer keep it in step
     * with inputBuffer.
     */
    public int inputBufferIndex = -1;
    public int frameIndex = 0;
    public int width,height;

    public VideoDecoder(Surface surface, int renderCodecId , String codecName) {
        try {
            String mime;
            if (renderCodecId == TrroOptions.CODEC_H264) {
                mime = MediaFormat.MIMETYPE_VIDEO_AVC;
            } else if (renderCodecId == TrroOptions.CODEC_H265) {
                mime = MediaFormat.MIMETYPE_VIDEO_HEVC;
            } else {
                mime = MediaFormat.MIMETYPE_VIDEO_AV1;
            }
            TrroLog.logInfo("VideoDecoder","mimeType:"+mime);
            if(!TextUtils.isEmpty(codecName)) {
                TrroLog.logInfo("VideoDecoder","createByCodecName:"+codecName);
                codec = MediaCodec.createByCodecName(codecName);
            } else {
                codec = MediaCodec.createDecoderByType(mime);
            }

            Log.d("VideoDecoder", "choose the decoder " + codec.getName());

            // The actual decoded size is picked up later from INFO_OUTPUT_FORMAT_CHANGED into
            // width and height.
            format = MediaFormat.createVideoFormat(mime, 1280, 720);
            // For codecs whose name contains these substrings, a vendor key enabling picture-order
            // output is set.
            if (codec.getName().contains("qti") || codec.getName().contains("qcom")) {
                format.setInteger("vendor.qti-ext-dec-picture-order.enable", 1);
            }
            if (!isHuaweiDevice()) {
                format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
            }
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            codec.configure(format, surface, null, 0);
        } catch (Exception e) {
            Log.e("VideoDecoder", "create the decoder error " + e.getMessage());
        }
    }

    public long getAverageDelay(int frameCount) {
        // Counts outside 1..30 fall back to 30.
        if (frameCount > 30 || frameCount < 1) {
            frameCount = 30;
        }

        long sum = 0;
        for (int i = 0; i < frameCount; i++) {
            // Walks backwards from the slot written last, and adding 30 keeps the index
            // non-negative: frameIndex 2 with i = 2 reads slot (2-1-2+30)%30 = 29. Slots never
            // written hold 0, so early averages read low.
            sum += frameDelays[(frameIndex - 1 - i + 30) % 30];
        }
        return sum / frameCount;
    }

    public void pushData(byte[] data, boolean isIFrame, long pts) {
        if (acquireInputBuffer()) {
            inputBuffer.put(data, 0, data.length);
            // The stamp is the current uptime in microseconds rather than pts, so the output
            // thread can subtract it from uptime to get the queue-to-render delay.
            queueInputBuffer(SystemClock.uptimeMillis() * 1000);
        } else {
            Log.d("VideoDecoder", "push data fail: " + pts);
        }
    }

    public final boolean acquireInputBuffer() {
        // A buffer acquired earlier but not yet queued is reused.
        if (inputBuffer != null) {
            return true;
        }

        dequeueStartTime = SystemClock.uptimeMillis();
        try {
            // Polls in 10 ms steps until the codec hands out a buffer or stopped is set; while
            // stopped, the loop does not run and the call returns false.
            while (inputBufferIndex < 0 && !stopped.get()) {
                inputBufferIndex = codec.dequeueInputBuffer(10000);
            }
            if (inputBufferIndex >= 0) {
                inputBuffer = codec.getInputBuffer(inputBufferIndex);
                if (inputBuffer == null) {
                    inputBufferIndex = -1;
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }
        int delayMs = (int) (SystemClock.uptimeMillis() - dequeueStartTime);
        if (delayMs >= 20) {
            Log.d("VideoDecoder", "Dequeue input buffer ran long: " + delayMs + " ms");
        }
        return (inputBuffer != null);
    }

    /*
     * Queues the input buffer to the codec.
     */
    public final boolean queueInputBuffer(long ptsUsecs) {
        try {
            // Queues the bytes written so far, up to position; resetting both fields makes the
            // next acquire dequeue a fresh buffer.
            codec.queueInputBuffer(inputBufferIndex, 0, inputBuffer.position(), ptsUsecs, 0);
            inputBufferIndex = -1;
            inputBuffer = null;
            return true;
        } catch (IllegalStateException e) {
            // On failure the buffer is dropped as well, so that frame is lost.
            inputBuffer.clear();
            inputBufferIndex = -1;
            inputBuffer = null;
            return false;
        }
    }

    public final boolean isHuaweiDevice() {
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        String brand = Build.BRAND.toLowerCase();

        // Check if it's a Huawei device
        return manufacturer.contains("huawei") ||
                manufacturer.contains("honor") ||
                brand.contains("huawei") ||
                brand.contains("honor");
    }

    public boolean isStopped() {
        return stopped.get();
    }

    public void release() {
        if (codec != null) {
            // The codec is stopped only when stopped was still false, and setting the flag ends
            // both the output loop and any input wait.
            if (!stopped.getAndSet(true)) {
                stop();
            }
            try {
                codec.release();
            } catch (IllegalStateException e) {
                Log.e("VideoDecoder", "release MediaCodec failed: " + e.getMessage());
            }
            // Nulling codec also ends the output loop, which checks it on each pass.
            codec = null;
        }
    }

    public void start() {
        if (codec == null) {
            throw new IllegalStateException("startDecoder failed: MediaCodec is null or already stopped");
        }

        try {
            // format stays null when codec creation failed in the constructor.
            if (format == null) {
                throw new IllegalStateException("MediaCodec is not configured");
            }

            codec.start();
            // stopped is cleared only after codec.start succeeds, so a failed start leaves input
            // waits disabled.
            stopped.set(false);
            startOutputThread();
        } catch (IllegalStateException e) {
            Log.e("VideoDecoder", "startDecoder failed: " + e.getMessage());
            throw e;
        }
    }

    public final void startOutputThread() {
        decodeThread = new Thread() {
            @Override
            public void run() {
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                while (!stopped.get() && codec != null) {
                    try {
                        // A 50 ms timeout makes the loop recheck stopped and codec regularly.
                        int outputIndex = codec.dequeueOutputBuffer(info, 50000);
                        if (outputIndex >= 0) {
                            long presentationTimeUs = info.presentationTimeUs;
                            codec.releaseOutputBuffer(outputIndex, true);

                            // Render time minus the uptime stamped when queued: a frame queued at
                            // 5000 ms and rendered at 5033 ms records 33.
                            long delay = SystemClock.uptimeMillis() - (presentationTimeUs / 1000);
                            // The index wraps before the write, so it lies in 1..30 afterwards,
                            // which the modulo in getAverageDelay accounts for.
                            frameIndex = frameIndex % 30;
                            frameDelays[frameIndex] = delay;
                            frameIndex++;
                        } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            Log.d("VideoDecoder", "------> onOutputFormatChanged");
                            try {
                                // If the output format lacks these keys, the exception is
                                // swallowed and the previous size is kept.
                                width = codec.getOutputFormat().getInteger(MediaFormat.KEY_WIDTH);
                                height = codec.getOutputFormat().getInteger(MediaFormat.KEY_HEIGHT);
                            } catch (Exception e) {

                            }
                        }
                    } catch (Exception e) {
                        // Exceptions are printed and the loop carries on until stopped is set or
                        // codec is nulled.
                        e.printStackTrace();
                    }
                }
            }
        };
        // MAX_PRIORITY - 3 is 7, above the normal priority of 5.
        decodeThread.setPriority(Thread.MAX_PRIORITY - 3);
        decodeThread.start();
    }
    
    public void stop() {
        if (codec != null) {
            // stop leaves the stopped flag untouched; release is the path that also ends the
            // loops.
            codec.stop();
        }
    }
}
