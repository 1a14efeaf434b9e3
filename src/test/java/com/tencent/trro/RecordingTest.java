/*
 * Drives VideoRecorderManager directly with hand-built eight-byte frames, each a four-byte start
 * code followed by four bytes named for its kind. Writing happens away from the test thread, so
 * the test polls the file before stopping. It then checks what was kept and dropped, the file
 * name, a stop for a connection that never started, and what happens when recording starts twice.
 */
package com.tencent.trro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1e};
    static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
    static final byte[] SEI = {0, 0, 0, 1, 0x06, 0x05, 0x11, 0x22};
    static final byte[] IDR = {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x21};
    static final byte[] P = {0, 0, 0, 1, 0x41, (byte) 0x9a, 0x33, 0x44};

    static byte[] concat(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // The three-argument write is used because, unlike write(byte[]), it declares no
        // IOException.
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    /**
     * Only the key flag and the bytes vary; every frame is 640x480 with codec 0.
     */
    static EncodeConsumer.EncodedFrame frame(boolean key, byte[] data) {
        return new EncodeConsumer.EncodedFrame.EncodedFrameBuilder().setData(data).setLength(data.length)
                .setWidth(640).setHeight(480).setKeyFrame(key).setCodec(0).build();
    }

    /**
     * Returns the first offset where part occurs in data, or -1; for example, P inside concat(SEI,
     * P) is found at 8. On a mismatch, continue outer moves on to the next start offset.
     */
    static int indexOf(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }

    @Test
    public void recordingWritesFramesFromTheFirstKeyFrameWithoutSei() throws Exception {
        File dir = Files.createTempDirectory("rec").toFile();
        VideoRecorderManager recorder = new VideoRecorderManager();
        recorder.startRecording(3, dir.getPath() + "/");
        assertTrue(recorder.isRecording(3));

        byte[] early = {0, 0, 0, 1, 0x41, 0x77, 0x77, 0x77};
        // A P frame before any key frame, which must not show up in the file.
        recorder.enqueueFrame(3, frame(false, early));
        recorder.enqueueFrame(3, frame(true, concat(SPS, PPS, SEI, IDR)));
        // Connection 4 was never started, so this frame belongs to no recording and
        // stopRecording(4) later returns "".
        recorder.enqueueFrame(4, frame(true, concat(SPS, PPS, IDR)));
        // A frame cut short after its start code is dropped and the next one is still written.
        recorder.enqueueFrame(3, frame(false, new byte[]{0, 0, 0, 1}));
        recorder.enqueueFrame(3, frame(false, concat(SEI, P)));
        File file = new File(recorder.filePaths.get(3));
        // Polls up to 500 × 10 ms = 5 s until the P bytes reach the file.
        for (int i = 0; i < 500 && indexOf(Files.readAllBytes(file.toPath()), P) < 0; i++) Thread.sleep(10);

        String path = recorder.stopRecording(3);

        assertTrue(path, path.startsWith(dir.getPath() + "/record_fd_3_") && path.endsWith(".mp4"));
        byte[] written = Files.readAllBytes(new File(path).toPath());
        assertTrue(indexOf(written, IDR) >= 0);
        assertTrue(indexOf(written, P) > indexOf(written, IDR));
        // The SEI sent both inside the key frame and before the last P frame must be absent.
        assertEquals(-1, indexOf(written, SEI));
        assertEquals(-1, indexOf(written, early));
        assertFalse(recorder.isRecording(3));
        assertEquals("", recorder.stopRecording(4));

        // Starting again while recording finishes the running recording first.
        recorder.startRecording(3, dir.getPath() + "/");
        // The consumer of the first recording, kept so the test can check that it has stopped once
        // the second start returns.
        EncodeConsumer running = recorder.consumers.get(3);
        recorder.startRecording(3, dir.getPath() + "/");
        assertFalse(running.isAlive());
        recorder.stopRecording(3);
    }
}
