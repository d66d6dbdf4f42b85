/*
 * Stand-in for the AAC decoder library's MultiPlayer (native code, served by no registry here). It
 * reads an ICY stream over HTTP on its own thread; there is no decoder or audio device, so the
 * audio bytes are counted, not played. It reports the buffer and the stream's metadata.
 */
package com.spoledge.aacdecoder;

import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultiPlayer {
    private static final Pattern PAIR = Pattern.compile("(\\w+)='(.*?)';");

    private final PlayerCallback callback;
    private final int audioBufferCapacityMs;
    private Thread reader;
    private volatile boolean stopped;
    private volatile HttpURLConnection connection;

    public MultiPlayer(PlayerCallback callback, int audioBufferCapacityMs, int decodeBufferCapacityMs) {
        this.callback = callback;
        this.audioBufferCapacityMs = audioBufferCapacityMs;
    }

    public void playAsync(String url) {
        stopped = false;
        reader = new Thread(() -> play(url));
        reader.start();
    }

    /**
     * Ends the reading and waits for its thread, so that its playerStopped comes before any later
     * play's callbacks.
     */
    public void stop() {
        stopped = true;
        if (connection != null) connection.disconnect();
        try {
            if (reader != null) reader.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void play(String url) {
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Icy-MetaData", "1");
            DataInputStream in = new DataInputStream(connection.getInputStream());
            int metaint = connection.getHeaderFieldInt("icy-metaint", 0);
            int bitrate = connection.getHeaderFieldInt("icy-br", 128);
            callback.playerStarted();
            byte[] buffer = new byte[4096];
            long audioBytes = 0;
            int untilMetadata = metaint;
            while (!stopped) {
                int n = in.read(buffer, 0, metaint > 0 ? Math.min(buffer.length, untilMetadata) : buffer.length);
                if (n < 0) break;
                audioBytes += n;
                // kbit/s: bytes * 8 / bitrate gives milliseconds
                callback.playerPCMFeedBuffer(true, (int) Math.min(audioBytes * 8 / bitrate, audioBufferCapacityMs), audioBufferCapacityMs);
                untilMetadata -= n;
                if (metaint > 0 && untilMetadata == 0) {
                    byte[] metadata = new byte[in.readUnsignedByte() * 16];
                    in.readFully(metadata);
                    Matcher pair = PAIR.matcher(new String(metadata, "UTF-8"));
                    while (pair.find()) callback.playerMetadata(pair.group(1), pair.group(2));
                    untilMetadata = metaint;
                }
            }
        } catch (Exception e) {
            if (!stopped) callback.playerException(e);
        } finally {
            if (connection != null) connection.disconnect();
            callback.playerStopped(0);
        }
    }
}
