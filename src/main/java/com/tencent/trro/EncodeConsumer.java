/*
 * Consumes encoded H.264 or H.265 frames from an unbounded queue on its own thread and writes them
 * into an MP4 through a weakly held MediaMuxerUtil. Frames are skipped until the first key frame
 * arrives. That key frame fixes the MIME type and size, its SPS and PPS NAL units become csd-0 and
 * csd-1 of a MediaFormat, and the format is added as the video track, which starts the muxer.
 * Every later frame has its SEI NAL units removed in place and is written with a timestamp
 * measured from that key frame. The producer calls setMuxer, start and enqueue, and requestStop
 * ends the loop.
 */
package com.tencent.trro;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.tencent.trro.api.TrroOptions;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 通过LinkedBlockingQueue缓存视频数据，并按顺序写入到MediaMuxer
 */
public class EncodeConsumer extends Thread{

    /** 标志位 **/
    public boolean running = true;
    /**
     * Checked only between frames, so a thread blocked in take() keeps waiting until another frame
     * is enqueued or the thread is interrupted.
     */
    public volatile boolean stopRequested = false;

    /** 是否已经获取到I帧和元数据 **/
    public boolean formatReady = false;

    /** 视频视频帧的起始时间戳 **/
    public long startTimeMs = 0;

    /** 视频帧缓存队列 **/
    public LinkedBlockingQueue<EncodedFrame> queue;

    public String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
    public MediaFormat videoFormat;

    public WeakReference<MediaMuxerUtil> muxerRef;

    /** 写入MediaMuxer时使用的缓冲区信息 **/
    public MediaCodec.BufferInfo bufferInfo;

    public EncodeConsumer() {
        queue = new LinkedBlockingQueue<>();
        bufferInfo = new MediaCodec.BufferInfo();
    }

    public void requestStop() {
        stopRequested = true;
    }

