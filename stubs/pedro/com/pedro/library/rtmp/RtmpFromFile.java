/*
 * Stand-in for the RTMP library's RtmpFromFile, with only the members RtmpEngine calls. It does
 * not decode, encode or mux: it connects to the host and port of an rtmp:// URL (1935 when none),
 * sends "PUBLISH <path>" and reads "OK" or "REFUSED" (the protocol of stubs/RtmpServer.java), then
 * sends the file's bytes paced at the video bitrate, reporting the measured bitrate. At the file's
 * end it tells the video decoder interface, or starts the file again in loop mode.
 */
package com.pedro.library.rtmp;

import android.content.Context;

import com.pedro.common.ConnectChecker;
import com.pedro.encoder.input.decoder.AudioDecoderInterface;
import com.pedro.encoder.input.decoder.VideoDecoderInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public class RtmpFromFile {

    private final ConnectChecker checker;
    private final VideoDecoderInterface videoEnd;
    private String path;
    private int bitrate;
    private boolean loop;
    private volatile boolean streaming;
    private volatile Socket socket;

    public RtmpFromFile(Context context, ConnectChecker checker, VideoDecoderInterface video,
                        AudioDecoderInterface audio) {
        this.checker = checker;
        this.videoEnd = video;
    }

    /** Refuses a missing or empty file. */
    public boolean prepareVideo(String filePath, int bitRate, int rotation) throws IOException {
        path = filePath;
        bitrate = bitRate;
        return new File(filePath).length() > 0;
    }

    /** The file's bytes are sent whole, so audio only needs the file to be readable. */
    public boolean prepareAudio(String filePath, int bitRate) throws IOException {
        if (!new File(filePath).canRead()) throw new IOException("No audio in " + filePath);
        return true;
    }

    public void setLoopMode(boolean loopMode) { loop = loopMode; }

    public boolean isStreaming() { return streaming; }

    public void startStream(String url) {
        streaming = true;
        new Thread(() -> send(url), "rtmp-from-file").start();
    }

    public void stopStream() {
        if (!streaming) return;
        streaming = false;
        close();
        checker.onDisconnect();
    }

    private void send(String url) {
        checker.onConnectionStarted(url);
        try {
            URI uri = URI.create(url);
            if (!"rtmp".equals(uri.getScheme()) || uri.getHost() == null)
                throw new IOException("Endpoint malformed, should be: rtmp://ip:port/appname/streamname");
            Socket s = new Socket();
            socket = s;
            s.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 1935 : uri.getPort()), 5000);
            OutputStream out = s.getOutputStream();
            out.write(("PUBLISH " + uri.getPath() + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            String answer = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (!"OK".equals(answer)) {
                if ("REFUSED".equals(answer)) checker.onAuthError();
                else fail("The server closed the connection.");
                return;
            }
            checker.onAuthSuccess();
            checker.onConnectionSuccess();
            // One tenth of a second's worth of bytes at a time, each sent when its time comes.
            byte[] buf = new byte[Math.max(1, bitrate / 80)];
            long sent = 0, start = System.currentTimeMillis();
            do {
                try (InputStream in = new FileInputStream(path)) {
                    int n;
                    while (streaming && (n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        sent += n;
                        long due = start + sent * 8000 / bitrate;
                        long wait = due - System.currentTimeMillis();
                        if (wait > 0) Thread.sleep(wait);
                        if (streaming) checker.onNewBitrate(sent * 8000 / Math.max(1, System.currentTimeMillis() - start));
                    }
                }
            } while (streaming && loop);
            if (streaming) videoEnd.onVideoDecoderFinished();
        } catch (IOException | RuntimeException | InterruptedException e) {
            if (streaming) fail(e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    private void fail(String reason) {
        streaming = false;
        close();
        checker.onConnectionFailed(reason);
    }

    private void close() {
        Socket s = socket;
        try {
            if (s != null) s.close();
        } catch (IOException ignored) {
        }
    }
}
