/*
 * Holds the settings passed to TrroRemote.initWithOptions, laid out for Gson: each setting field
 * carries @Expose and a snake_case @SerializedName, so a Gson built to honor only exposed fields
 * writes exactly those keys. The nested Builder creates one TrroOptions, seeds defaults in its
 * constructor, lets each setter overwrite one field, and returns that same object from build().
 * StreamsConfig describes one outgoing video stream, has its own Builder that works the same way,
 * and is attached as an array through streamConfigs. Integer switches use 1 for on and 0 for off,
 * which isAudioEnable and isAudioExternal check by comparing with 1.
 */
package com.tencent.trro.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Trro Remote 基本选项
 */

public class TrroOptions {

    public static final int CODEC_H264 = 0;
    public static final int CODEC_H265 = 1;
    public static final int CODEC_AV1 = 2;

    /**
     * Maps a codec constant to its Android MediaCodec MIME type. The default label sits just above
     * CODEC_H264 and falls through into it, so any unknown value, such as 7 or -1, returns
     * "video/avc" as H.264 does.
     */
    public static String codec2MimeType(int codec) {
        switch (codec) {
            default:
            case CODEC_H264:
                return "video/avc";
            case CODEC_H265:
                return "video/hevc";
            case CODEC_AV1:
                return "video/av01";
        }
    }

    /**
     * Values for cloudMode; the Builder starts with CLOUD_MOD_PUBLIC.
     */
    public static final String CLOUD_MOD_PUBLIC = "public";      // 公有云
    public static final String CLOUD_MOD_PRIVATE = "private";    // 私有云
    public static final String CLOUD_MOD_INTL = "public_intl";   // 国际站

    /**
     * Holds the same string as PROTOCOL_SOFTWARE_ENCODER.
     */
    public static final String OUTSIDE = "outside";  // 软编码

    /**
     * Values for StreamsConfig.protocol; StreamsConfig.Builder starts with
     * PROTOCOL_HARDWARE_ENCODER.
     */
    public static final String PROTOCOL_SOFTWARE_ENCODER = "outside";  // 软编码
    public static final String PROTOCOL_HARDWARE_ENCODER = "outenc";  // 硬编码

    /**
     * Values for StreamsConfig.camera; StreamsConfig.Builder starts with CAMERA_TYPE_FRONT.
     */
    public static final int CAMERA_TYPE_FRONT = 0;    // 前置摄像头
    public static final int CAMERA_TYPE_BACK = 1;     // 后置摄像头
    public static final int CAMERA_TYPE_EXTERNAL = 2; // 外部数据源

    /**
     * On and off values for audioEnable, audioReceive and audioExternal. Because isAudioEnable
     * tests for exactly 1, a stored value of 2 reads as disabled.
     */
    public static final int AUDIO_ENABLE = 1;
    public static final int AUDIO_DISABLE = 0;

    @Expose
    @SerializedName("projectid")
    public String projectid;
    @Expose
    @SerializedName("server_ip")
    public String serverIp;
    @Expose
    @SerializedName("server_port")
    public int serverPort;
    @Expose
    @SerializedName("cloud_mode")
    public String cloudMode;
    @Expose
    @SerializedName("device_id")
    public String deviceId;
    @Expose
    @SerializedName("device_name")
    public String deviceName;
    @Expose
    @SerializedName("password")
    public String password;
    @Expose
    @SerializedName("force_login")
    public int forceLogin;
    @Expose
    @SerializedName("sdk_mode")
    public String sdkMode;
    @Expose
    @SerializedName("device_streams")
    public int deviceStreams;
    @Expose
    @SerializedName("max_streams")
    public int maxStreams;
    /**
     * This is the only default set by a field initializer rather than in the Builder, so it also
     * applies to an instance created directly with new TrroOptions().
     */
    @Expose
    @SerializedName("use_local_conf")
    public int useLocalConf = 1;
    /**
     * Left null unless streamConfigs is called. The Builder stores the caller's array reference,
     * and getStreamsConfigs returns that same array.
     */
    @Expose
    @SerializedName("streams_config")
    public StreamsConfig[] streamsConfigs;
    @Expose
    @SerializedName("file_path")
    public String filePath;
    @Expose
    @SerializedName("audio_enable")
    public int audioEnable;
    @Expose
    @SerializedName("audio_receive")
    public int audioReceive;
    @Expose
    @SerializedName("audio_play")
    public String audioPlay;
    @Expose
    @SerializedName("audio_external")
    public int audioExternal;
    @Expose
    @SerializedName("log_enable")
    public int logEnable;
    @Expose
    @SerializedName("rtc_server_ip")
    public String rtcServerIp;
    @Expose
    @SerializedName("rtc_server_port")
    public int rtcServerPort;
    @Expose
    @SerializedName("output_path")
    public String outputPath;
    /**
     * Full path to the certificate file, which initCertificate builds from a directory and
     * CER_NAME.
     */
    @Expose
    @SerializedName("certificate")
    public String certificate;
    /**
     * Because this field is static, Gson leaves it out of the JSON.
     */
    private static final String CER_NAME = "device.pem";

