/*
 * Keeps one recording per connection handle, each an EncodeConsumer thread feeding a
 * MediaMuxerUtil writer. startRecording builds a timestamped file path, stores consumer, writer
 * and path under the handle and starts the consumer. enqueueFrame passes encoded frames to that
 * handle's consumer, dropping them when none exists. stopRecording stops the writer, interrupts
 * and joins the consumer and returns the path.
 */
package com.tencent.trro;

import java.util.HashMap;

public class VideoRecorderManager {
    public final HashMap<Integer, EncodeConsumer> consumers = new HashMap<>();
    public final HashMap<Integer, MediaMuxerUtil> fileWriters = new HashMap<>();
    public final HashMap<Integer, String> filePaths = new HashMap<>();

    public void enqueueFrame(final int connFd, final EncodeConsumer.EncodedFrame frame){
        EncodeConsumer consumer = this.consumers.get(connFd);
        if (consumer != null) {
            try {
                consumer.enqueue(frame);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void startRecording(int connFd, String path) {
        // A recording already running for connFd is finished first.
        if (isRecording(connFd)) {
            stopRecording(connFd);
        }
        // path is used as a plain prefix, so it needs its own trailing separator: "dir/" with
        // connFd 3 gives "dir/record_fd_3_<millis>.mp4".
        final String filePath = path + "record_fd_" + connFd + "_" + System.currentTimeMillis() + ".mp4";
        TrroLog.logInfo("VideoRecorder", "start fd:" + connFd + " setFilePath" +filePath);
        filePaths.put(connFd, filePath);
        EncodeConsumer consumer = new EncodeConsumer();
        consumers.put(connFd, consumer);
        MediaMuxerUtil fileWriter = new MediaMuxerUtil(filePath);
        fileWriters.put(connFd,fileWriter);
        TrroLog.logInfo("VideoRecorder", "setTmpuMuxer");
        consumer.setMuxer(fileWriter);
        consumer.start();
    }

    public boolean isRecording(int connFd) {
        // A consumer thread that has ended counts as not recording, even though its map entries
        // remain.
        return consumers.get(connFd) != null && consumers.get(connFd).isAlive();
    }

    public String stopRecording(int connFd) {
        TrroLog.logInfo("VideoRecorder", "stop");
        EncodeConsumer consumer = consumers.get(connFd);
        MediaMuxerUtil fileWriter = fileWriters.get(connFd);
        if (consumer == null || fileWriter == null) {
            // An empty string means no recording was ever started for connFd.
            return "";
        }

        fileWriter.stopMuxer();
        consumer.requestStop();
        try {
            // The interrupt comes before join, which waits with no timeout for the consumer to
            // end.
            consumer.interrupt();
            consumer.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return filePaths.get(connFd);
    }
}