    /**
     * 写入视频帧到缓存队列
     * @param frame 视频帧
     */
    public void enqueue(EncodedFrame frame) {
        // The queue is built without a capacity, so offer neither rejects a frame nor blocks the
        // producer.
        queue.offer(frame);
    }
    public synchronized void setMuxer(MediaMuxerUtil muxerUtil) {
        // Must be called before the first key frame is consumed: run dereferences muxerRef
        // directly, and the null check on get() covers only a muxer that has been collected.
        muxerRef = new WeakReference<>(muxerUtil);
    }
    /**
     * 从缓存队列中获取视频帧
     * @return 视频帧
     * @throws InterruptedException 中断异常
     */
    public final EncodedFrame dequeue() throws InterruptedException {
        return queue.take();
    }
    @Override
    public void run() {
        while (!stopRequested) {
            try {
                final EncodedFrame frame = dequeue();

                long curTimeMs = System.currentTimeMillis();

                // Only the first key frame builds the format; later key frames reuse it, even if
                // their codec or size differs.
                if (frame.keyFrame && !formatReady) {
                    if (frame.codec == TrroOptions.CODEC_H264) {
                        mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
                    } else {
                        mimeType = MediaFormat.MIMETYPE_VIDEO_HEVC;
                    }
                    TrroLog.logInfo("EncodeConsumer", "createVideoFormat: codec:"  + mimeType + " width:" + frame.width + " height:" + frame.height);

                    videoFormat = MediaFormat.createVideoFormat(mimeType, frame.width, frame.height);
                    videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                    formatReady = true;
                    // The dequeue wall-clock time drives timestamps, not frame.timestampUs; a
                    // frame dequeued 40 ms after this key frame gets presentationTimeUs 40000.
                    startTimeMs = curTimeMs;

                    ///// get CsdData start  /////
                    // 解析出SPS和PPS数据，并设置给videoFormat对象，这个数据在MediaMuxer的addTrack中使用
                    int index = 0;
                    int pos = 0;
                    while (pos < frame.length ) {
                        int startPos = findNextStart(frame.data, index, frame.length);
                        // 跳过起始码（00 00 00 01 或 00 00 01），定位到NALU头
                        int headerPos = startPos + (frame.data[startPos + 2] == 0 ? 4 : 3);
                        // The next start code marks where this NAL unit ends; for the last unit it
                        // is frame.length, and assigning that to pos ends the loop.
                        index = findNextStart(frame.data, headerPos, frame.length);

                        if(mimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC) ){
                            // H.264 keeps the type in the low five bits of the header: 0x67 & 0x1F
                            // = 7 (SPS) and 0x68 gives 8 (PPS). The stored slice includes its
                            // start code.
                            int naluType = (frame.data[headerPos] & 0x1F);
                            if(naluType == 7){
                                TrroLog.logInfo("EncodeConsumer", "GET H264 SPS FRAME");
                                videoFormat.setByteBuffer("csd-0",  ByteBuffer.wrap(frame.data, startPos, index - startPos));
                            }else if(naluType == 8){
                                TrroLog.logInfo("EncodeConsumer", "GET H264 PPS FRAME");
                                videoFormat.setByteBuffer("csd-1",  ByteBuffer.wrap(frame.data, startPos, index - startPos));
                            }
                        }else if(mimeType.equals(MediaFormat.MIMETYPE_VIDEO_HEVC )){
                            // H.265 keeps the type in bits 1 to 6: header 0x42 gives (0x42 & 0x7E)
                            // >> 1 = 33 (SPS), and 0x44 gives 34 (PPS).
                            int naluType = ((frame.data[headerPos] & 0x7e) >> 1);
                            if(naluType == 33){
                                TrroLog.logInfo("EncodeConsumer", "GET H265 SPS FRAME");
                                // csd-0 从数据开头截取到SPS结束，包含前面的NALU
                                videoFormat.setByteBuffer("csd-0",  ByteBuffer.wrap(frame.data, 0, index));
                            }else if(naluType == 34){
                                TrroLog.logInfo("EncodeConsumer", "GET H265 PPS FRAME");
                                videoFormat.setByteBuffer("csd-1",  ByteBuffer.wrap(frame.data, startPos, index - startPos));
                            }
                        }
                        pos = index;
                    }

                    // 添加视频轨道
                    MediaMuxerUtil muxerUtil = muxerRef.get();
                    if (muxerUtil != null) {
                        // addTrack ignores a second video track and starts the muxer on the first,
                        // so the writes below reach the file only after this call.
                        muxerUtil.addTrack(videoFormat, true);
                    }
                }

                if (!formatReady) {
                    TrroLog.logWarning("EncodeConsumer", "Wait for keyframe");
                } else {

                    // 以收到首个关键帧的时间为起点计算时间戳
                    bufferInfo.presentationTimeUs = (curTimeMs - startTimeMs) * 1000;

                    int dstIndex = 0;
                    // Wraps the frame's own array, so the kept bytes are compacted in place;
                    // dstIndex never passes startPos, so no byte is overwritten before it has been
                    // read.
                    ByteBuffer outputBuffer = ByteBuffer.wrap(frame.data);

                    int index = 0;
                    int pos = 0;
                    while (running && pos < frame.length) {
                        int startPos = findNextStart(frame.data, index, frame.length);
                        int headerPos = startPos + (frame.data[startPos + 2] == 0 ? 4 : 3);
                        index = findNextStart(frame.data, headerPos, frame.length);

                        int naluType = -1;
                        if(mimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC) ){
                            naluType = (frame.data[headerPos] & 0x1F);
                        }else if(mimeType.equals(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
                            naluType = ((frame.data[headerPos] & 0x7e) >> 1);
                        }

                        // naluType == 6是H264的SEI，naluType == 39是H265的SEI，均过滤掉
                        if(naluType != 6 && naluType != 39){
                            for(int  i = startPos; i < index ; i++) {
                                outputBuffer.put(dstIndex, frame.data[i]);
                                dstIndex++;
                            }
                        }
                        pos = index;
                    }

                    bufferInfo.offset = 0;
                    // If every NAL unit was filtered, dstIndex is 0 and nothing has moved, so the
                    // full original length is written.
                    bufferInfo.size = dstIndex != 0 ? dstIndex : frame.length;
                    bufferInfo.flags = (frame.keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME:MediaCodec.BUFFER_FLAG_PARTIAL_FRAME);

                    MediaMuxerUtil muxerUtil = muxerRef.get();
                    if (muxerUtil != null) {
                        // writeSampleSafely positions the buffer from offset and size and swallows
                        // muxer errors, so a failed write does not end this loop.
                        muxerUtil.writeSampleSafely(outputBuffer, bufferInfo, true);
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt during take() ends the consumer thread.
                break;
            } catch (Exception e) {
                // A frame that fails to parse is dropped; the next one is written.
                e.printStackTrace();
            }
        }
    }

    //核心是创建一个内部静态Builder内部类，然后在这个类中定义一些可以直接设置属性的方法，然后再需要通过一个build()方法，将这个值传递给外部类本身
    /**
     * 用于描述编码后的视频帧,使用建造者模式
     */
    public static class EncodedFrame {
        // 其他数据
        public byte[] data;
        public int length;
        /** 时间戳 **/
        public long timestampUs;
        public int codec;
        /** 视频宽度 **/
        public int width = 720;
        /** 视频高度 **/
        public int height = 1080;
        /** 是否是关键帧 **/
        public boolean keyFrame;
        /**
         * 使用Builder模式构建EncodedFrame
         */
        public static class EncodedFrameBuilder {
            public EncodedFrame frame;
            /**
             * Each builder wraps one frame; build() returns that same object, so setters called
             * afterwards still change the returned frame.
             */
            public EncodedFrameBuilder() {
                this.frame = new EncodedFrame();
            }
            public EncodedFrameBuilder setWidth(int width) {
                if (width > 0) frame.width = width;
                return this;
            }

            public EncodedFrameBuilder setHeight(int height) {
                if (height > 0) frame.height = height;
                return this;
            }
            public EncodedFrameBuilder setKeyFrame(boolean keyFrame) {
                frame.keyFrame = keyFrame;
                return this;
            }
            public EncodedFrameBuilder setLength(int length) {
                frame.length = length;
                return this;
            }

            public EncodedFrameBuilder setCodec(int codec) {
                frame.codec = codec;
                return this;
            }

            public EncodedFrameBuilder setData(byte[] data) {
                frame.data = data;
                return this;
            }

            public EncodedFrameBuilder setTimestamp(long timestampUs) {
                frame.timestampUs = timestampUs;
                return this;
            }

            public EncodedFrame build() {
                return frame;
            }
        }
    }
    /**
     * 判断给定位置是否为 NALU（Network Abstraction Layer Unit）起始码。
     * @param data - 输入数据。
     * @param firstIndex - 要检查的数据起始位置。
     * @return 4字节起始码（00 00 00 01）返回1，3字节起始码（00 00 01）返回2，未找到起始码返回 0。
     */
    public final int startCodeLength(final byte[] data, int firstIndex) {
        if (data[firstIndex] == 0) {
            if (data[firstIndex + 1] == 0) {
                if (data[firstIndex + 2] == 0 && data[firstIndex + 3] == 1) { // 0 0 0 1
                    return 1;
                } else if (data[firstIndex + 2] == 1) { // 0 0 1
                    return 2;
                }
            }
        }
        return 0;
    }
    /**
     * 寻找下一个 NALU 起始码的位置，返回其在输入数据中的索引。
     * @param val - 输入数据。
     * @param firstIndex - 要检查的数据起始位置。
     * @param chunkEnd - 要搜索的数据长度。
     * @return 返回起始码在输入数据中的索引，如果未找到起始码，则返回 chunkEnd。
     */
    public final int findNextStart(final byte[] val, int firstIndex, final int chunkEnd) {
        int k = firstIndex;
        // Only whether a start code is present matters, not its length. With chunkEnd 10 the last
        // position tested is 6, whose four bytes end at index 9; beyond that chunkEnd is returned,
        // which callers treat as the end of the final NAL unit.
        while (startCodeLength(val, k) == 0) {
            k++;
            if (k > chunkEnd - 4) {
                return chunkEnd;
            }
        }
        return k;
    }
}
