/*
 * Tests drive AndroidVideoPlugin on a Robolectric activity the way Unity calls it, and read the
 * plug-in's messages to Unity from System.out, where UnityPlayer.UnitySendMessage prints one line
 * per message. Before each test output is redirected into printed and the plug-in is initialized
 * through InitForJson; afterwards the TrroRemote singleton is destroyed and stdout restored.
 * awaitMessage idles the main looper and re-parses every printed line on each pass, so messages
 * posted to the main thread get delivered and earlier ones stay matchable.
 */
package com.video.cy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tencent.trro.Events;
import com.tencent.trro.TrroRemoteImpl;
import com.tencent.trro.api.TrroRemote;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The plug-in as Unity drives it; Unity's messages are read from what the UnityPlayer stand-in prints. */
@RunWith(RobolectricTestRunner.class)
public class AndroidVideoPluginTest {
    /**
     * What UnityPlayer prints before the JSON payload for object VideoCallUnity, method Message.
     */
    static final String PREFIX = "UnitySendMessage VideoCallUnity.Message: ";
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    final PrintStream stdout = System.out;
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final AndroidVideoPlugin plugin = new AndroidVideoPlugin(activity);

    @Before
    public void captureUnityMessages() throws Exception {
        // Autoflush makes each println land in printed at once.
        System.setOut(new PrintStream(printed, true));
        assertEquals(1, call("InitForJson", "{\"device_id\":\"unity\",\"password\":\"pw\",\"projectid\":\"p\"}"));
    }

    @After
    public void restore() {
        TrroRemote.getInstance().destroy();
        System.setOut(stdout);
    }

    /** Calls a plug-in method by name, private ones too, as Unity's Java bridge does. */
    Object call(String name, Object... args) throws Exception {
        for (Method method : AndroidVideoPlugin.class.getDeclaredMethods()) {
            // Matches on name and argument count only, taking the first declared method that fits;
            // args must suit its parameter types or invoke throws.
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(plugin, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Waits up to 5 s for Unity to get a message with this name; returns it. */
    JSONObject awaitMessage(String name, String key, Object value) throws Exception {
        // 500 passes of 10 ms give the 5 s limit; a null key matches by name alone, otherwise the
        // JSON value must equal value.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (JSONObject message : messages()) {
                if (message.getString("name").equals(name) && (key == null || message.get(key).equals(value))) {
                    return message;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + name + " message in " + printed);
    }

    List<JSONObject> messages() throws Exception {
        List<JSONObject> messages = new ArrayList<>();
        // Lines without the prefix, such as other output, are skipped.
        for (String line : printed.toString().split("\n")) {
            if (line.startsWith(PREFIX)) messages.add(new JSONObject(line.substring(PREFIX.length())));
        }
        return messages;
    }

    @Test
    public void initByFieldsOrJsonTellsUnity() throws Exception {
        // The InitForJson call in setup already produced an init message, so Init by fields brings
        // the count to 2.
        awaitMessage("init", null, null);
        assertEquals(1, call("Init", "unity", "pw", "p", "unity device", 0, 1, 1, 0, 0, 1));
        for (int i = 0; i < 500 && messages().size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, messages().size());
        assertEquals("init", messages().get(1).getString("name"));
    }

    @Test
    public void connectTellsUnityThenTheEngineState() throws Exception {
        plugin.Connect(7, 320, 240, "field-u", 1, 0);
        // Connect's message echoes the texture id 7, and the state message carries connFd 1.
        assertEquals(7, awaitMessage("Connect", null, null).getInt("unityTextureId"));
        JSONObject state = awaitMessage("onState", "connFd", 1);
        assertEquals("field-u", state.getString("gwid"));
        assertEquals(1, state.getInt("state"));

        assertFalse(plugin.isUpdateFrame());
        plugin.onFrameAvailable(null);
        // onFrameAvailable sets the update flag, and updateTexture clears it.
        assertTrue(plugin.isUpdateFrame());
        plugin.updateTexture();
        assertFalse(plugin.isUpdateFrame());
    }

    @Test
    public void engineEventsReachUnityAsJson() throws Exception {
        plugin.SendControllerData("field-u", "steer left", 0);
        JSONObject report = awaitMessage("onReportData", "msg", "steer left");
        // len is the byte length of "steer left", 10.
        assertEquals(10, report.getInt("len"));

        plugin.Connect(8, 320, 240, "", 2, 0);
        // An empty device id fails and Unity gets errorCode -6.
        assertEquals(-6, awaitMessage("onError", null, null).getInt("errorCode"));

        File video = Events.writeVideo(3);
        plugin.Connect(8, 320, 240, "field-u", 4, 0);
        JSONObject latency = awaitMessage("onAllLatencyCallback", null, null);
        video.delete();
        assertTrue(latency.getLong("latency1") >= 0);
        assertEquals(0, latency.getLong("videotime"));
    }

    @Test
    public void disconnectAllThenRelease() throws Exception {
        plugin.Connect(9, 320, 240, "field-u", 3, 0);
        awaitMessage("onState", "state", 1);
        plugin.DisConnectAll();
        awaitMessage("onState", "state", 0);
        // DisConnectAll leaves the singleton with no listener.
        assertNull(((TrroRemoteImpl) TrroRemote.getInstance()).listener);

        plugin.onFrameAvailable(null);
        plugin.release();
        // After release, a frame that arrived earlier no longer counts as pending, and
        // updateTexture still returns without error.
        assertFalse(plugin.isUpdateFrame());
        plugin.updateTexture();
    }
}
