/*
 * Captures 16 kHz mono 16-bit PCM from the microphone on a dedicated thread and hands each chunk
 * to a weakly held AudioFrameCallback. startCapture builds the AudioRecord lazily and starts it,
 * and only then launches AudioRecordThread, which reads through the outer audioRecord field.
 * stopCapture flags the thread, waits for it and then releases the recorder, so the thread and the
 * recorder are shared state whose order matters. setAudioRoute is independent of capture and only
 * adjusts the system AudioManager.
 */
package com.tencent.trro;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import com.tencent.trro.api.TrroCloudDef;

import java.lang.ref.WeakReference;

public class AudioEngine {
    public WeakReference<AudioFrameCallback> listenerRef;
    public AudioRecordThread recordThread;
    // 音频采集相关常量
    public final int audioSource;
    public final int audioFormat;
    public int channelConfig;
    public int sampleRate;

    public AudioRecord audioRecord;
    /**
     * Source and format are fixed here; channelConfig and sampleRate stay mutable, but they take
     * effect only when startCapture builds a new AudioRecord, because an existing recorder is
     * reused.
     */
    public AudioEngine(AudioFrameCallback listener){
        this.listenerRef = new WeakReference<>(listener);

        // 初始化基础参数
        this.audioSource = MediaRecorder.AudioSource.MIC;
        this.audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        this.channelConfig = AudioFormat.CHANNEL_IN_MONO;
        this.sampleRate = 16000;

    }



    public void setAudioRoute(Context context, TrroCloudDef.TXAudioRoute audioRoute) {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // Any route other than TXAudioRouteSpeakerphone switches the speakerphone off.
        audioManager.setSpeakerphoneOn(audioRoute == TrroCloudDef.TXAudioRoute.TXAudioRouteSpeakerphone);
    }
    public boolean startCapture() {
        TrroLog.logInfo("AudioEngine", "startLocalAudio");
        // A second call while capturing returns success without starting a second reader thread.
        if (recordThread != null && recordThread.isRunning()) {
            return true;
        }
        // 录音器不存在时创建
        if (this.audioRecord == null) {
            // 计算最小缓冲区大小
            int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
            this.audioRecord = new AudioRecord(
                    audioSource,
                    sampleRate,
                    channelConfig,
                    audioFormat,
                    minBufferSize
            );
        }
        // A recorder that fails to start is released, so the next start builds a new one.
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            releaseRecord();
            return false;
        }

        // startRecording can return without throwing yet leave the recorder stopped, so the state
        // is checked before any thread reads from it.
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            releaseRecord();
            return false;
        }
        // 启动线程
        recordThread = new AudioRecordThread();
        recordThread.start(); // 关键线程启动位置

        return true;
    }

    public void stopCapture() {
        TrroLog.logInfo("AudioEngine", "stopLocalAudio");
        if (recordThread != null) {
            recordThread.requestStop();
            // The join comes before releaseRecord so that the thread's last read and its final
            // audioRecord.stop() run on a recorder that is still alive; a timeout is only logged,
            // and release goes ahead.
            if (!ThreadUtils.joinWithTimeout(recordThread, 2000L)) {
                TrroLog.logError("AudioEngine", "Join of AudioRecordJavaThread timed out");
            }
        }
        recordThread = null;
        releaseRecord();
    }

    public final void releaseRecord() {
        if (this.audioRecord != null) {
            this.audioRecord.release();
            this.audioRecord = null;
        }
    }

    /**
     * 内部音频采集线程
     */
    public class AudioRecordThread extends Thread {
        public volatile boolean running;

        public AudioRecordThread() {
            running = true;
        }

        /**
         * 检测录音线程是否运行
         * @return 运行状态
         */
        public boolean isRunning() {
            return this.running;
        }

        /**
         * 停止录音线程
         */
        public void requestStop() {
            running = false;
        }

        /**
         * 录音线程核心逻辑
         * 1. 设置高优先级
         * 2. 循环读取音频数据
         * 3. 封装音频帧并回调
         */
        @Override
        public void run() {
            super.run();

            // 设置线程优先级（关键：提升实时性）
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

            // 创建音频帧对象（复用对象以减少GC）
            TrroCloudDef.TRROAudioFrame audioFrame = new TrroCloudDef.TRROAudioFrame();
            while (this.running) {
                // 分配音频数据缓冲区
                byte[] buffer = new byte[320];
                // 同步读取音频数据（阻塞模式）//关键线程读取位置
                int bufferReadResult = audioRecord.read(buffer, 0, buffer.length);
                // A negative result is an AudioRecord error code and is skipped; reading continues
                // until requestStop clears running. At 16-bit mono 16 kHz the 320-byte buffer
                // holds 160 samples, about 10 ms of audio.
                if (bufferReadResult >= 0) {
                    // 封装音频帧
                    audioFrame.sampleRate = sampleRate;
                    audioFrame.channel = channelConfig == AudioFormat.CHANNEL_IN_MONO ? 1 : 2;
                    audioFrame.timestamp = System.currentTimeMillis();
                    audioFrame.data = buffer;

                    // 通过弱引用回调监听器
                    AudioFrameCallback listener = listenerRef.get();
                    if (listener != null) {
                        // The same audioFrame instance is passed on every call, so a listener that
                        // keeps it will see its fields replaced by the next read, while each data
                        // array stays distinct.
                        listener.onAudioFrame(audioFrame);
                    }
                }
            }

            // 安全停止录音设备
            try {
                // The null check covers a recorder that stopCapture has already released after a
                // join timeout; an IllegalStateException from stop() is ignored.
                if (audioRecord != null) {
                    audioRecord.stop();
                }
            } catch (IllegalStateException e) {
            }
        }
    }
}
