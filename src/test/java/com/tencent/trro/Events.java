package com.tencent.trro;

import static org.junit.Assert.fail;

import com.tencent.trro.api.TrroRemoteListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A TrroRemoteListener that records each event as its name followed by its arguments. */
public class Events {
    public final List<List<Object>> calls = new CopyOnWriteArrayList<>();

    public TrroRemoteListener listener() {
        return (TrroRemoteListener) Proxy.newProxyInstance(TrroRemoteListener.class.getClassLoader(),
                new Class<?>[]{TrroRemoteListener.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
                    List<Object> call = new ArrayList<>();
                    call.add(method.getName());
                    if (args != null) call.addAll(Arrays.asList(args));
                    calls.add(call);
                    return null;
                });
    }

    /** Writes the file that the engine stand-in streams: groups of SPS, PPS, a key frame and 9 P frames. */
    public static File writeVideo(int keyFrames) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < keyFrames; i++) {
            out.write(RecordingTest.concat(RecordingTest.SPS, RecordingTest.PPS, RecordingTest.IDR));
            for (int j = 0; j < 9; j++) out.write(RecordingTest.P);
        }
        File video = new File(System.getenv("TRRO_REMOTE_VIDEO"));
        Files.write(video.toPath(), out.toByteArray());
        return video;
    }

    /** Waits up to 5 s for an event that starts with name and these arguments; returns its arguments. */
    public List<Object> await(Object... start) throws InterruptedException {
        List<Object> expected = Arrays.asList(start);
        for (int i = 0; i < 500; i++) {
            for (List<Object> call : calls) {
                if (call.size() >= expected.size() && call.subList(0, expected.size()).equals(expected)) {
                    return call.subList(1, call.size());
                }
            }
            Thread.sleep(10);
        }
        fail("no " + expected + " in " + calls);
        return null;
    }
}
