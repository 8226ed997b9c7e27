/*
 * Wraps an RtmpFromFile sender that decodes one local file and pushes it to an RTMP URL. It keeps
 * a string state (idle, connecting, live or error) and the latest bitrate. start first tears down
 * any earlier sender. Connection callbacks and the video decoder's end signal then update the
 * state, and each change reaches the listener through a post to the main looper.
 */
package my.garmerel.studio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pedro.common.ConnectChecker;
import com.pedro.encoder.input.decoder.AudioDecoderInterface;
import com.pedro.encoder.input.decoder.VideoDecoderInterface;
import com.pedro.library.rtmp.RtmpFromFile;

import java.io.File;
import java.io.IOException;

// Streams one local file to an RTMP server and reports state changes to a listener.
final class RtmpEngine {

    /**
     * State strings that MainActivity sends to the page as liveState.
     */
    static final String STATE_IDLE = "idle";
    static final String STATE_CONNECTING = "connecting";
    static final String STATE_LIVE = "live";
    static final String STATE_ERROR = "error";

    interface Listener {
        // Called when the file has played to its end (index -1) and is not looping.
        void onItemFinished(int index);

        // Every state change, and every bitrate update while live.
        void onLiveState(String state, String detail, long bitratePerSecond);
    }

    private final Context context;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private RtmpFromFile stream;
    /**
     * Whether the current file loops; when true, the end-of-file signal is not passed on.
     */
    private boolean loopOne;
    private long bitrate;
    /**
     * Counts the senders that release has dropped; each sender's callbacks carry the count from
     * its start, so a late failure from a dropped sender leaves the current one alone.
     */
    private volatile int released;

    /**
     * Set on whichever thread calls setState, while the listener calls always run on the main
     * looper.
     */
    private String state = STATE_IDLE;

    RtmpEngine(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    String state() { return state; }

    long bitrate() { return bitrate; }

    boolean isLive() {
        RtmpFromFile s = stream;
        return s != null && s.isStreaming();
    }

    // ----- playing -----------------------------------------------------------------

    // Streams one file at a time.
    void start(File file, String url, int videoBitrate, int rotation, boolean repeat) {
        // stop reports idle first, so the listener sees idle and then connecting.
        stop();
        loopOne = repeat;
        bitrate = 0;
        setState(STATE_CONNECTING, "");

        try {
            RtmpFromFile s = new RtmpFromFile(context, connectChecker(), videoDecoder(), audioDecoder());
            stream = s;

            // Video must prepare or the stream is abandoned. Audio is optional, with a fixed
            // bitrate of 128 * 1024 = 131072.
            boolean videoReady = s.prepareVideo(file.getAbsolutePath(), videoBitrate, rotation);

            try {
                s.prepareAudio(file.getAbsolutePath(), 128 * 1024);
            } catch (IOException audioMissing) {
                // Without usable audio the video is still streamed.
            }

            // Checked after audio preparation, so both failure paths report the error and release
            // in the same place.
            if (!videoReady) {
                setState(STATE_ERROR, "This phone cannot encode that video. Try a 720p or smaller clip.");
                release();
                return;
            }

            s.setLoopMode(repeat);
            s.startStream(url);
        } catch (IOException | RuntimeException e) {
            // Any IO or runtime failure during setup ends in the error state, with the exception
            // message or, when that is empty, the class name.
            setState(STATE_ERROR, message(e));
            release();
        }
    }

    void stop() {
        if (stream != null) {
            try {
                if (stream.isStreaming()) stream.stopStream();
            } catch (Throwable ignored) {
            }
        }
        release();
        bitrate = 0;
        setState(STATE_IDLE, "");
    }

    void stopIfLive() {
        if (isLive()) stop();
    }

    /**
     * Stops and drops the sender without changing state, so each caller chooses the state it
     * reports.
     */
    private void release() {
        if (stream != null) {
            try {
                stream.stopStream();
            } catch (Throwable ignored) {
            }
            stream = null;
            released++;
        }
    }

    private void setState(String s, String detail) {
        state = s;
        // s and detail are captured now, but bitrate is read from the field when the posted call
        // runs.
        main.post(() -> listener.onLiveState(s, detail == null ? "" : detail, bitrate));
    }

    private static String message(Throwable t) {
        String m = t.getMessage();
        return m == null || m.isEmpty() ? t.getClass().getSimpleName() : m;
    }

    // ----- callbacks from the sender ------------------------------------------------

    private ConnectChecker connectChecker() {
        int sender = released;
        return new ConnectChecker() {
            @Override public void onConnectionStarted(String u) {
                setState(STATE_CONNECTING, "");
            }

            @Override public void onConnectionSuccess() {
                setState(STATE_LIVE, "");
            }

            @Override public void onConnectionFailed(String reason) {
                if (sender != released) return;
                setState(STATE_ERROR, reason == null ? "" : reason);
                release();
            }

            @Override public void onDisconnect() {
                // A disconnect after an error keeps the error state, so the error message is not
                // replaced by idle.
                if (sender != released) return;
                if (!STATE_ERROR.equals(state)) setState(STATE_IDLE, "");
            }

            @Override public void onAuthError() {
                if (sender != released) return;
                setState(STATE_ERROR, "The stream key was refused. Copy it again from the LIVE page.");
                release();
            }

            @Override public void onAuthSuccess() {
            }

            // Bitrate updates keep the current state and send an empty detail.
            @Override public void onNewBitrate(long b) {
                bitrate = b;
                main.post(() -> listener.onLiveState(state, "", b));
            }
        };
    }

    private VideoDecoderInterface videoDecoder() {
        return () -> {
            if (!loopOne) {
                // Tells the listener the file has ended unless it is looping.
                main.post(() -> listener.onItemFinished(-1));
            }
        };
    }

    /**
     * The audio decoder's end is ignored; only the video decoder reports a finished item.
     */
    private AudioDecoderInterface audioDecoder() {
        return () -> {
        };
    }
}
