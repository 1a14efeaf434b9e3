package example;

import android.app.Activity;
import android.opengl.GLES20;
import android.os.Looper;

import com.video.cy.AndroidVideoPlugin;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Plays Unity's part for the plug-in, and no more: Unity's Activity (under Robolectric), the
 * plug-in created with it and its methods called by name as Unity's Java bridge calls them. The
 * UnityPlayer stand-in prints each message that Unity would receive. The JSON options file is the
 * first argument. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    public static void main(String[] args) {
        System.setProperty("example.options", args[0]);
        Result result = new JUnitCore().run(UnityExample.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static void unity(AndroidVideoPlugin plugin, String name, Object... args) throws Exception {
        System.out.println("Unity calls " + name);
        for (Method method : AndroidVideoPlugin.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                method.invoke(plugin, args);
            }
        }
        Thread.sleep(100);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String options = new String(Files.readAllBytes(Paths.get(System.getProperty("example.options"))), StandardCharsets.UTF_8);
        AndroidVideoPlugin plugin = new AndroidVideoPlugin(activity);
        int[] unityTexture = new int[1];
        GLES20.glGenTextures(1, unityTexture, 0);

        unity(plugin, "InitForJson", options);
        unity(plugin, "Connect", unityTexture[0], 320, 240, "field-device", 1, 0);
        // The engine reports latency every 25 frames (1 s) of the stream it sends.
        Thread.sleep(1500);
        for (int frame = 0; frame < 3; frame++) {
            unity(plugin, "updateTexture");
        }
        unity(plugin, "SendControllerData", "field-device", "{\"steer\":0.5}", 0);
        unity(plugin, "RequestPermission", "field-device", 1);
        unity(plugin, "AudioMute", "field-device", true);
        unity(plugin, "LocalaudioMute", true);
        unity(plugin, "DisConnectAll");
        unity(plugin, "release");
    }
}
