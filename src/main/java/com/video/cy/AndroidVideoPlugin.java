/*
 * Connects the Trro remote SDK to a Unity scene. An init method gets the shared TrroRemote, and
 * Connect routes one remote stream into an external OES texture. Selected SDK callbacks become
 * JSON objects whose "name" key identifies the event, and these are sent on the UI thread to the
 * VideoCallUnity object. Video reaches Unity by polling: onFrameAvailable raises a flag, and the
 * caller checks isUpdateFrame and then calls updateTexture, which latches the frame and draws it
 * through FilterFBOTexture. release frees the Surface, SurfaceTexture and filter that Connect
 * built.
 */
package com.video.cy;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;

import com.tencent.trro.api.TrroConnectParam;
import com.tencent.trro.api.TrroMediaState;
import com.tencent.trro.api.TrroOptions;
import com.tencent.trro.api.TrroRemote;
import com.tencent.trro.api.TrroRemoteListener;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidVideoPlugin implements SurfaceTexture.OnFrameAvailableListener , TrroRemoteListener {
    private final Activity mActivity;
    private MediaPlayer mMediaPlayer;

    /**
     * Set by onFrameAvailable and cleared by updateTexture and release. It tells the poller
     * whether a new frame is waiting.
     */
    private boolean mIsUpdateFrame;

    private FilterFBOTexture mFilterFBOTexture;
    private Surface mSurface;
    private SurfaceTexture mSurfaceTexture;
    /**
     * Within this class it is assigned only by the init methods, so the SDK wrapper methods need
     * an init to have run first.
     */
    public TrroRemote mTrroRemote;
    public AndroidVideoPlugin(Activity activity){
        mActivity = activity;
    }
    final String TAG  =  "[TrroControl] ";

    /**
     * A result of 1 is treated as success and announced to Unity with an init message. This object
     * is registered as listener whatever the result, and the result is returned unchanged.
     */
    private int InitForJson(String optionjson) {
        mTrroRemote = TrroRemote.getInstance();
        int result = mTrroRemote.initWithJson(mActivity.getApplicationContext(), optionjson);
        if(result == 1)
        {
            JSONObject object = new JSONObject();
            try {
                object.put("name", "init");
            } catch (JSONException e) {
            }
            this.SendMessageToUnity(object.toString());
        }
        this.AddTrroRemoteListener(this);
        return result;
    }

    private int Init(String deviceId, String password, String projectid, String devicename,
                     int logenable, int setMaxStreams,
                     int audioreceive, int audioenable, int audioexternal,int devicestreams) {

        mTrroRemote = TrroRemote.getInstance();
        TrroOptions  options=null;
        // Any exception from the builder makes the method return 0 without starting
        // initialization.
        try {
             options = new TrroOptions.Builder()
                    .deviceId(deviceId)
                    .projectid(projectid)
                    .password(password)
                    .logEnable(logenable)
                    .deviceName(devicename)
                    .setMaxStreams(setMaxStreams)
                    .audioReceive(audioreceive)
                    .audioEnable(audioenable)
                    .audioExternal(audioexternal)
                    .deviceStreams(devicestreams)
                    .build();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        if(options==null)
            return 0;

        TrroOptions finalOptions = options;
        // Initialization runs on a new thread, so the returned 1 only means the options were
        // built. Unity learns that init finished from the message sent afterwards. This path
        // registers no listener.
        new Thread(()->{
            mTrroRemote.initWithOptions(mActivity.getApplicationContext(), finalOptions);
            JSONObject object = new JSONObject();
            try {
                object.put("name", "init");
            } catch (JSONException e) {
            }
            this.SendMessageToUnity(object.toString());
        }).start();
        return 1;
    }
    /**
     * The OES texture id is bound to the new SurfaceTexture, and that SurfaceTexture is passed as
     * the preview texture so remote frames land in it. updateTexture must later run where that
     * texture id is valid.
     */
    public void Connect(int unityTextureId, int width,int height, String gwid, int connFd, int streamId) {
        Log.i(TAG, "start: unityTextureId="+unityTextureId );
        int oesTextureId = FBOUtils.createOESTextureID();
        mSurfaceTexture = new SurfaceTexture(oesTextureId);
        // Sets the frame buffer size to width by height, the same size passed to FilterFBOTexture.
        mSurfaceTexture.setDefaultBufferSize(width,height);
        mSurfaceTexture.setOnFrameAvailableListener(this);
        mSurface = new Surface(mSurfaceTexture);

        mFilterFBOTexture = new FilterFBOTexture(width, height, unityTextureId, oesTextureId);
        TrroConnectParam trroConnectParam = new TrroConnectParam.Builder()
                .connFd(connFd)
                .streamId(streamId)
                .previewTexture(mSurfaceTexture)
                .build();

        // Each call sends a single connection parameter, which pairs the given connFd and streamId
        // with this preview texture.
        List<TrroConnectParam> trroConnectParams  =new ArrayList<>();
        trroConnectParams.add(trroConnectParam);
         mTrroRemote.connect(gwid, trroConnectParams);

        JSONObject object = new JSONObject();
        try {
            object.put("name", "Connect");
            object.put("unityTextureId", unityTextureId);
        } catch (JSONException e) {
        }
        this.SendMessageToUnity(object.toString());
    }

    /**
     * The send is posted to the UI thread, so a caller on an SDK or worker thread returns before
     * Unity gets the message.
     */
    void SendMessageToUnity(String message) {
        mActivity.runOnUiThread(() -> {
            UnityPlayer.UnitySendMessage("VideoCallUnity", "Message", message);
        });
    }
    public void DisConnectAll()
    {
        // Disconnects all streams before destroying the instance.
        mTrroRemote.disconnectAll();
        mTrroRemote.destroy();
    }
    public void AudioMute(String gwid,boolean audioMute)
    {
        mTrroRemote.audioMute(gwid,audioMute);
    }
    public void AddTrroRemoteListener(TrroRemoteListener mTrroRemoteListener)
    {
        mTrroRemote.setListener(mTrroRemoteListener);
    }
    public void RequestPermission(String gwid, int permissionType)
    {
        mTrroRemote.requestPermission(gwid,permissionType);
    }
    public void SendControllerData(String gwid,String data ,int streamType)
    {
        // The string is encoded as UTF-8 bytes before it is passed to the SDK.
        mTrroRemote.sendControlData(gwid,data.getBytes(StandardCharsets.UTF_8),streamType);
    }
    public void LocalaudioMute(boolean muted)
    {
        mTrroRemote.localAudioMute(muted);
    }
    public   void onError(int errorCode, String errorMsg)
    {
        JSONObject object = new JSONObject();
        try {
            object.put("name", "onError");
            object.put("errorCode", errorCode);
            object.put("errorMsg", errorMsg);



        } catch (JSONException e) {
        }
        // The JSONException is swallowed, so the object is sent even if a put failed, holding only
        // the keys added before the failure.
        this.SendMessageToUnity(object.toString());
    }
    /**
     * Forwards only ping, fileDelay, displayToEncodeLatency and rcct, under the keys latency1,
     * latency2, videotime and rcct. gwid and streamType are dropped.
     */
    public   void onAllLatencyCallback(String gwid, int streamType, long ping, long fileDelay, long displayToEncodeLatency, int rcct)
    {
        JSONObject object = new JSONObject();
        try {
            object.put("name", "onAllLatencyCallback");
            object.put("latency1", ping);

            object.put("latency2", fileDelay);
            object.put("videotime", displayToEncodeLatency);
            object.put("rcct", rcct);


        } catch (JSONException e) {
        }
        this.SendMessageToUnity(object.toString());

    }
    /**
     * This method and the other empty listener methods below drop their events. Among the
     * callbacks, only onError, onAllLatencyCallback, onReportData and onState reach Unity.
     */
    public   void onVideoTimeReport(String gwid, int streamType, long timestampUs)
    {

    };
    public void   onAudioMediaStateInfo(int publisherId, TrroMediaState mediaState)
    {

    };
    public   void
    onMediaState(int publisherId,
                 int type,
                 int state,
                 int format,
                 long totalBytes,
                 int bitrate,
                 long timestamp,
                 long width,
                 int height) {

    };
    public   void
    onReportData(String gwid,
                 byte[] bytes,
                 int len) {
        JSONObject object = new JSONObject();
        try {
            // Decodes only the first len bytes as UTF-8. A len beyond the array length throws an
            // index exception, which the JSONException catch does not handle.
            String   msg = new String(bytes, 0, len, StandardCharsets.UTF_8);
            object.put("name", "onReportData");
            object.put("msg", msg);
            object.put("len", len);
        } catch (JSONException e) {
        }
        this.SendMessageToUnity(object.toString());

    };
    public   void
    onState(String gwId,
            int streamId,
            int connFd,
            int state) {
        JSONObject object = new JSONObject();
        try {
            object.put("name", "onState");
            object.put("gwid", gwId);
            object.put("streamId", streamId);
            object.put("connFd", connFd);
            object.put("state", state);


        } catch (JSONException e) {
        }
        this.SendMessageToUnity(object.toString());
    };

    public   void onSignalState(int state) {

    };

    public   void onFieldSideMediaState(String gwid,
                                        int streamType,
                                        int state,
                                        int width,
                                        int height,
                                        int framerate,
                                        int bitrate)  {

    };
    public   void  onOperationPermissionState( String gwid,
                                               int state,
                                               String userId)
    {

    }
    public   void
    onDiagReport(String gwid, int stat,String msg) {

    }

    public   void
    onRemoteMixAudioFrame(byte[] samples,
                          int size,
                          int nsamples,
                          int bytes_per_sample) {

    }

    public   void onRemoteFrameData(String gwid,
                                    int connectId,
                                    int dataType,
                                    byte[] data,
                                    int width,
                                    int height,
                                    long timestamp){

    }
    public   void onRemoteEncodedFrame(String gwid,
                                       int connectId,
                                       int dataFormat,
                                       byte[] data,
                                       int dataLen,
                                       int streamType,
                                       boolean islocal,
                                       int ploadType,
                                       int missCnt,
                                       long timestamp){

    }



    /**
     * Releases the player, Surface, SurfaceTexture and then FilterFBOTexture, nulling each one, so
     * a second call releases nothing more. The Trro connection is not touched here; DisConnectAll
     * handles it.
     */
    public void release() {
        Log.i(TAG, "release: ");
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if (mFilterFBOTexture != null) {
            mFilterFBOTexture.release();
            mFilterFBOTexture = null;
        }
        mIsUpdateFrame = false;
    }

    //初始化播放器
    private void initMediaPlayer() {
        //初始化播放器
        mMediaPlayer = new MediaPlayer();
        //输出的画面将显示在mSurface
        mMediaPlayer.setSurface(mSurface);
        // Plays the bundled test.mp4 asset in a loop into mSurface, so Connect must have created
        // mSurface first.
        try {
            //音频类型
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            //循环播放
            mMediaPlayer.setLooping(true);
            AssetFileDescriptor fileDescriptor = mActivity.getAssets().openFd("test.mp4");
            mMediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(),fileDescriptor.getStartOffset(), fileDescriptor.getLength());
            // Preparation is asynchronous, and playback starts in the onPrepared listener set
            // below. An IOException leaves the player created but without a prepared source.
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                //onPrepared: 准备完成可以播放啦~
                Log.i(TAG, "onPrepared: ");
                mMediaPlayer.start();
            }
        });
    }


    //SurfaceTexture 有新的图像帧时会回调的接口
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Only records that a frame is waiting; updateTexture latches it later.
        mIsUpdateFrame = true;
    }




    /**
     * Clears the flag before updateTexImage, so a frame that arrives during the update raises it
     * again. Before Connect, mSurfaceTexture is null and nothing happens. An IllegalStateException
     * is logged and swallowed.
     */
    public void updateTexture() {
        try {
            if (mSurfaceTexture != null) {
                mIsUpdateFrame = false;
                //更新SurfaceTexture中的图片内容
                mSurfaceTexture.updateTexImage();
                // Draws the newly latched image through the FilterFBOTexture that Connect built
                // with both the Unity and the OES texture ids.
                mFilterFBOTexture.draw();
            }
        } catch (IllegalStateException e) {
            Log.i(TAG, "updateTexture: IllegalStateException "+e.toString() );
        }
    }

    /**
     * The caller polls this to decide whether to call updateTexture.
     */
    public boolean isUpdateFrame() {
        return mIsUpdateFrame;
    }

}
