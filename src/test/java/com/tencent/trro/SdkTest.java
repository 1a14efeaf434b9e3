/*
 * Tests drive the SDK through the TrroRemote singleton under Robolectric, with impl being the same
 * object cast to TrroRemoteImpl so its internal maps and flags can be read. Each test starts with
 * init, which loads JSON and installs the Events listener, and ends with destroy, which tears the
 * singleton down and deletes the video file. Tests connect, disconnect, send data, capture audio,
 * decode and record, then check what the listener recorded in events.calls through events.await.
 * Render views are built on the main looper and the decoder switches over asynchronously, so tests
 * alternate idleMainLooper with polling loops over impl's fields.
 */
package com.tencent.trro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.Surface;

import com.tencent.trro.api.ExperimentOptions;
import com.tencent.trro.api.GateWayList;
import com.tencent.trro.api.GwInfo;
import com.tencent.trro.api.TrroConnectParam;
import com.tencent.trro.api.TrroOptions;
import com.tencent.trro.api.TrroRemote;
import com.tencent.trro.rtmp.ui.TXCloudVideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView;

/** The SDK's jobs through TrroRemote.getInstance(), with the engine stand-in behind them. */
@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    /**
     * Configuration used by every test; its sdk_mode value is what getGwInfo later reports through
     * getSdkMode in gatewaysComeFromTheConnectedPeers.
     */
    static final String JSON = "{\"device_id\":\"viewer\",\"password\":\"pw\",\"projectid\":\"p\",\"sdk_mode\":\"server2\"}";
    /**
     * onState's last argument: 1 once a connection is up, 0 once it is down.
     */
    static final int CONNECTED = 1;
    static final int DISCONNECTED = 0;
    final Context context = RuntimeEnvironment.getApplication();
    final TrroRemote remote = TrroRemote.getInstance();
    final TrroRemoteImpl impl = (TrroRemoteImpl) remote;
    final Events events = new Events();
    /**
     * Path comes from the TRRO_REMOTE_VIDEO environment variable, and new File throws
     * NullPointerException if it is unset; destroy deletes it so no test sees another's frames.
     */
    final File video = new File(System.getenv("TRRO_REMOTE_VIDEO"));

    @Before
    public void init() {
        // initWithJson returns 1 on success; tests that call an init method again re-initialize an
        // already initialized singleton.
        assertEquals(1, remote.initWithJson(context, JSON));
        // Events records each listener callback into events.calls, which both await and the
        // noneMatch checks scan.
        remote.setListener(events.listener());
    }

    @After
    public void destroy() {
        remote.destroy();
        video.delete();
    }

    /**
     * The stream id is the last digit of connFd, e.g. 22 gives 2; onState awaits list that id
     * before connFd, as in ("field-1", 2, 12, CONNECTED).
     */
    static TrroConnectParam.Builder param(int connFd) {
        return new TrroConnectParam.Builder().connFd(connFd).streamId(connFd % 10);
    }

    /**
     * Runs everything posted to the main looper; tests call it after a videoView connect before
     * reading the host's render view, and after switchDecoder so view rebuilds run.
     */
    static void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initFromJsonOrOptions() {
        TrroOptions options = new TrroOptions.Builder().deviceId("viewer").projectid("p").password("pw").build();
        assertEquals(1, remote.initWithOptions(context, options));
        // Bad input is rejected with IllegalArgumentException, not with a return code: an empty
        // JSON string here, null options below.
        assertThrows(IllegalArgumentException.class, () -> remote.initWithJson(context, ""));
        assertThrows(IllegalArgumentException.class, () -> remote.initWithOptions(context, null));

        // Simulates missing external storage; getTrroDir then falls back to the cache directory
        // plus "/trro/".
        Context noExternalStorage = new ContextWrapper(context) {
            @Override
            public File getExternalFilesDir(String type) {
                return null;
            }
        };
        String trroDir = impl.getTrroDir(noExternalStorage);
        assertEquals(context.getCacheDir().getPath() + "/trro/", trroDir);
        assertEquals(1, remote.initWithJson(noExternalStorage, JSON));
        // Initializing with that context writes the certificate file into the fallback directory.
        assertTrue(new File(trroDir + TrroOptions.getCertificateFileName()).exists());
    }

    @Test
    public void connectWithSurfaceTextureOrNeither() throws Exception {
        remote.connect("field-1", param(11).surface(new Surface(new SurfaceTexture(1))).build());
        remote.connect("field-1", param(12).previewTexture(new SurfaceTexture(2)).build());
        remote.connect("field-1", param(13).build());
        events.await("onState", "field-1", 1, 11, CONNECTED);
        events.await("onState", "field-1", 2, 12, CONNECTED);
        events.await("onState", "field-1", 3, 13, CONNECTED);
        // All three connections come up, but only the two given a Surface or SurfaceTexture get an
        // entry in impl.surfaces.
        assertEquals(2, impl.surfaces.size());
    }

    @Test
    public void videoViewBuildsEachRenderViewAndConnectsOnceItsSurfaceExists() throws Exception {
        TXCloudVideoView surfaceHost = new TXCloudVideoView(context);
        // With false the host builds a RatioSurfaceView, and connFd 21 is not reported connected
        // until surfaceCreated hands it a Surface through the fake holder.
        surfaceHost.useTextureView(false);
        remote.connect("field-2", param(21).videoView(surfaceHost).build());
        idleMainLooper();
        RatioSurfaceView surfaceView = surfaceHost.getSurfaceView();
        Surface surface = new Surface(new SurfaceTexture(5));
        surfaceView.surfaceCreated(new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        });
        events.await("onState", "field-2", 1, 21, CONNECTED);

        TXCloudVideoView textureHost = new TXCloudVideoView(context);
        textureHost.useTextureView(true);
        remote.connect("field-2", param(22).videoView(textureHost).build());
        idleMainLooper();
        RemoteTextureView textureView = (RemoteTextureView) textureHost.getGLSurfaceView();
        // No callback mentions 22 yet: the connect waits for the texture view's surface.
        assertTrue(events.calls.stream().noneMatch(call -> call.contains(22)));
        // Another connect, with a list that is not an ArrayList, before 22's surface exists.
        remote.connect("field-2", List.of(param(24).build()));
        SurfaceTexture texture = new SurfaceTexture(3);
        textureView.setSurfaceTexture(texture);
        textureView.layout(0, 0, 64, 48);
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 64, 48);
        events.await("onState", "field-2", 2, 22, CONNECTED);
        // impl.surfaces is keyed by connFd and holds the Surface the texture view created from the
        // available texture.
        assertSame(textureView.getSurface(), impl.surfaces.get(22));
        File dir = Files.createTempDirectory("snap").toFile();
        // createSnapShot returns the path of a .png written into the given directory.
        assertTrue(remote.createSnapShot(22, dir.getPath()).endsWith(".png"));

        TXCloudVideoView nightHost = new TXCloudVideoView(context);
        remote.connect("field-2", param(23).videoView(nightHost).nightVisionEnabled(true).build());
        idleMainLooper();
        // With night vision and the default host, the first child is a VideoGLSurfaceView; calling
        // its renderer's onSurfaceCreated with nulls lets connFd 23 finish connecting.
        VideoGLSurfaceView glView = (VideoGLSurfaceView) nightHost.getChildAt(0);
        glView.render.onSurfaceCreated(null, null);
        events.await("onState", "field-2", 3, 23, CONNECTED);
        assertNotNull(impl.surfaces.get(23));
    }

    @Test
    public void disconnectOneAllThenDestroy() throws Exception {
        // connFds 31 to 34 become streams 1 to 4 of one field device.
        for (int connFd = 31; connFd <= 34; connFd++) remote.connect("field-3", param(connFd).build());
        remote.disconnect(31);
        events.await("onState", "field-3", 1, 31, DISCONNECTED);
        // disconnect affects only its own connFd: 32 has no DISCONNECTED state yet.
        assertTrue(events.calls.stream().noneMatch(call -> call.contains(32) && call.contains(DISCONNECTED)));
        remote.disconnectAll();
        events.await("onState", "field-3", 2, 32, DISCONNECTED);
        events.await("onState", "field-3", 4, 34, DISCONNECTED);

        remote.connect("field-3", param(35).build());
        assertEquals("online", remote.getGwInfo("field-3").getStatus());
        remote.destroy();
        assertEquals("offline", remote.getGwInfo("field-3").getStatus());
        // destroy marks the gateway offline without an onState DISCONNECTED for 35.
        assertTrue(events.calls.stream().noneMatch(call -> call.contains(35) && call.contains(DISCONNECTED)));
    }

    @Test
    public void controlDataAndPermissionRequestsReachTheDevice() throws Exception {
        // sendControlData returns 0 and the device echoes the bytes back as onReportData's second
        // argument.
        assertEquals(0, remote.sendControlData("field-4", "steer".getBytes(), 5));
        List<Object> report = events.await("onReportData", "field-4");
        assertArrayEquals("steer".getBytes(), (byte[]) report.get(1));
        // Empty data with length 0, and an empty device id, both return
        // INVALID_CONTORL_DATA_PARAM's value.
        assertEquals(ErrorCode.INVALID_CONTORL_DATA_PARAM.getValue(), remote.sendControlData("field-4", new byte[0], 0));
        assertEquals(ErrorCode.INVALID_CONTORL_DATA_PARAM.getValue(), remote.sendControlData("", "x".getBytes(), 1));

        remote.setSessionPermissionToken("field-4", "token-1");
        assertEquals(0, remote.requestPermission("field-4", TrroOptions.TrroPermission.kPermissionMaster));
        // The token set beforehand comes back in the JSON together with permission 1 for
        // kPermissionMaster.
        events.await("onOperationPermissionState", "field-4", 1, "{\"permission\":1,\"token\":\"token-1\"}");
        assertEquals(0, remote.fieldDeviceEncodeConfig("field-4", 0, "{\"bps\":1000}"));
        remote.connect("field-4", param(41).build());
        remote.connect("field-4b", param(42).build());
        assertEquals(0, remote.externalAudioData("field-4", new byte[320], 320, 2));
        assertEquals(0, remote.diagRequest("field-4"));
        String diag = (String) events.await("onDiagReport", "diag", 0).get(2);
        // The report, the third argument, lists audio 1 and connFd 41; field-4b's connection 42
        // belongs to another device.
        assertTrue(diag, diag.contains("\"audio\":1,") && diag.contains("\"connFd\":41"));
        remote.diagRequest("nobody");
        // An unknown device gets code -1 and an empty report.
        events.await("onDiagReport", "diag", -1, "");
    }

    @Test
    public void microphoneCaptureReachesTheEngineUntilMuted() throws Exception {
        TrroOptions options = new TrroOptions.Builder().deviceId("viewer").audioEnable(TrroOptions.AUDIO_ENABLE).build();
        // Initializing again with audio enabled creates impl.audioEngine.
        assertEquals(1, remote.initWithOptions(context, options));
        AudioEngine engine = impl.audioEngine;
        assertNotNull(engine);
        remote.connect("field-5", param(51).build());
        remote.connect("field-5", param(52).build());
        events.await("onAudioMediaStateInfo");
        remote.disconnect(51);
        // Capture keeps running while any connection remains: 52 is still up.
        assertTrue(engine.recordThread.isRunning());
        remote.disconnect(52);
        // Closing the last connection stops capture and clears recordThread.
        assertNull(engine.recordThread);
        remote.connect("field-5", param(53).build());
        assertTrue(engine.recordThread.isRunning());

        remote.localAudioMute(true);
        assertNull(engine.recordThread);
        // Muting stops the thread and drops the recorder, setting both to null.
        assertNull(engine.audioRecord);
        // A recorder that could not be set up is not kept for the next start.
        engine.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 3200);
        engine.audioRecord.release();
        // A recorder that was already released makes startCapture return false.
        assertFalse(engine.startCapture());
        remote.localAudioMute(false);
        // Unmuting still starts capture, because the failed recorder was not kept.
        assertTrue(engine.recordThread.isRunning());
    }

    @Test
    public void streamedFramesAreDecodedAndRecorded() throws Exception {
        Events.writeVideo(10);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1280, 720))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        remote.setPreferredCodecName("test.avc.decoder");
        File dir = Files.createTempDirectory("rec").toFile();
        // Recording is requested before connFd 61 connects; the directory path ends with "/".
        remote.startRecord(61, dir.getPath() + "/");

        remote.connect("field-6", param(61).surface(new Surface(new SurfaceTexture(4))).build());
        events.await("onRemoteEncodedFrame", "field-6", 1, 61);
        events.await("onMediaState", 61);
        events.await("onAllLatencyCallback", "field-6", 0);
        // stopRecord returns the recording's path; the file must contain the IDR pattern and, past
        // its start, the P pattern.
        String path = remote.stopRecord(61);
        // Clears the preference so later tests on the singleton get the default codec.
        remote.setPreferredCodecName(null);

        assertEquals("test.avc.decoder", impl.decoders.get(61).codec.getName());
        assertFalse(impl.decoders.get(61).isStopped());
        byte[] written = Files.readAllBytes(new File(path).toPath());
        assertTrue(RecordingTest.indexOf(written, RecordingTest.IDR) >= 0);
        assertTrue(RecordingTest.indexOf(written, RecordingTest.P) > 0);

        VideoDecoder delays = new VideoDecoder(null, 0, "test.avc.decoder");
        delays.frameDelays[0] = 10;
        delays.frameDelays[1] = 30;
        delays.frameIndex = 2;
        // getAverageDelay(n) averages the last n delays before frameIndex: with 10 and 30 at index
        // 2, n=1 gives 30 and n=2 gives (10+30)/2 = 20.
        assertEquals(30, delays.getAverageDelay(1));
        assertEquals(20, delays.getAverageDelay(2));
        delays.release();

        // With the caller's surface and no video view, the engine decodes until it hands back.
        remote.switchDecoder(false);
        // switchDecoder(false) clears externalDecoderEnabled right away; awaitJavaDecoding polls
        // until it is set again.
        assertFalse(impl.externalDecoderEnabled);
        awaitJavaDecoding();
    }

    @Test
    public void decodingLeftToTheEngineComesBackAtTheNextKeyFrame() throws Exception {
        // The stream starts with frames that come before its first key frame.
        Files.write(video.toPath(), RecordingTest.concat(RecordingTest.P, RecordingTest.P, Files.readAllBytes(Events.writeVideo(5).toPath())));
        TXCloudVideoView host = new TXCloudVideoView(context);
        remote.connect("field-7", param(71).videoView(host).build());
        idleMainLooper();
        BaseTextureView streaming = host.getGLSurfaceView();
        SurfaceTexture texture = new SurfaceTexture(7);
        streaming.setSurfaceTexture(texture);
        streaming.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 64, 48);
        // A Java decoder is still created for 71 even though the stream opens with P frames.
        awaitDecoder(71, null);
        idleMainLooper();
        assertSame(streaming, host.getGLSurfaceView());

        // Key frames come every 400 ms: the engine hands decoding back at the next one.
        remote.switchDecoder(false);
        idleMainLooper();
        BaseTextureView engineView = host.getGLSurfaceView();
        // Handing decoding to the engine replaces the host's view with a new one, and the host
        // still has a single child.
        assertNotSame(streaming, engineView);
        assertEquals(1, host.getChildCount());
        awaitJavaDecoding();
        // The rebuild is posted just after the flag is set.
        for (int i = 0; i < 100 && host.getGLSurfaceView() == engineView; i++) {
            Thread.sleep(10);
            idleMainLooper();
        }
        assertNotSame(engineView, host.getGLSurfaceView());
        // The rebuilt view is bound to the same connFd.
        assertEquals(71, host.getGLSurfaceView().connFd);

        // Enabling the software decoder through the experiment API also clears the flag until
        // decoding comes back.
        remote.callExperimentApi(new ExperimentOptions.Builder().enableSoftwareDecoder(true).build());
        assertFalse(impl.externalDecoderEnabled);
        awaitJavaDecoding();
    }

    @Test
    public void aSurfaceMadeAgainGetsANewDecoderAndAReconnectOneView() throws Exception {
        Events.writeVideo(5);
        TXCloudVideoView host = new TXCloudVideoView(context);
        remote.connect("field-10", param(101).videoView(host).build());
        idleMainLooper();
        BaseTextureView view = host.getGLSurfaceView();
        SurfaceTexture texture = new SurfaceTexture(10);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 64, 48);
        VideoDecoder first = awaitDecoder(101, null);
        remote.disconnect(101);
        remote.connect("field-10", param(101).videoView(host).build());
        idleMainLooper();
        // Reconnecting the same connFd with the same host leaves one view, not two.
        assertEquals(1, host.getChildCount());

        // The app goes to the background and back: the surface is destroyed and made again.
        view = host.getGLSurfaceView();
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 64, 48);
        // Each new surface on the new view gets a decoder other than the previous one.
        first = awaitDecoder(101, first);
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(11), 64, 48);
        awaitDecoder(101, first);
    }

    /**
     * Polls up to 200 × 10 ms for connFd's decoder to exist and differ from old, then up to the
     * same time for one more recorded event.
     */
    VideoDecoder awaitDecoder(int connFd, VideoDecoder old) throws InterruptedException {
        for (int i = 0; i < 200 && (impl.decoders.get(connFd) == null || impl.decoders.get(connFd) == old); i++) Thread.sleep(10);
        assertNotNull(impl.decoders.get(connFd));
        assertNotSame(old, impl.decoders.get(connFd));
        // Waits for the next event, so the frame that made the decoder has been pushed to it.
        int seen = events.calls.size();
        for (int i = 0; i < 200 && events.calls.size() == seen; i++) Thread.sleep(10);
        return impl.decoders.get(connFd);
    }

    void awaitJavaDecoding() throws InterruptedException {
        // Polls up to 200 × 10 ms for the flag to come back on.
        for (int i = 0; i < 200 && !impl.externalDecoderEnabled; i++) Thread.sleep(10);
        assertTrue(impl.externalDecoderEnabled);
    }

    @Test
    public void failedConnectReachesOnError() throws Exception {
        remote.connect("", param(81).build());
        // An empty device id fails to connect and reaches onError with CONNETCT_FAILED's value.
        events.await("onError", ErrorCode.CONNETCT_FAILED.getValue());
    }

    @Test
    public void gatewaysComeFromTheConnectedPeers() throws Exception {
        remote.connect("field-9", param(91).build());
        remote.connect("field-9", param(92).build());

        GateWayList list = remote.getGwList();
        assertEquals(0, list.getRet());
        // ret 0 means success, and count matches the gateway array's length.
        assertEquals(list.getCount(), list.getGateways().length);
        GateWayList.Gateways gateway = java.util.Arrays.stream(list.getGateways())
                .filter(g -> g.getDeviceID().equals("field-9")).findFirst().get();
        // field-9's two connects count as two streams.
        assertEquals(2, gateway.getStreams());
        GwInfo info = remote.getGwInfo("field-9");
        assertEquals("online", info.getStatus());
        assertEquals("server2", info.getSdkMode());
        // getGwInfo returns null for a device with no connection.
        assertNull(remote.getGwInfo("nobody"));
    }
}
