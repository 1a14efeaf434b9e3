package com.tencent.trro.control;

import android.content.Context;
import android.view.Surface;

/**
 * 
 * JNI接口类
 *
 */
public class ControlNative {
	static {
		// Loads libcontrol.so when the class is first used. If the library is missing, class
		// initialization fails and none of these methods can run. Each native method binds to a
		// symbol built from package, class and method name, so renaming or moving any of them
		// breaks linking. The documented order is nativeInitJson, then nativeSetListener, and
		// nativeDestroy once the SDK is no longer used.
		System.loadLibrary("control");
	}

	/**
	 *  启用日志组件  true/false
	 */
	public static native void nativeEnableLogPrint(boolean enable);

	/**
	 * RTC 能力测试
	 * @param compatibility     窗口兼容模式
	 * @param fullOutput        视频全输出模式
	 */
	public static native void nativeExperimentApi(boolean compatibility, boolean fullOutput, boolean enableScale);

	/**
	 *  切换解码方式
	 */
	public static native void nativeSwitchDecoder(boolean enable);


	/**
	 *  设置优先使用的编解码器
	 * @param codec             编码器
	 */
	public static native void nativeSetPreferredCodecName(String codec);


	/**
	 * 第一步 ：SDK使用前初始化
	 * @param config            配置
	 * @param licence           授权
	 * @param cert              证书
	 */
	public static native int nativeInitJson(String config, String licence, String cert);

	/**
	 * 第二步 ：设置事件监听
	 * @param context   安卓上下文
	 * @param listener  监听器
	 */
	public static native void nativeSetListener(Context context, TrroEventListener listener);

	/**
	 * 第三步 ：释放SDK，即不再使用SDK时请调用
	 */
	public static native void nativeDestroy();

	/**
	 * 连接远端设备ID, 支持设置多路连接
	 * @param peerId            远端设备ID
	 * @param pairs             设置参数
	 * @param streamIds         流ID
	 */ 
	public static native int nativeConnect(String peerId, String pairs, int streamType, int[] streamIds, int[] retValues);

	/**
	 * 断开streamId对应的远程链接
	 * @param streamIds  流ID
	 */
	public static native int nativeDisconnect(int[] streamIds, int len);

	/**
	 *  断开与远程设备的连接
	 */
	public static native int nativeDisconnectAll();

	/**
	 * 请求权限, 回调 onOperationPermissionState
	 * @param peerId            设备ID
	 * @param reqType           权限类型
	 */
	public static native int nativeRequestPermission(String peerId, int reqType);

	/**
	 *  传给Remote的音频数据，
	 *  需要将“audio_external”设置为1 才能使用
	 * @param peerId            设备ID
	 * @param bits              数据
	 * @param length            数据长度
	 * @param timestamp         数据时间戳
	 */
	public static native int nativeSendExternalAudioData(String peerId, byte[] bits, int length, int timestamp);

	/**
	 *   向远端发送自定义数据
	 * @param peerId                 设备ID
	 * @param bits                   数据
	 * @param length                 数据长度
	 */
	public static native int nativeSendControlData(String peerId, byte[] bits, int length, int rtnCode);

	/**
	 * 诊断请求
	 * @param peerId 设备ID
	 */
	public static native int nativeDiagRequest(String peerId);

	/**
	 * 设置设备编码配置
	 * @param peerId                 设备ID
	 * @param streamId               远端流ID
	 * @param config                 配置信息
	 */
	public static native int nativeFieldDeviceEncodeConfig(String peerId, int streamId, String config);

	/***
	 * 下发会话控制令牌
	 * @param peerId                设备ID
	 * @param token                 授权令牌
	 */
	public static native int nativeSetSessionPermissionToken(String peerId, String token);

	/***
	 * 下发音频是否静音
	 */
	public static native int nativeAudioMute(String peerId, boolean mute);


	/**
	 * 设置流对应的渲染窗口
	 */
	public static native int nativeSetWindows(int streamId, Surface window, boolean multiMode);

	/**
	 * 重置流对应的渲染窗口
	 */
	public static native int nativeResetWindows(int streamId, Surface window, boolean multiMode);

	/**
	 *  查询远端网关列表
	 */
	public static native String nativeGetGwList();
	/**
	 * Returns a String, as nativeGetGwList does.
	 */
	public static native String nativeGetGwInfo(String hashCode);

}