    public static String getCertificateFileName() {
        return CER_NAME;
    }

    /**
     * Joins the two strings with no separator, so the directory must end with "/": "/data/files/"
     * gives "/data/files/device.pem", but "/data/files" gives "/data/filesdevice.pem".
     */
    public void initCertificate(String path) {
        certificate = path + CER_NAME;
    }

    /**
     * Stores the path exactly as given, with no separator added.
     */
    public void initOutputPath(String path) {
        outputPath = path;
    }


    public String getProjectid() {
        return projectid;
    }

    public String getCloudMode() {
        return cloudMode;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getPassword() {
        return password;
    }

    public String getSdkMode() {
        return sdkMode;
    }

    public int getMaxStreams() {
        return maxStreams;
    }

    public int getDeviceStreams() {
        return deviceStreams;
    }

    public StreamsConfig[] getStreamsConfigs() {
        return streamsConfigs;
    }

    public boolean isAudioEnable() {
        return audioEnable == 1;
    }

    public boolean isAudioExternal() {
        return audioExternal == 1;
    }

    /**
     * Unlike the audio checks, this returns the raw int instead of a boolean.
     */
    public int isLogEnable() {
        return logEnable;
    }

    /**
     * Sets the field directly, so it can change the external-audio flag after build() has
     * returned.
     */
    public void setAudioExternal(int audioExternal) {
        this.audioExternal = audioExternal;
    }

    /**
     * These values match the permission argument of TrroRemote.requestPermission: 0 for observer,
     * 1 for controller. They are static but not final, so any code can reassign them.
     */
    public static class TrroPermission {
        public static int kPermissionMaster = 1;
        public static int kPermissionGuest = 0;
    }

    /**
     *  推流配置
     */
    public static class StreamsConfig {

        @Expose
        @SerializedName("fps")
        public int fps;

        @Expose
        @SerializedName("bps")
        public int bps;

        @Expose
        @SerializedName("width")
        public int width;

        @Expose
        @SerializedName("height")
        public int height;

        @Expose
        @SerializedName("camera")
        public int camera;

        @Expose
        @SerializedName("protocol")
        public String protocol;

        @Expose
        @SerializedName("rotation")
        public int rotation;

        @Expose
        @SerializedName("codec")
        public int codec;

        public int getCodec() {
            return codec;
        }

        public int getFps() {
            return fps;
        }

        public int getBps() {
            return bps;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getCamera() {
            return camera;
        }

        public String getProtocol() {
            return protocol;
        }

        public int getRotation() {
            return rotation;
        }



        /**
         * Leaves out rotation and codec.
         */
        @Override
        public String toString() {
            return "StreamsConfig{" +
                "fps=" + fps +
                ", bps=" + bps +
                ", width=" + width +
                ", height=" + height +
                ", camera=" + camera +
                ", protocol=" + protocol +
                '}';
        }

        /**
         * Builds one StreamsConfig and returns that same instance from build(), so a setter called
         * after build() still changes the config already handed out.
         */
        public static class Builder {

            private StreamsConfig mConfig;

            /**
             * Defaults are hardware protocol, 15 fps, 720 wide by 1280 high, front camera, no
             * rotation and H.264. bps is not seeded, so it stays 0 unless bps() is called.
             */
            public Builder() {
                mConfig = new StreamsConfig();
                mConfig.protocol = PROTOCOL_HARDWARE_ENCODER;
                mConfig.fps = 15;
                mConfig.width = 720;
                mConfig.height = 1280;
                mConfig.camera = CAMERA_TYPE_FRONT;
                mConfig.rotation = 0;
                mConfig.codec = CODEC_H264;
            }

            public Builder fps(int fps) {
                mConfig.fps = fps;
                return this;
            }

            public Builder height(int height) {
                mConfig.height = height;
                return this;
            }

            public Builder width(int width) {
                mConfig.width = width;
                return this;
            }
            public Builder codec(int codec) {
                mConfig.codec = codec;
                return this;
            }

            /**
             *  码率
             */
            public Builder bps(int bps) {
                mConfig.bps = bps;
                return this;
            }

            /**
             * 视频编码协议，outside:纯软编码，outenc: 混合编码
             */
            public Builder protocol(String protocol) {
                mConfig.protocol = protocol;
                return this;
            }

            /**
             *  摄像头选择
             * @param index 0表示前置，1表示后置
             */
            public Builder camera(int index) {
                // Stores the value without checking it, so CAMERA_TYPE_EXTERNAL (2) is accepted as
                // well.
                mConfig.camera = index;
                return this;
            }

            /**
             * 视频旋转角度
             */
            public Builder rotation(int rotation) {
                mConfig.rotation = rotation;
                return this;
            }

            public StreamsConfig build() {
                return mConfig;
            }
        }
    }

    /**
     * Builds one TrroOptions. build() returns the same object each time, so later setter calls
     * change an instance already handed out.
     */
    public static class Builder {

        private TrroOptions mOptions;

        /**
         * Starts with public cloud, SDK mode "server2", logging off, one device stream and one
         * pulled stream, no server or RTC address, audio sending off, audio receiving on and
         * external audio off. projectid, deviceId, password, forceLogin and streamsConfigs are not
         * set here, so they stay null or 0.
         */
        public Builder() {
            mOptions = new TrroOptions();
            mOptions.cloudMode = TrroOptions.CLOUD_MOD_PUBLIC;
            mOptions.sdkMode = "server2";
            mOptions.logEnable = 0;
            mOptions.deviceStreams = 1;
            mOptions.maxStreams = 1;
            mOptions.serverIp = null;
            mOptions.serverPort = 0;
            mOptions.rtcServerIp = null;
            mOptions.rtcServerPort = 0;
            mOptions.audioEnable = TrroOptions.AUDIO_DISABLE;
            mOptions.audioReceive = TrroOptions.AUDIO_ENABLE;
            mOptions.audioExternal = TrroOptions.AUDIO_DISABLE;
        }

        /**
         *  项目id
         */
        public Builder projectid(String projectid) {
            mOptions.projectid = projectid;
            return this;
        }

        /**
         *  设置云模式, public: 公有云, private: 私有云
         */
        public Builder cloudMode(String cloudMode) {
            mOptions.cloudMode = cloudMode;
            return this;
        }

        /**
         *  指定私有云服务器IP地址
         */
        public Builder serverIp(String serverIp) {
            mOptions.serverIp = serverIp;
            return this;
        }

        /**
         *  指定私有云服务器端口
         */
        public Builder serverPort(int serverPort) {
            mOptions.serverPort = serverPort;
            return this;
        }

        /**
         *  设置日志打印
         */
        public Builder logEnable(int enable) {
            mOptions.logEnable = enable;
            return this;
        }

        /**
         *  指定RTC服务IP
         *
         */
        public Builder rtcServerIp(String serverIp) {
            mOptions.rtcServerIp = serverIp;
            return this;
        }

        /**
         *  指定RTC服务端口
         */
        public Builder rtcServerPort(int serverPort) {
            mOptions.rtcServerPort = serverPort;
            return this;
        }

        /**
         *  终端设备id
         */
        public Builder deviceId(String deviceId) {
            mOptions.deviceId = deviceId;
            return this;
        }

        /**
         * 终端设备名称
         */
        public Builder deviceName(String deviceName) {
            mOptions.deviceName = deviceName;
            return this;
        }

        /**
         * 终端设备使用密码
         */
        public Builder password(String password) {
            mOptions.password = password;
            return this;
        }

        /**
         * 顶替登录设置
         */
        public Builder forceLogin(int forceLogin) {
            mOptions.forceLogin = forceLogin;
            return this;
        }

        /**
         * sdk运行模式
         */
        public Builder setSdkMode(String sdkMode) {
            mOptions.sdkMode = sdkMode;
            return this;
        }

        /**
         * 设备支持的流数量
         */
        public Builder deviceStreams(int streams) {
            mOptions.deviceStreams = streams;
            return this;
        }

        /**
         * 拉取远端流数量
         */
        public Builder setMaxStreams(int values) {
            mOptions.maxStreams = values;
            return this;
        }

        /**
         * 移动端视频编码配置
         */
        public Builder streamConfigs(StreamsConfig[] configs) {
            // Stores the caller's array reference, so changing that array later also changes these
            // options.
            mOptions.streamsConfigs = configs;
            return this;
        }

        /**
         * 远控查看端软硬编解码选择是否依据远控端配置
         */
        public Builder useLocalConf(int useLocalConf) {
            mOptions.useLocalConf = useLocalConf;
            return this;
        }

        /**
         * 设置媒体文件路径
         */
        public Builder filePath(String filePath) {
            mOptions.filePath = filePath;
            return this;
        }

        /**
         * 音频功能开启关闭 1:开启，0:关闭
         */
        public Builder audioEnable(int audioEnable) {
            mOptions.audioEnable = audioEnable;
            return this;
        }

        /**
         * 音频数据接收， 1: 开启，0:关闭， 默认开启
         */
        public Builder audioReceive(int audioReceive) {
            mOptions.audioReceive = audioReceive;
            return this;
        }

        /**
         * 设置播放流id
         */
        public Builder audioPlay(String audioPlay) {
            mOptions.audioPlay = audioPlay;
            return this;
        }

        public Builder audioExternal(int audioExternal) {
            mOptions.audioExternal = audioExternal;
            return this;
        }

        /**
         * Returns the builder's own instance, not a copy.
         */
        public TrroOptions build() {
            return mOptions;
        }
    }
}
