/*
 * The phone around the real MainActivity under Robolectric, shared by the start (Start) and the
 * tests: it opens the activity and fires the page-loaded callback, hands the started service
 * intents to the real StreamService, lets worker threads and the main looper run, and logs what
 * the phone sends to the page ("page ..."), the toasts, the links it opens and the notification.
 */
package my.garmerel.studio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.Page.class, Phone.Toasts.class})
public abstract class Phone {

    static final List<String> log = new ArrayList<>();

    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            log.add("page " + script);
            super.evaluateJavascript(script, callback);
        }
    }

    @Implements(android.widget.Toast.class)
    public static class Toasts extends ShadowToast {
        @Implementation
        protected void show() {
            super.show();
            log.add("toast " + ShadowToast.getTextOfLatestToast());
        }
    }

    @Rule public TemporaryFolder dir = new TemporaryFolder();
    ActivityController<MainActivity> app;
    ServiceController<StreamService> live;
    final List<Process> stubs = new ArrayList<>();
    String opened, note = "";

    @Before public void clearLog() { log.clear(); }

    @After public void stopStubs() {
        for (Process p : stubs) p.destroy();
    }

    MainActivity activity() { return app.get(); }

    WebView web() {
        return (WebView) ((ViewGroup) activity().findViewById(android.R.id.content)).getChildAt(0);
    }

    MainActivity.Bridge bridge() {
        return (MainActivity.Bridge) shadowOf(web()).getJavascriptInterface("GarmerelNative");
    }

    /** Starts the app, as after a restart when it ran before, and lets the page finish loading. */
    void open() {
        if (app != null) app.pause().stop().destroy();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(web()).getWebViewClient().onPageFinished(web(), "file:///android_asset/show.html");
        idle(100);
    }

    /** The user picks a file in the picker that request (20 library, 22 music) opened. */
    void pick(int request, File file) {
        activity().onActivityResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** The user picks a new file NAME of that many bytes in the picker that request opened. */
    void pick(int request, String name, int bytes) throws Exception {
        File f = dir.newFile(name);
        Files.write(f.toPath(), new byte[bytes]);
        pick(request, f);
        idle(200);
    }

    /** StreamService is started as the bridge's startLive starts it, behind the licence gate. */
    void startLive(String url, int kbps, int rotation) {
        activity().startService(new Intent(activity(), StreamService.class)
                .setAction(StreamService.ACTION_START).putExtra(StreamService.EXTRA_URL, url)
                .putExtra(StreamService.EXTRA_BITRATE, kbps * 1000)
                .putExtra(StreamService.EXTRA_ROTATION, rotation));
    }

    /** Lets ms of time pass, on the clock and for the worker threads. */
    void idle(long ms) {
        for (long t = 0; t <= ms; t += 20) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (live == null) live = Robolectric.buildService(StreamService.class, i).create();
                live.withIntent(i).startCommand(0, 1);
            }
            while (app != null && (i = shadowOf(activity()).getNextStartedActivity()) != null) {
                opened = i.getDataString();
                log.add("open " + opened);
            }
            NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            Notification n = shadowOf(nm).getNotification(401);
            String text = n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (!text.equals(note)) log.add("notification " + (note = text));
        }
    }

    /** Starts stubs/NAME.java on a free port; port() reads that port from its output. */
    BufferedReader stub(String name, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "stubs/" + name + ".java", "0"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        stubs.add(p);
        return new BufferedReader(new InputStreamReader(p.getInputStream()));
    }

    static int port(BufferedReader stub) throws Exception {
        return Integer.parseInt(stub.readLine().replace("listening on ", ""));
    }
}
