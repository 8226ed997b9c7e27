/*
 * Robolectric tests of MainActivity through the Phone harness: they call the bridge the page uses,
 * let time pass with idle, and check the page scripts, toasts and opened links recorded in log.
 * state recovers the JSON most recently passed to window.applyState, and LibraryTest and
 * LicenceTest reuse it.
 */
package my.garmerel.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;

public class AppTest extends Phone {

    /**
     * Searches newest first and returns "" when no entry has the prefix.
     */
    static String last(String prefix) {
        for (int i = log.size() - 1; i >= 0; i--) if (log.get(i).startsWith(prefix)) return log.get(i);
        return "";
    }

    /** The state the page was last given. */
    static JSONObject state() throws Exception {
        String s = last("page window.applyState");
        // 11 is the length of "applyState(" and the last character dropped is the closing
        // parenthesis; with no state pushed yet s is "" and substring throws.
        return new JSONObject(s.substring(s.indexOf("applyState(") + 11, s.length() - 1));
    }

    @Test public void openingPushesTheState() throws Exception {
        open();
        JSONObject s = state();
        assertEquals("signed-out", s.getString("licence"));
        assertEquals(0, s.getInt("days"));
        assertEquals(0, s.getJSONArray("items").length());
        assertEquals("", s.getString("song"));
        assertEquals("idle", s.getString("liveState"));
    }

    @Test public void screensSwitchAndBackReturnsToShow() {
        open();
        bridge().gotoPage("live");
        idle(0);
        assertEquals("page goto('live')", last("page goto"));
        activity().onBackPressed();
        assertEquals("page goto('show')", last("page goto"));
    }

    @Test public void liveUrlIsRemembered() throws Exception {
        open();
        bridge().saveLiveUrl(" rtmp://127.0.0.1/live/key ");
        idle(0);
        // Reopening builds a new activity, so the URL must come back from storage, without the
        // spaces it was saved with.
        open();
        assertEquals("rtmp://127.0.0.1/live/key", state().getString("liveUrl"));
    }

    @Test public void accountPageOpens() {
        open();
        bridge().openAccount();
        idle(0);
        assertEquals("https://live.showhost.example/account", opened);
    }

    @Test public void uncaughtErrorWritesCrashReport() throws Exception {
        open();
        // The thread dies from an uncaught exception; join waits for it, so the report is read
        // only after the thread has ended.
        Thread t = new Thread(() -> { throw new IllegalStateException("boom"); });
        t.start();
        t.join();
        String report = Files.readString(new File(activity().getFilesDir(), MainActivity.CRASH_FILE).toPath());
        assertTrue(report, report.contains("IllegalStateException: boom"));
    }

    /** Each GarmerelNative call on the page names a Bridge method with as many arguments. */
    @Test public void pageCallsOnlyBridgeMethods() throws Exception {
        String page = Files.readString(Path.of("src/main/assets/show.html"));
        Matcher m = Pattern.compile("GarmerelNative\\.(\\w+)\\(").matcher(page);
        int calls = 0;
        while (m.find()) {
            // depth starts at 1 after the call's opening parenthesis and commas count only at
            // depth 1, so "f(a, g(b, c))" has one counted comma. The loop leaves i just past the
            // closing parenthesis: for "()" i - m.end() is 1 and args stays 0, otherwise args is
            // commas plus one, here 2.
            int depth = 1, args = 0, i = m.end();
            for (; depth > 0; i++) {
                char c = page.charAt(i);
                if (c == '(') depth++;
                if (c == ')') depth--;
                if (c == ',' && depth == 1) args++;
            }
            if (i - m.end() > 1) args++;
            boolean found = false;
            for (Method b : MainActivity.Bridge.class.getDeclaredMethods())
                found |= b.getName().equals(m.group(1)) && b.getParameterCount() == args;
            assertTrue(m.group(1) + " with " + args + " arguments", found);
            calls++;
        }
        // The total also fails when a call is dropped from or added to the page.
        assertEquals(17, calls);
    }
}
