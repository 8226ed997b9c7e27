/*
 * Tests of sign-in, licence checks and sign-out against a local licence server run from
 * stubs/LicenceServer.java. The garmerel.licence property points Licence at it and is cleared
 * after each test, so the next test starts without it.
 */
package my.garmerel.studio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;

public class LicenceTest extends Phone {

    @After public void forgetServer() { System.clearProperty("garmerel.licence"); }

    /** Opens the app against the licence server stand-in. */
    void openWithServer() throws Exception {
        // The stub listens on a free port, and port reads that port from the stub's first output
        // line.
        System.setProperty("garmerel.licence", "http://127.0.0.1:" + port(stub("LicenceServer")));
        open();
    }

    /** Signs in as the user does: tap, send the message the link opens, wait for the next check. */
    void signIn() throws Exception {
        bridge().signIn();
        idle(300);
        new URL(opened).openStream().close();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        idle(300);
    }

    @Test public void signInReturnsToTheShowSignedIn() throws Exception {
        openWithServer();
        signIn();
        // The instruction toast must come just before the link is opened.
        assertEquals("toast Open WhatsApp and send the message. Then wait here.", log.get(log.indexOf("open " + opened) - 1));
        assertEquals("page goto('show')", AppTest.last("page goto"));
        assertEquals("signed-in", AppTest.state().getString("licence"));
    }

    @Test public void checkLicenceAndTrialShowTheRefusal() throws Exception {
        openWithServer();
        // Before sign-in there is no session, so the check stops with a toast; after it, the
        // server refuses both the licence and the trial, and the state stays signed-in.
        bridge().refreshLicence();
        idle(300);
        assertEquals("toast Sign in first.", AppTest.last("toast"));
        signIn();
        bridge().refreshLicence();
        idle(300);
        assertEquals("toast This account has no licence. Buy a plan on the account page.", AppTest.last("toast"));
        bridge().startTrial();
        idle(300);
        assertEquals("toast No trial is available for this account.", AppTest.last("toast"));
        assertEquals("signed-in", AppTest.state().getString("licence"));
    }

    @Test public void signOutReturnsToLogin() throws Exception {
        openWithServer();
        signIn();
        bridge().signOut();
        idle(0);
        assertEquals("page goto('login')", AppTest.last("page goto"));
        assertEquals("signed-out", AppTest.state().getString("licence"));
    }

    @Test public void signInWithTheServerDownSaysOffline() throws Exception {
        int closed;
        // Binding port 0 takes a free port and closing it leaves nothing listening there, so the
        // connection fails and Licence reports "offline".
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        System.setProperty("garmerel.licence", "http://127.0.0.1:" + closed);
        open();
        bridge().signIn();
        idle(300);
        assertEquals("toast The licence server cannot be reached. Check the connection and try again.", AppTest.last("toast"));
    }

    @Test public void unansweredSignInExpires() throws Exception {
        openWithServer();
        bridge().signIn();
        // Each round gives the poll four seconds of looper time, for at most 300 rounds, until the
        // expiry toast appears.
        for (int i = 0; i < 300 && !AppTest.last("toast").contains("expired"); i++) {
            idle(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        }
        assertEquals("toast The request expired. Tap Sign in again.", AppTest.last("toast"));
        assertEquals("signed-out", AppTest.state().getString("licence"));
    }
}
