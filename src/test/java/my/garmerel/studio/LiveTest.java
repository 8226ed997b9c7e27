/*
 * Live streaming tests against stubs/RtmpServer.java, which is started expecting the stream key
 * "key" and prints one line per connection. StreamService is started directly, past the licence
 * gate, and the state the page receives shows the outcome.
 */
package my.garmerel.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;

public class LiveTest extends Phone {

    /** The live state the page gets when it next asks. */
    JSONObject live(String url) throws Exception {
        // 800 kbps with rotation 0; after 400 ms, going to the show page makes the page receive
        // fresh state.
        startLive(url, 800, 0);
        idle(400);
        bridge().gotoPage("show");
        idle(0);
        return AppTest.state();
    }

    /** The server's next line, or "" when none comes within ten seconds. */
    static String line(BufferedReader server) throws Exception {
        // Polls ready() rather than calling readLine, which would block indefinitely when the
        // server prints nothing.
        for (int i = 0; i < 100 && !server.ready(); i++) Thread.sleep(100);
        return server.ready() ? server.readLine() : "";
    }

    @Test public void goingLiveLoopsTheVideosUntilStopped() throws Exception {
        BufferedReader server = stub("RtmpServer", "key");
        String url = "rtmp://127.0.0.1:" + port(server) + "/live/key";
        open();
        pick(20, "one.mp4", 30000);
        // The image sits between the videos, but the server sees only the two videos, in order,
        // one connection each, and a third connection starts the loop again.
        pick(20, "photo.png", 5000);
        pick(20, "two.mp4", 20000);
        JSONObject s = live(url);
        assertEquals("live", s.getString("liveState"));
        idle(1000);
        // The notification rate must be between 700 and 899 kbps, around the 800 asked for.
        assertTrue(log.toString(), log.stream().anyMatch(l -> l.matches("notification Live · [78]\\d\\d kbps")));
        bridge().stopLive();
        idle(200);
        assertEquals("connection 1 /live/key: 30000 bytes", line(server));
        assertEquals("connection 2 /live/key: 20000 bytes", line(server));
        assertTrue(line(server).startsWith("connection 3 /live/key: "));
        bridge().gotoPage("show");
        idle(0);
        assertEquals("idle", AppTest.state().getString("liveState"));
        assertEquals(0, AppTest.state().getLong("liveBps"));
    }

    @Test public void liveErrorsAreShown() throws Exception {
        BufferedReader server = stub("RtmpServer", "key");
        int port = port(server), closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        open();
        // The errors are checked in turn: no items, then an empty URL, then a key the server
        // refuses, then a closed port.
        assertEquals("Add a product video first.", live("rtmp://127.0.0.1:" + port + "/live/key").getString("liveDetail"));
        pick(20, "one.mp4", 30000);
        assertEquals("Paste the server URL and stream key first.", live("").getString("liveDetail"));
        JSONObject s = live("rtmp://127.0.0.1:" + port + "/live/wrong");
        assertEquals("error", s.getString("liveState"));
        assertEquals("The stream key was refused. Copy it again from the LIVE page.", s.getString("liveDetail"));
        assertEquals("connection 1 /live/wrong: refused", line(server));
        s = live("rtmp://127.0.0.1:" + closed + "/live/key");
        assertEquals("error", s.getString("liveState"));
        assertTrue(s.getString("liveDetail"), s.getString("liveDetail").contains("refused"));
    }
}
