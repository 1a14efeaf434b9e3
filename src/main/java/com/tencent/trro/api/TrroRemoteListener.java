/*
 * Callbacks through which the SDK reports remote-control events to the app: connection and
 * signaling state, decoded or encoded video frames, mixed audio, media statistics, permission
 * replies, custom data and errors. An app registers it through TrroRemote.setListener, and
 * TrroEventListener extends it with one more method for ControlNative.nativeSetListener. Most
 * callbacks identify the source by peerId (the remote device) and streamId (the stream).
 */
package com.tencent.trro.api;

public interface TrroRemoteListener {

    /**
     *  远控媒体状态信息
     * @param streamId 收到哪一路连接的状态响应
     */
    void onMediaState(int streamId, int width, int height, int fps, long bitrate, int rtt, long frames, long rxBytes, int reason);
    void onAudioMediaStateInfo(int streamId, TrroMediaState state);

    void onState(String peerId,
                 int type,
                 int state,
                 int reason);

    /**
     * Delivers decoded frame data with its format code, size and timestamp.
     */
    void onRemoteFrameData(String peerId, int streamId,
                           int format,
                           byte[] data,
                           int width,int height,
                           long timeStamp);

    /**
     * Delivers still-encoded frames, flagging whether each one is a keyframe.
     */
    void onRemoteEncodedFrame(String peerId, int streamId, int type,
                              byte[] data, int length, int frameType,
                              boolean keyframe, int width, int height, long timeStamp);

    /**
     * Delivers audio already mixed into one buffer, with no peerId or streamId.
     */
    void onRemoteMixAudioFrame(byte[] data,
                               int dataSize,
                               int sampleRate,   //采样率
                               int channelNum);  //声道数量


    void onFieldSideMediaState(String peerId, int streamId,
                               int realWidth, int realHeight,
                               int realFps, int halMode, int realBps);

    void onOperationPermissionState(String peerId,
                                    int reqType,
                                    String payload);      //发送端返回的原始信息

    void onDiagReport(String peerId, int streamId, String fileName);

    /**
     * 收到远端发送的自定义数据
     * @param peerId 远程设备id
     * @param data 数据
     * @param dataSize 数据长度
     */
    void onReportData(String peerId, byte[] data, int dataSize);

    /**
     *  信令连接状态
     */
    void onSignalState(int state);

    /**
     *  远程视频时间统计
     */
    void onVideoTimeReport(String peerId, int streamId, long durationMS);

    /**
     *  远端发送数据统计
     */
    void onAllLatencyCallback(String peerId, int type, long cost, long costEncode, long costSend, int currSize);

    /**
     *  错误回调
     */
    void onError(int reason, String message);
}
