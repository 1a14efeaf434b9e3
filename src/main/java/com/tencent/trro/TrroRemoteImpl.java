/*
 * Implements the remote-side SDK as a process-wide singleton that forwards app calls to
 * ControlNative and relays native events back to the app. initWithJson has to run first: it sets
 * the context, main-thread handler, working directory, certificate and optional audio engine
 * before native init. connect stores the params, then for each stream either hands an existing
 * Surface to native code and connects at once, or adds a render view on the main thread whose
 * surface callbacks attach the window and connect later. Views, surfaces and decoders are kept in
 * concurrent maps keyed by connFd and shared by API calls, the main thread and native callback
 * threads. EventDispatcher relays native events to the listener and feeds encoded frames to
 * per-connection VideoDecoders, the recorder and the views' aspect ratios.
 */
package com.tencent.trro;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Surface;

import com.google.gson.Gson;
import com.tencent.trro.api.ExperimentOptions;
import com.tencent.trro.api.GateWayList;
import com.tencent.trro.api.GwInfo;
import com.tencent.trro.api.TrroCloudDef;
import com.tencent.trro.api.TrroConnectParam;
import com.tencent.trro.api.TrroMediaState;
import com.tencent.trro.api.TrroOptions;
import com.tencent.trro.api.TrroRemote;
import com.tencent.trro.api.TrroRemoteListener;
import com.tencent.trro.control.ControlNative;
import com.tencent.trro.control.TrroEventListener;
import com.tencent.trro.rtmp.ui.TXCloudVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrroRemoteImpl extends TrroRemote implements SurfaceCallback ,AudioFrameCallback{
    /**
     * Filled when connectInternal defers to a render view; read for aspect ratio, snapshots and
     * decoder switches.
     */
    public final ConcurrentHashMap<Integer, TXCloudVideoView> videoViews = new ConcurrentHashMap<>();
    /**
     * Surfaces that native code draws into or that decoders output to; onRemoteEncodedFrame drops
     * frames for a connFd with no entry here.
     */
    public final ConcurrentHashMap<Integer, Surface> surfaces = new ConcurrentHashMap<>();
    /**
     * One dispatcher for the whole instance, registered with native code in initWithJson; it reads
     * listener and the maps of this instance.
     */
    public final EventDispatcher eventDispatcher = new EventDispatcher();
    /**
     * Null until setListener and cleared by destroy; every dispatcher callback checks it before
     * use.
     */
    public TrroRemoteListener listener;
    public final VideoRecorderManager recorder = new VideoRecorderManager();
    /**
     * Overwritten with the gateway id of the latest connectInternal call; onAudioFrame sends
     * captured audio under this id.
     */
    public String streamUrl;
    /**
     * True means encoded frames are decoded here by VideoDecoder into the connection surface; set
     * by callExperimentApi and switchDecoder.
     */
    public boolean externalDecoderEnabled = true;
    /**
     * When true, Java-side decoding is skipped even if externalDecoderEnabled is true.
     */
    public boolean nativeDecoderEnabled = false;
    public String preferredCodecName;
    /**
     * A decoder is created on the first key frame for a connFd and is released on disconnect,
     * surface loss or a switch to internal decoding.
     */
    public final ConcurrentHashMap<Integer, VideoDecoder> decoders = new ConcurrentHashMap<>();
    /**
     * Created in initWithJson; connect, disconnect and switchDecoder post to it, so they need init
     * to have run.
     */
    public Handler mainHandler;
    public Context context;
    /**
     * Only created when audio is enabled and not external; while null, every capture call is
     * skipped.
     */
    public AudioEngine audioEngine;
    public final Gson gson = new Gson();
    /**
     * Surface callbacks look up the night-vision flag for a connFd here. Each connect() puts its
     * params first, so the latest one for a connFd is found; disconnect() removes them.
     */
    public final List<TrroConnectParam> connectParams = new CopyOnWriteArrayList<>();
    public TrroRemoteImpl() {
    }

    /**
     * InstanceHolder creates the instance when it is first accessed, and JVM class initialisation
     * makes that creation happen once.
     */
    public static TrroRemote getInstance() {
        return InstanceHolder.getInstance();
    }

    @Override
    public int initWithJson(Context context, String json) {
        this.context = context;
        mainHandler = new Handler(context.getMainLooper());

        // A null or empty json throws rather than returning an error code; context and handler are
        // already set at that point.
        if (TextUtils.isEmpty(json)) {
            throw new IllegalArgumentException("json string should not be null");
        }

        String trroDir = getTrroDir(context);
        if (trroDir == null) {
            // Neither the external nor the cache directory could be created.
            return ErrorCode.INIT_FALID.getValue();
        }
        TrroOptions options = gson.fromJson(json, TrroOptions.class);
        options.initCertificate(trroDir);
        options.initOutputPath(trroDir);

        // The result is ignored, so init goes on even when the certificate copy fails.
        copyAssetFile(context, trroDir, TrroOptions.getCertificateFileName());
        // Native log printing is enabled for log levels of 2 and above.
        if(options.isLogEnable() >= 2){
            ControlNative.nativeEnableLogPrint(true);
        }
        // The SDK captures audio itself with AudioEngine and marks audio as external, so native
        // code receives it as external data pushed by onAudioFrame.
        if (options.isAudioEnable() && !options.isAudioExternal()){
            audioEngine = new AudioEngine(this);
            audioEngine.setAudioRoute(context, TrroCloudDef.TXAudioRoute.TXAudioRouteSpeakerphone);
            options.setAudioExternal(1);
        }
        // Serialised after the changes above, so native code sees the updated paths and audio
        // flag.
        String optionsJson = gson.toJson(options);
        ControlNative.nativeSetListener(context, eventDispatcher);
        int ret = ControlNative.nativeInitJson(optionsJson, Build.HARDWARE, trroDir);
        TrroLog.logInfo("RemoteImpl", "initWithJson: " + json + "，sdk version=" + TrroRemote.getSDKVersion() + "，android version=" + Build.VERSION.SDK_INT);
        return ret;
    }

    @Override
    public int initWithOptions(Context context, TrroOptions options) {
        if (options == null) {
            throw new IllegalArgumentException("options should not be null");
        }
        // Goes through JSON so both init paths share initWithJson; a null options object throws
        // here before anything is set.
        return this.initWithJson(context, new Gson().toJson(options));
    }

    @Override
    public void connect(String streamUrl, TrroConnectParam param) {
        List<TrroConnectParam> params = new ArrayList<>(1);
        params.add(param);
        this.connect(streamUrl, params);
    }

    @Override
    public void connect(String url, List<TrroConnectParam> params) {
        // Invalid arguments throw before any param is stored or connected.
        if (url == null || params == null || params.isEmpty()) {
            throw new IllegalArgumentException("connect fail! param invalid.");
        }
        // The params themselves are kept, so later changes by the caller are seen by the surface
        // callbacks.
        connectParams.addAll(0, params);
        int size = params.size();
        TrroConnectParam connectParam;
        // A null element throws partway through, after the earlier elements have already been
        // connected.
        for (int i = 0; i < size; i++) {
            connectParam = params.get(i);
            if (connectParam == null) {
                throw new IllegalArgumentException("connect fail! param invalid," + i);
            }

            connectInternal(url, connectParam);
        }

        // Capture starts once, after every stream in the list has been connected.
        if (audioEngine != null){
            audioEngine.startCapture();
        }
    }

    @Override
    public void setListener(TrroRemoteListener listener) {
        this.listener = listener;
    }

    @Override
    public int sendControlData(String deviceId, byte[] buff, int length) {
        // An empty id or a null or empty buffer returns an error code without calling native code;
        // both the array length and the caller's length are passed on.
        if (TextUtils.isEmpty(deviceId) || buff == null || buff.length == 0) {
            return ErrorCode.INVALID_CONTORL_DATA_PARAM.getValue();
        }
        return ControlNative.nativeSendControlData(deviceId, buff, buff.length, length);
    }

    @Override
    public void callExperimentApi(ExperimentOptions experimentOptions) {
        // Enabling the software decoder turns Java-side decoding off; the same inverted value is
        // passed to native code.
        externalDecoderEnabled = !experimentOptions.isEnableSoftwareDecoder();
        nativeDecoderEnabled = experimentOptions.isEnableNativeDecoder();
        ControlNative.nativeExperimentApi(!experimentOptions.isEnableSoftwareDecoder(), experimentOptions.isPrintDecodeTime(),
                experimentOptions.isEnableNativeDecoder());
    }

    @Override
    public int disconnect(int connFd) {
        // Tears down in order: view, surface, decoder, stored params, audio capture, then the
        // native connection.
        TrroLog.logInfo("RemoteImpl", "disconnect connFd: " + connFd);
        TXCloudVideoView view = videoViews.get(connFd);
        if (view != null) {
            // Detached on the main thread, so that a later connect does not add a view beside it.
            BaseTextureView textureView = view.getGLSurfaceView();
            RatioSurfaceView surfaceView = view.getSurfaceView();
            mainHandler.post(() -> {
                view.removeView(textureView);
                view.removeView(surfaceView);
            });
            // This runs on the calling thread, while the removeView calls above run later on the
            // main thread.
            view.removeVideoView();
        }
        surfaces.remove(connFd);
        videoViews.remove(connFd);

        VideoDecoder decoder = decoders.get(connFd);
        if (decoder != null) {
            decoder.release();
        }

        decoders.remove(connFd);
        // Drops every param with this connFd, including duplicates left by repeated connects.
        connectParams.removeIf(param -> param.getConnFd() == connFd);

        // Capture stops with the last connection; the engine is kept for the next connect.
        if (audioEngine != null && connectParams.isEmpty()){
            audioEngine.stopCapture();
        }


        // An array holding this one connFd, with a count of 1.
        return ControlNative.nativeDisconnect(new int[]{connFd}, 1);
    }

    @Override
    public int disconnectAll() {
        TrroLog.logInfo("RemoteImpl", "disconnectAll");
        // These key sets are live views; disconnect removes entries while the loops run, which
        // ConcurrentHashMap iterators tolerate.
        Set<Integer> videoViewKey = videoViews.keySet();
        Set<Integer> surfaceKey = surfaces.keySet();

        for (Integer connFd : videoViewKey) {
            disconnect(connFd);
        }

        // Connections made with a direct Surface or SurfaceTexture have no view entry, so they are
        // disconnected through this second loop.
        for (Integer connFd : surfaceKey) {
            disconnect(connFd);
        }

        videoViews.clear();
        surfaces.clear();

        for (int key : decoders.keySet()) {
            VideoDecoder decoder = decoders.get(key);
            if (decoder != null) {
                decoder.release();
            }
        }
        decoders.clear();
        connectParams.clear();
        if (audioEngine != null){
            audioEngine.stopCapture();
        }

        // The native teardown of all connections comes after the per-connection cleanup above.
        return ControlNative.nativeDisconnectAll();
    }

    @Override
    public void startRecord(int streamId, String savePath) {
        // An empty path is logged and replaced by the SDK working directory.
        if (TextUtils.isEmpty(savePath)) {
            TrroLog.logError("RemoteImpl", "filePath is empty");
            savePath = getTrroDir(context);
        }
        // onRemoteEncodedFrame looks up recording state by connFd, so frames are recorded only
        // when this value matches a connection's connFd.
        recorder.startRecording(streamId, savePath);

    }

    @Override
    public String stopRecord(int streamId) {
        return recorder.stopRecording(streamId);
    }

    @Override
    public void switchDecoder(boolean isEnable) {
        // Without views this only logs; the flag and native switch below still apply.
        if (videoViews.isEmpty()) {
            if (isEnable){
                TrroLog.logDebug("RemoteImpl", "switchDecoder: switch external decoder with no valid TXCloudVideoView");
            }else {
                TrroLog.logError("RemoteImpl", "switchDecoder: switch internal decoder with no valid TXCloudVideoView");
            }
        }
        // Switching to internal decoding releases every Java decoder; switching on keeps existing
        // ones and new ones start at the next key frame.
        if (!isEnable && !decoders.isEmpty()) {
            for (int key : decoders.keySet()) {
                VideoDecoder decoder = decoders.get(key);
                if (decoder != null) {
                    decoder.release();
                }
            }
            decoders.clear();
        }
        this.externalDecoderEnabled = isEnable;
        ControlNative.nativeSwitchDecoder(isEnable);
        Set<Integer> videoViewKeys = videoViews.keySet();
        // Each view's render view is replaced on the main thread, so surface callbacks for the new
        // view reach this instance.
        for (Integer connFd : videoViewKeys) {
            TXCloudVideoView view = videoViews.get(connFd);
            if (view == null) {
                continue;
            }
            // Rebuild the render view on the main thread for the new decoder
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    BaseTextureView baseTextureView = view.getGLSurfaceView();
                    RatioSurfaceView surfaceView = view.getSurfaceView();
                    view.removeVideoView();
                    if (baseTextureView != null) {
                        view.removeView(baseTextureView);
                        // The new view keeps the gateway id, stream id, connFd and fill mode, and
                        // receives this instance as its SurfaceCallback.
                        BaseTextureView newTextureView = new RemoteTextureView(view.getViewContext(), baseTextureView.getGwId(), baseTextureView.getStreamId(), connFd, TrroRemoteImpl.this);
                        newTextureView.setFillMode(view.getFillMode());
                        view.addVideoView(newTextureView);
                    } else if (surfaceView != null) {
                        view.removeView(surfaceView);
                        RatioSurfaceView newSurfaceView = new RatioSurfaceView(view.getViewContext(), surfaceView.getGwId(), surfaceView.getStreamId(), connFd, TrroRemoteImpl.this);
                        newSurfaceView.setFillMode(view.getFillMode());
                        view.addVideoView(newSurfaceView);
                    }
                }
            });

        }
    }

    @Override
    public GwInfo getGwInfo(String gwId) {
        String s = ControlNative.nativeGetGwInfo(gwId);
        // A null or empty native reply returns null instead of parsing.
        if (TextUtils.isEmpty(s)) {
            return null;
        } else {
            return gson.fromJson(s, GwInfo.class);
        }
    }

    @Override
    public GateWayList getGwList() {
        String s = ControlNative.nativeGetGwList();
        if (s == null) {
            return null;
        } else {
            return gson.fromJson(s, GateWayList.class);
        }
    }

    @Override
    public String createSnapShot(int streamId, String path) {

        // Views are keyed by connFd, so the value passed must be the connFd; without a view an
        // empty string is returned.
        TXCloudVideoView cloudVideoView = videoViews.get(streamId);

        if (cloudVideoView != null) {
            return cloudVideoView.createSnapShot(path);
        }
        return "";
    }

    @Override
    public void localAudioMute(boolean mute) {
        if (audioEngine == null){
            TrroLog.logError("RemoteImpl", "mAudioEngine is null");
            return;
        }
        // Muting stops capture entirely; unmuting starts it again on the same engine.
        if (mute) {
            audioEngine.stopCapture();
        } else {
            audioEngine.startCapture();
        }
    }

    /**
     * Prefers <external files>/trro/ and falls back to <cache>/trro/. Returns null only when
     * neither can be created, which initWithJson reports as INIT_FALID.
     */
    public final String getTrroDir(Context context) {
        // getExternalFilesDir returns null when external storage is not available.
        File externalDir = context.getExternalFilesDir(null);
        String trroDir = externalDir != null ? externalDir.getPath() + "/trro/" : null;

        // Fall back to the cache directory when external storage is not usable
        if (trroDir == null || !ensureDirectory(trroDir)) {
            trroDir = context.getCacheDir().getPath() + "/trro/";
            // mkdir creates only the last path level, so the parent directory must already exist.
            if (!ensureDirectory(trroDir)) {
                return null;
            }
        }
        return trroDir;
    }

    @Override
    public int audioMute(String id, boolean muted) {
        return ControlNative.nativeAudioMute(id, muted);
    }

    @Override
    public int externalAudioData(String id, byte[] data, int size, int bytesPerSample) {
        return ControlNative.nativeSendExternalAudioData(id, data, size, bytesPerSample);
    }

    @Override
    public void onAudioFrame(TrroCloudDef.TRROAudioFrame frame) {
        // Frames captured by AudioEngine go out under streamUrl, the latest connected gateway id.
        ControlNative.nativeSendExternalAudioData(streamUrl, frame.data, frame.channel, frame.sampleRate);
    }

    @Override
    public int diagRequest(String args) {
        return ControlNative.nativeDiagRequest(args);
    }

    @Override
    public int fieldDeviceEncodeConfig(String gwId, int streamIndex, String encodeConfig) {
        TrroLog.logDebug("RemoteImpl", "fieldDeviceEncodeConfig: " + gwId + ", streamId: " + streamIndex + ", encodeConfig: " + encodeConfig);
        return ControlNative.nativeFieldDeviceEncodeConfig(gwId, streamIndex, encodeConfig);
    }

    @Override
    public int setSessionPermissionToken(String token, String longAppToken) {
        return ControlNative.nativeSetSessionPermissionToken(token, longAppToken);
    }

    @Override
    public int requestPermission(String id, int operationType) {
        return ControlNative.nativeRequestPermission(id, operationType);
    }

    @Override
    public void setPreferredCodecName(String name){
        // Stored for decoders created later in onRemoteEncodedFrame, as well as passed to native
        // code.
        preferredCodecName = name;
        ControlNative.nativeSetPreferredCodecName(name);
    }


    @Override
    public void destroy() {
        // The listener is cleared first so teardown events do not reach the app; the native side
        // is destroyed last.
        listener = null;
        disconnectAll();
        ControlNative.nativeDestroy();
    }

    /**
     * Returns true for any existing path, even one that is a file; otherwise reports whether mkdir
     * succeeded.
     */
    public final boolean ensureDirectory(String dirPath) {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            return dir.mkdir();
        }
        return true;
    }

    public final boolean copyAssetFile(Context context, String targetPath, String fileName) {
        try {
            // The asset with the same name is copied into targetPath/fileName.
            File copyRootFolder = new File(targetPath + "/" + fileName);
            if (!copyRootFolder.exists()) {
                if (!copyRootFolder.createNewFile()) {
                    return false;
                }
            } else {
                // Treat an existing non-trivial file as already copied
                if (copyRootFolder.length() > 10) {
                    return true;
                }
            }
            InputStream in = context.getAssets().open(fileName);
            FileOutputStream out = new FileOutputStream(copyRootFolder);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            in.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void onSurfaceDestroyed(int connFd) {
        if (videoViews.get(connFd) != null) {
            // The view loses its render view, but its map entry and the stored params stay in
            // place.
            videoViews.get(connFd).removeVideoView();
        }
        // The decoder is bound to the surface that is gone; the next surface gets a new one.
        surfaces.remove(connFd);
        VideoDecoder decoder = decoders.remove(connFd);
        if (decoder != null) {
            decoder.release();
        }
        // Only the native connection ends; a new surface for the same connFd reconnects through
        // onSurfaceCreated.
        ControlNative.nativeDisconnect(new int[]{connFd}, 1);
    }

    @Override
    public void onSurfaceChanged(int connFd, Surface surface) {
        // connect inserts params at the front, so the first match is the most recently connected
        // param for this connFd.
        for (TrroConnectParam param : connectParams) {
            if (param.getConnFd() == connFd) {
                ControlNative.nativeResetWindows(connFd, surface, param.isNightVisionEnabled());
                return;
            }
        }
    }

    @Override
    public void onSurfaceCreated(String gwId, int streamId, int connFd, Surface surface, int width, int height) {
        // When no param matches, the window is not set and the surface not stored, but the connect
        // thread still starts.
        for (TrroConnectParam param : connectParams) {
            if (param.getConnFd() == connFd) {
                ControlNative.nativeSetWindows(connFd, surface, param.isNightVisionEnabled());
                surfaces.put(connFd, surface);
                break;
            }
        }

        // nativeConnect runs on a new thread, so this callback returns without waiting; failures
        // reach the listener through eventDispatcher.onError.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                int ret = ControlNative.nativeConnect(gwId, "", 1, new int[]{streamId}, new int[]{connFd});
                if (ret < 0) {
                    TrroLog.logError("RemoteImpl", "connect failed! ret = " + ret);
                    eventDispatcher.onError(ErrorCode.CONNETCT_FAILED.getValue(), "connect failed:" + "streamId=" + streamId + "," + "connFd=" + connFd);
                } else {
                    TrroLog.logDebug("RemoteImpl", "connect success:" + connFd);
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();

    }

    public static class InstanceHolder {
        public static final TrroRemote instance = new TrroRemoteImpl();

        public static TrroRemote getInstance() {
            return instance;
        }
    }

    public void connectInternal(final String gwId, final TrroConnectParam param) {
        // Surface choice, in order: the param's own Surface, a new Surface wrapping its
        // SurfaceTexture, then the view's current surface.
        streamUrl = gwId;
        SurfaceTexture surfaceTexture = param.getSurfaceTexture();
        final TXCloudVideoView videoView = param.getVideoView();
        Surface surface = null;
        final int connFd = param.getConnFd();
        final int streamId = param.getStreamId();
        if (param.getSurface() != null) {
            TrroLog.logInfo("RemoteImpl", "connectInternal: Use the surface passed in by the customer");
            surface = param.getSurface();
        } else if (surfaceTexture != null) {
            TrroLog.logInfo("RemoteImpl", "connectInternal: use surfaceTexture");
            surface = new Surface(surfaceTexture);
        } else if (videoView != null) {
            surface = videoView.getSurface();
        }

        // With a surface the window is set and the stream connected on the calling thread.
        if (surface != null) {
            ControlNative.nativeSetWindows(connFd, surface, param.isNightVisionEnabled());
            surfaces.put(connFd, surface);
        } else if (videoView != null) {
            // The connection is made once the render view reports its surface
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The GL night-vision view is used only while Java-side decoding is on;
                    // otherwise the view's own setting picks a TextureView or a SurfaceView.
                    if (param.isNightVisionEnabled() && externalDecoderEnabled) {
                        TrroLog.logInfo("RemoteImpl", "use NightVision");
                        VideoGLSurfaceView glSurfaceView = new VideoGLSurfaceView(context, gwId, streamId, connFd, TrroRemoteImpl.this);
                        glSurfaceView.setFillMode(videoView.getFillMode());
                        videoView.addVideoView(glSurfaceView);
                    } else if (videoView.isUseTextureView()) {
                        TrroLog.logInfo("RemoteImpl", "use TextureView");
                        BaseTextureView textureView = new RemoteTextureView(context, gwId, streamId, connFd, TrroRemoteImpl.this);
                        textureView.setFillMode(videoView.getFillMode());
                        videoView.addVideoView(textureView);
                    } else {
                        RatioSurfaceView surfaceView = new RatioSurfaceView(context, gwId, streamId, connFd, TrroRemoteImpl.this);
                        surfaceView.setFillMode(videoView.getFillMode());
                        videoView.addVideoView(surfaceView);
                    }

                }
            });

            // Stored before the posted runnable runs, so a disconnect arriving in between still
            // finds the view.
            videoViews.put(connFd, videoView);
            return;
        }
        // Reached with a surface, or with neither a surface nor a view, in which case no window is
        // set before connecting.
        connectStream(gwId, streamId, connFd);

    }

    public final void connectStream(final String gwId, final int streamId, final int connFd) {
        int ret = ControlNative.nativeConnect(gwId, "", 1, new int[]{streamId}, new int[]{connFd});
        // A negative result is a failure and is reported to the listener rather than thrown.
        if (ret < 0) {
            TrroLog.logError("RemoteImpl", "connect failed! ret = " + ret);
            eventDispatcher.onError(ErrorCode.CONNETCT_FAILED.getValue(), "connect failed:" + "streamId=" + streamId + "," + "connFd=" + connFd);
        }
    }

    /**
     * Inner class so it can read the listener and maps of the outer instance; native code calls
     * these methods on its own threads.
     */
    public class EventDispatcher implements TrroEventListener {
        @Override
        public void onSignalState(int state) {
            if (listener != null) {
                listener.onSignalState(state);
            }
        }

        @Override
        public void onState(String id, int signalState, int connectionState, int errCode) {
            if (listener != null) {
                listener.onState(id, signalState, connectionState, errCode);
            }
        }

        @Override
        public void onRemoteFrameData(String streamUrl, int streamId, int connFd, byte[] data, int width, int height, long sliceHeight) {
            if (listener != null) {
                listener.onRemoteFrameData(streamUrl, streamId, connFd, data, width, height, sliceHeight);
            }
            if (videoViews.get(connFd) == null) return;
            // Only positive sizes change the view's aspect ratio.
            if (width > 0 && height > 0) {
                videoViews.get(connFd).setAspectRation(width, height);
            }
        }

        @Override
        public void onRemoteEncodedFrame(String streamUrl, int streamId, final int connFd, byte[] data, int len, int codecId, boolean isKeyFrame, int width, int height, long timestamp) {
            int remoteDisplayWidth = width;
            int remoteDisplayHeight = height;
            // Java-side decoding runs only when external decoding is on and native decoding is
            // off.
            if (externalDecoderEnabled && !nativeDecoderEnabled) {
                try {
                    Surface surface = surfaces.get(connFd);
                    // With no surface the whole callback returns, so neither the listener nor the
                    // recorder sees this frame.
                    if (surface == null) return;
                    VideoDecoder decoder = decoders.get(connFd);
                    if (isKeyFrame && decoder == null) {
                        decoder = new VideoDecoder(surface, codecId, preferredCodecName);
                        decoders.put(connFd, decoder);
                        decoder.start();
                        decoder.pushData(data, isKeyFrame, timestamp);
                    } else if (decoder != null) {
                        // A stopped decoder takes only a key frame, which is pushed before
                        // start(); other frames are dropped while it is stopped.
                        if (decoder.isStopped()) {
                            if (isKeyFrame) {
                                decoder.pushData(data, isKeyFrame, timestamp);
                                decoder.start();
                            }
                        } else {
                            decoder.pushData(data, isKeyFrame, timestamp);
                        }
                    }
                    // The listener and recorder get the decoder's dimensions rather than the
                    // stream's. Frames before the first key frame have no decoder and are not
                    // decoded.
                    if (decoder != null) {
                        remoteDisplayWidth = decoder.width;
                        remoteDisplayHeight = decoder.height;
                    }
                } catch (Exception e) {
                    TrroLog.logError("RemoteImpl", "onRemoteEncodedFrame:" + e.getMessage());
                    switchDecoder(true);
                }
            }
            if (listener != null) {
                listener.onRemoteEncodedFrame(streamUrl, streamId, connFd, data, len, codecId, isKeyFrame, remoteDisplayWidth, remoteDisplayHeight, timestamp);
            }
            // Fixed size used for recording when the internal decoder is active
            if (!externalDecoderEnabled){
                remoteDisplayWidth = 720;
                remoteDisplayHeight = 1080;
            }
            // Recording needs a nonzero size; before a decoder exists, the size comes from the
            // frame arguments.
            if (recorder.isRecording(connFd) && remoteDisplayWidth !=0 && remoteDisplayHeight != 0) {
                EncodeConsumer.EncodedFrame encodedFrame = new EncodeConsumer.EncodedFrame.EncodedFrameBuilder().setData(data).setLength(len)
                        .setHeight(remoteDisplayHeight).setWidth(remoteDisplayWidth)
                        .setKeyFrame(isKeyFrame).setTimestamp(timestamp)
                        .setCodec(codecId).build();
                recorder.enqueueFrame(connFd, encodedFrame);
            }
            // The view's aspect ratio follows the same size that was reported to the listener.
            if (videoViews.get(connFd) == null) return;
            if (remoteDisplayWidth > 0 && remoteDisplayHeight > 0) {
                videoViews.get(connFd).setAspectRation(remoteDisplayWidth, remoteDisplayHeight);
            }


        }

        @Override
        public void onReportData(String id, byte[] data, int length) {
            if (listener != null) {
                listener.onReportData(id, data, length);
            }
        }

        @Override
        public void onMediaState(int connfd, int audioChn, int dataChn, int videoChn, long endTime, int result, long totalBytes, long totalBytesDecode, int videoBitrate) {
            if (listener != null) {
                VideoDecoder decoder = decoders.get(connfd);
                // With a Java decoder in use, endTime is replaced by the decoder's
                // getAverageDelay(10) before reaching the listener.
                if (externalDecoderEnabled && !nativeDecoderEnabled && decoder != null) {
                    endTime = decoder.getAverageDelay(10);
                }
                listener.onMediaState(connfd, audioChn, dataChn, videoChn, endTime, result, totalBytes, totalBytesDecode, videoBitrate);
            }
        }

        @Override
        public void onRemoteMixAudioFrame(byte[] frameData, int sampleRate, int channels, int audioFrameLen) {
            if (listener != null) {
                listener.onRemoteMixAudioFrame(frameData, sampleRate, channels, audioFrameLen);
            }
        }

        @Override
        public void onAllLatencyCallback(String id, int audioLatency, long enqueueVideoTime, long decodeVideoTime, long enqueue2DecodeTime, int notMatchTsVideoFrameCount) {
            if (listener != null) {
                listener.onAllLatencyCallback(id, audioLatency, enqueueVideoTime, decodeVideoTime, enqueue2DecodeTime, notMatchTsVideoFrameCount);
            }
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            if (listener != null) {
                listener.onError(errorCode, errorMsg);
            }
        }

        @Override
        public void onDiagReport(String reportName, int errorCode, String report) {
            if (listener != null) {
                listener.onDiagReport(reportName, errorCode, report);
            }
        }

        @Override
        public void onOperationPermissionState(String gwId, int type, String desc) {
            if (listener != null) {
                listener.onOperationPermissionState(gwId, type, desc);
            }
        }

        @Override
        public void onAudioMediaStateInfo(int sampleCounts, TrroMediaState trroMediaState) {
            if (listener != null){
                listener.onAudioMediaStateInfo(sampleCounts, trroMediaState);
            }
        }

        @Override
        public void onVideoTimeReport(String gwId, int streamId, long timestamp) {
            if (listener != null){
                listener.onVideoTimeReport(gwId, streamId, timestamp);
            }
        }

        @Override
        public void onFieldSideMediaState(String gwId, int streamId, int recvVideo, int recvAudio, int width, int height, int bitrate) {
            if (listener != null){
                listener.onFieldSideMediaState(gwId, streamId, recvVideo, recvAudio, width, height, bitrate);
            }
        }

        @Override
        public void onSwitchDecoder(boolean isSwitch) {
            TrroLog.logInfo("RemoteImpl", "onSwitchDecoder: " + isSwitch);
            // A native request goes through the same switchDecoder path as the public call,
            // including the main-thread view rebuild.
            switchDecoder(isSwitch);
        }
    }
}
