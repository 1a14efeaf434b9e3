package example;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import com.tencent.trro.RemoteTextureView;
import com.tencent.trro.api.TrroConnectParam;
import com.tencent.trro.api.TrroRemote;
import com.tencent.trro.api.TrroRemoteListener;
import com.tencent.trro.rtmp.ui.TXCloudVideoView;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Uses the SDK as an app would, in an Activity under Robolectric (which plays Android here), with
 * the engine stand-in behind it. The JSON options file is the first argument; TRRO_REMOTE_VIDEO
 * names the H.264 file that the stand-in's device streams. Not a test: it prints and asserts
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    public static void main(String[] args) {
        System.setProperty("example.options", args[0]);
        Result result = new JUnitCore().run(SdkExample.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static void print(String what, Object result) {
        System.out.println(what + " -> " + result);
    }

    /** A listener that prints each event with its arguments. */
    static TrroRemoteListener printingListener() {
        Object identity = new Object();
        return (TrroRemoteListener) Proxy.newProxyInstance(TrroRemoteListener.class.getClassLoader(),
                new Class<?>[]{TrroRemoteListener.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) return method.invoke(identity, args);
                    List<Object> shown = new ArrayList<>();
                    for (Object arg : args) shown.add(arg instanceof byte[] ? ((byte[]) arg).length + " bytes" : arg);
                    System.out.println("event " + method.getName() + shown);
                    return null;
                });
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String options = new String(Files.readAllBytes(Paths.get(System.getProperty("example.options"))), StandardCharsets.UTF_8);
        String dir = activity.getExternalFilesDir(null).getPath() + "/";
        // The phone's H.264 decoder: Robolectric's Android has none until one is listed, and its
        // input buffers are 512 bytes unless set.
        ShadowMediaCodec.addDecoder("example.avc.decoder", new ShadowMediaCodec.CodecConfig(1 << 20, 0, (in, out) -> { }));
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("example.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());

        TrroRemote remote = TrroRemote.getInstance();
        remote.setListener(printingListener());
        print("initWithJson", remote.initWithJson(activity, options));
        remote.setPreferredCodecName("example.avc.decoder");
        TXCloudVideoView videoView = new TXCloudVideoView(activity);
        activity.setContentView(videoView);
        remote.startRecord(1, dir);
        remote.connect("field-device", new TrroConnectParam.Builder().connFd(1).streamId(0).videoView(videoView).build());
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // Android makes the texture view's surface when it first draws it; Robolectric draws
        // nothing, so the example hands it over as Android would.
        RemoteTextureView textureView = (RemoteTextureView) videoView.getGLSurfaceView();
        SurfaceTexture texture = new SurfaceTexture(1);
        textureView.setSurfaceTexture(texture);
        textureView.layout(0, 0, 320, 240);
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 320, 240);
        Thread.sleep(2000);
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        String recording = remote.stopRecord(1);
        print("stopRecord", recording + " (" + new java.io.File(recording).length() + " bytes)");
        print("createSnapShot", remote.createSnapShot(1, dir));
        print("sendControlData", remote.sendControlData("field-device", "hello".getBytes(StandardCharsets.UTF_8), 5));
        print("getGwList", remote.getGwList());
        print("getGwInfo", remote.getGwInfo("field-device"));
        print("diagRequest", remote.diagRequest("field-device"));
        print("disconnectAll", remote.disconnectAll());
        remote.destroy();
        print("destroy", "done");
    }
}
