package com.tencent.trro.api;

import android.content.Context;

import com.tencent.trro.TrroRemoteImpl;

import java.util.List;

/**
 *  云信远控服务
 */

public abstract class TrroRemote {

    /**
     *  获取TrroRemote实例
     * @return TrroRemote实例
     */
    public static TrroRemote getInstance() {
        // Delegates to TrroRemoteImpl, which decides which instance is returned.
        return TrroRemoteImpl.getInstance();
    }


    /**
     *  获取SDK版本号
     * @return SDK版本号
     */
    public static String getSDKVersion() {
        // This is a literal, not read from the native library, so it changes only when this string
        // is edited.
        return "2.4.7.117";
    }

    /**
     *  初始化
     * @param context 安卓上下文
     * @param options 配置项
     * @return  错误码
     */
    abstract public int initWithOptions(Context context, TrroOptions options);

    /**
     *  初始化
     * @param context 安卓上下文
     * @param options 配置项json格式
     * @return  错误码
     */
    abstract public int initWithJson(Context context, String options);

    /**
     * Takes a codec name string, unlike the integer codec ids in TrroOptions.StreamsConfig.
     */
    abstract public void setPreferredCodecName(String codecName);

    /**
     *  设置事件回调监听器
     * @param listener 监听器
     */
    abstract public void setListener(TrroRemoteListener listener);

    /**
     *  连接其他设备
     * @param deviceId 连接的设备id
     * @param params 连接请求参数
     */
    abstract public void connect(String deviceId, TrroConnectParam params);

    /**
     *  连接其他设备
     * @param deviceId 连接设备的id
     * @param params 连接请求参数
     */
    abstract public void connect(String deviceId, List<TrroConnectParam> params);

    /**
     *  设置传给Remote的音频数据，需要将“audio_external”设置为1 才能使用
     * @param peerId 指定哪个设备
     * @param data 音频数据
     * @param bytes 长度
     * @param timestamp 时间戳
     */
    abstract public int externalAudioData(String peerId, byte[] data, int bytes, int timestamp);

    /**
     *  断开与服务器的连接
     * @param streamId 即将断开的流id
     * @return 错误码
     */
    abstract public int disconnect(int streamId);

    /**
     *  断开所有连接成功的链接
     * @return 错误码
     */
    abstract public int disconnectAll();

    /**
     *  向远端设备发送自定义数据
     * @param deviceId 设备的id
     * @param bits 数据
     * @param length 数据长度
     * @return 错误码
     */
    abstract public int sendControlData(String deviceId, byte[] bits, int length);

    /**
     *  获取当前时间窗口时刻的屏幕画面生成一个快照文件
     * @param streamId 流id
     * @param path 截图文件生成保存的本地路径
     */
    abstract public String createSnapShot(int streamId, String path);

    /**
     *  启用录像功能
     * @param streamId 流id
     * @param path 视频文件生成保存的本地路径
     */
    abstract public void startRecord(int streamId, String path);

    /**
     *  停止录像
     * @param streamId 即将停止录像的流id
     * @return 录像文件生成保存的本地路径
     */
    abstract public String stopRecord(int streamId);

    /**
     *  向服务器请求获得设备权限
     * @param permission 0表示观察者，1表示控制者
     * @param deviceId 其他设备的id
     */
    abstract public int requestPermission(String deviceId, int permission);

    /**
     *  设备编码配置下发
     * @param deviceId  设备id
     * @param config    配置参数
     */
    abstract public int fieldDeviceEncodeConfig(String deviceId, int streamId, String config);

    /**
     *  设置会话控制令牌
     */
    abstract public int setSessionPermissionToken(String peerId, String token);

    /**
     * mute 本地麦克风
     */
    abstract public void localAudioMute(boolean mute);

    /**
     * mute 播放音频
     */
    abstract public int audioMute(String peerId, boolean mute);


    /**
     * 切换解码方式
     */
    abstract public void switchDecoder(boolean enable);

    /**
     * 发起诊断请求
     */
    abstract public int diagRequest(String cmd);

    /**
     *  获取网关信息
     */
    abstract public GateWayList getGwList();
    /**
     * Per-device counterpart of getGwList, returning a single GwInfo for the given device id.
     */
    abstract public GwInfo getGwInfo(String deviceId);
    abstract public void callExperimentApi(ExperimentOptions options);

    /**
     *  断开所有连接并释放SDK
     */
    abstract public void destroy();
}
