/*
 * Hosts one WebView page and gives its JavaScript a bridge whose methods post each request onto
 * the main thread. There they check the licence, open document pickers, edit the media library,
 * start or stop StreamService, or run the sign-in flow. Network and file-copy work runs on new
 * threads, and the results come back through the main handler. After almost every change,
 * pushState gathers the licence, library items, chosen song and live status into one JSON object
 * and passes it to the page's applyState function. The page field records the screen last
 * requested, and Back and onResume act on it.
 */
package my.garmerel.studio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

// The app window: shows the show page in a WebView and bridges it to the phone's files,
// licence and live stream.
public class MainActivity extends Activity {

    /**
     * Name of the crash report kept in the app's private files directory, which the
     * uncaught-exception handler set up in onCreate writes to.
     */
    public static final String CRASH_FILE = "crash.txt";

    /**
     * Request codes that onActivityResult uses to tell the library picker (REQ_PICK) from the
     * music picker (REQ_SONG); they must stay different.
     */
    private static final int REQ_PICK = 20;
    private static final int REQ_SONG = 22;

    /**
     * Handler on the main looper. Bridge calls arrive on a WebView thread and worker threads
     * finish off the UI thread, so both post through this before they touch the WebView, toasts or
     * activities.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private WebView web;
    /**
     * Screen last sent to the page by go. Only "show" causes a state push on resume, and Back uses
     * it to decide whether to return to the show page.
     */
    private String page = "show";
    /**
     * Absolute path of the copied music file, or null when none is chosen. It is restored from the
     * "show" preferences in onCreate and sent to the page as a file URI.
     */
    private String songPath;

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        // Keeps the screen on while the show runs, and routes the hardware volume keys to the
        // music stream.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        web = new WebView(this);
        setContentView(web);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(false);
        // Lets the page start media playback without a tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        web.setBackgroundColor(0xFF0D0D10);

        // Makes the Bridge methods callable from the page's JavaScript; only methods marked
        // JavascriptInterface can be reached.
        web.addJavascriptInterface(new Bridge(), "GarmerelNative");
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            // Each finished page load gets the current state at once, so the page has licence and
            // library data from its first render.
            @Override public void onPageFinished(WebView view, String url) {
                pushState();
            }
        });

        // Writes any crash to crash.txt before handing it on to the previous handler.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        File crashFile = new File(getFilesDir(), CRASH_FILE);
        // Set process-wide on each onCreate, chaining to whatever handler was set before; it holds
        // the report's file, not the activity. The report holds a timestamp, the device maker and
        // model, the API level and the stack trace.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            Log.e("StudioReplay", "uncaught", error);
            try {
                StringWriter sw = new StringWriter();
                sw.write(new Date() + "  " + Build.MANUFACTURER + " "
                    + Build.MODEL + " / Android " + Build.VERSION.SDK_INT + "\n");
                error.printStackTrace(new PrintWriter(sw));
                // Overwrites any earlier report, so only the latest crash is kept.
                try (FileWriter fw = new FileWriter(crashFile)) {
                    fw.write(sw.toString());
                }
            } catch (Throwable ignored) {
            }
            // Passing the error on lets the earlier handler's default handling still happen after
            // the report is written.
            if (previous != null) previous.uncaughtException(thread, error);
        });

        try {
            web.loadUrl("file:///android_asset/show.html");
        } catch (Throwable t) {
            Log.e("StudioReplay", "page load failed", t);
        }

        try {
            // Restores the song path that onActivityResult saved, or null if none was saved.
            songPath = getSharedPreferences("show", MODE_PRIVATE).getString("song", null);
        } catch (Exception ignored) {
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Refreshes the show page after the user returns from pickers or other apps, so licence
        // days and live status are current.
        if (page.equals("show")) pushState();
    }

    // ----- everything the page asks the phone to do --------------------------

    private boolean licensed() {
        // Only the exact state "licensed" counts; any other state sends the guarded bridge calls
        // to the login screen.
        return "licensed".equals(Licence.state(this).state);
    }

    /**
     * Runs a library edit and turns any failure into a logged error and a toast. It pushes state
     * whether or not the edit worked, so the page redraws from the real library.
     */
    private void safe(Runnable body) {
        try {
            body.run();
        } catch (Throwable t) {
            Log.e("StudioReplay", "bridge", t);
            toast("That did not work: " + (t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage()));
        }
        pushState();
    }

    private void go(String name) {
        page = name;
        // Tells the page to switch screens, then pushes state so the new screen draws with current
        // data.
        web.evaluateJavascript("goto('" + name + "')", null);
        pushState();
    }

    // Sends the licence, library, song and live status to the page.
    private void pushState() {
        try {
            Licence.State lic = Licence.state(this);

            JSONObject s = new JSONObject();
            s.put("licence", lic.state);
            s.put("test", false);
            s.put("plan", lic.plan == null ? "" : lic.plan);
            // Whole days left, rounded down and never negative. endsAt is in seconds, so an end
            // 129600 s (1.5 days) ahead gives 1, and an endsAt of 0 also sends 0.
            s.put("days", lic.endsAt == 0 ? 0 : Math.max(0, (lic.endsAt - System.currentTimeMillis() / 1000) / 86400));
            s.put("email", Licence.email(this));

            JSONArray items = new JSONArray();
            // Each library item becomes an object with its id, kind, name, a file URI the page can
            // load, and its size in bytes.
            for (Library.Item it : Library.list(this)) {
                JSONObject o = new JSONObject();
                o.put("id", it.id);
                o.put("kind", it.kind);
                o.put("name", it.name);
                o.put("url", Uri.fromFile(it.file).toString());
                o.put("bytes", it.bytes);
                items.put(o);
            }
            s.put("items", items);

            s.put("song", songPath == null ? "" : Uri.fromFile(new File(songPath)).toString());

            // With no running service, the live fields fall back to idle, an empty detail and zero
            // bits per second.
            StreamService live = StreamService.peek();
            s.put("liveUrl", getSharedPreferences("show", MODE_PRIVATE).getString("liveUrl", ""));
            s.put("liveState", live == null ? RtmpEngine.STATE_IDLE : live.state());
            s.put("liveDetail", live == null ? "" : live.detail());
            s.put("liveBps", live == null ? 0 : live.bps());

            // The guard skips the call when the page has not yet defined applyState.
            String call = "window.applyState && applyState(" + s.toString() + ")";
            web.evaluateJavascript(call, null);
        } catch (Throwable ignored) {
            // A failed state push is skipped; the next one replaces it.
        }
    }

    // ----- the login, driven from the phone ----------------------------------

    private boolean awaitingLogin = false;

    /**
     * Asks the licence server for a sign-in request on a worker thread. Back on the main thread it
     * opens the returned link and starts polling with the returned start id. awaitingLogin stops a
     * second sign-in from starting while one is running.
     */
    private void startLogin() {
        if (awaitingLogin) return;
        awaitingLogin = true;
        new Thread(() -> {
            try {
                JSONObject s = Licence.start(MainActivity.this);
                main.post(() -> {
                    toast("Open WhatsApp and send the message. Then wait here.");
                    openWa(s.optString("wa_link"));
                    pollLogin(s.optString("start_id"), 0);
                });
            } catch (Exception e) {
                // Clearing the flag on failure lets the user tap Sign in again.
                awaitingLogin = false;
                main.post(() -> toast(e.getMessage()));
            }
        }).start();
    }

    /**
     * Checks the sign-in request on a new thread, about every 4 seconds. It stops when
     * awaitingLogin is cleared, and gives up once tries passes 40: that is 41 checks, roughly 160
     * seconds of waiting.
     */
    private void pollLogin(String startId, int tries) {
        if (!awaitingLogin) return;
        if (tries > 40) {
            awaitingLogin = false;
            toast("The request expired. Tap Sign in again.");
            return;
        }
        new Thread(() -> {
            try {
                JSONObject s = Licence.poll(MainActivity.this, startId);
                // On "done", it stores the session token and then activates a licence. Any other
                // status, or any exception, falls through to the next delayed poll.
                if ("done".equals(s.optString("status"))) {
                    Licence.storeSession(MainActivity.this, s.optString("session_token"));
                    try {
                        JSONObject a = Licence.activate(MainActivity.this);
                        Licence.storeToken(MainActivity.this, a, null);
                    } catch (Licence.LicenceError e) {
                        // Only an offline error stops the flow with a message. Other activation
                        // errors still end the login and return to the show page, where the pushed
                        // licence state shows the result.
                        if ("offline".equals(e.code)) {
                            main.post(() -> {
                                awaitingLogin = false;
                                toast(e.getMessage());
                            });
                            return;
                        }
                    }
                    awaitingLogin = false;
                    main.post(() -> go("show"));
                    return;
                }
            } catch (Exception ignored) {
            }
            main.postDelayed(() -> pollLogin(startId, tries + 1), 4000);
        }).start();
    }

    // ----- files and music ----------------------------------------------------

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);

        if (request == REQ_SONG && result == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            String name = displayName(uri);
            new Thread(() -> {
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    if (in == null) throw new Exception("That file could not be opened.");
                    // The extension is the text after the last dot, lowercased: "Mix.MP3" is saved
                    // as song.mp3, while a name with no dot, such as "track", becomes song.track.
                    // Picking a file with the same extension replaces the earlier copy.
                    String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
                    File out = new File(new File(getFilesDir(), "music"), "song." + ext);
                    out.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(out)) {
                        // Copies in 64 KiB chunks; a read that returns 0 or -1 ends the copy.
                        byte[] buf = new byte[65536];
                        int n;
                        while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
                    }
                    // Set on the worker thread, then read on the main thread by the posted
                    // pushState.
                    songPath = out.getPath();
                    getSharedPreferences("show", MODE_PRIVATE).edit().putString("song", songPath).apply();
                    main.post(() -> {
                        pushState();
                        toast("Music added.");
                    });
                } catch (Exception e) {
                    main.post(() -> toast(e.getMessage()));
                }
            }).start();
            return;
        }

        // Library picks are passed as a stream to Library.importFile. Any exception message,
        // including the one thrown for an unopenable file, becomes the toast.
        if (request == REQ_PICK && result == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            String name = displayName(uri);
            new Thread(() -> {
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    if (in == null) throw new Exception("That file could not be opened.");
                    Library.importFile(MainActivity.this, name, in);
                    main.post(() -> {
                        pushState();
                        toast("Added to the show.");
                    });
                } catch (Exception e) {
                    main.post(() -> toast(e.getMessage()));
                }
            }).start();
        }
    }

    /**
     * Prefers the provider's display-name column. If the query fails, returns no row or lacks that
     * column, it falls back to the URI's last path segment, and to "file" when that is null too.
     */
    private String displayName(Uri uri) {
        try {
            Cursor c = getContentResolver().query(uri, null, null, null, null);
            try {
                if (c != null && c.moveToFirst()) {
                    int col = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (col >= 0) return c.getString(col);
                }
            } finally {
                if (c != null) c.close();
            }
        } catch (Exception ignored) {
        }
        String last = uri.getLastPathSegment();
        return last == null ? "file" : last;
    }

    /**
     * Any failure to start a viewer for the URL, such as having no app that can handle it, is
     * shown as a toast.
     */
    private void openWa(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            toast("WhatsApp is not installed. Open live.showhost.example to sign in.");
        }
    }

    private void toast(String message) {
        // A null message, such as one from an exception that has none, shows a generic text
        // instead.
        Toast.makeText(this, message == null ? "Something went wrong." : message, Toast.LENGTH_LONG).show();
    }

    // ----- the only functions the page can reach -----------------------------

    final class Bridge {

        /**
         * Bridge methods run on a WebView thread, so each one only posts its work to main.
         * addFiles opens the system document picker limited to video, image and audio; users
         * without a licence are sent to login instead.
         */
        @JavascriptInterface public void addFiles() {
            main.post(() -> {
                if (!licensed()) { go("login"); return; }
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"video/*", "image/*", "audio/*"});
                startActivityForResult(i, REQ_PICK);
            });
        }

        @JavascriptInterface public void remove(String id) {
            // Library edits go through safe, so a failure becomes a toast and the page is still
            // refreshed.
            main.post(() -> safe(() -> Library.remove(MainActivity.this, id)));
        }

        @JavascriptInterface public void move(int from, int to) {
            main.post(() -> safe(() -> Library.move(MainActivity.this, from, to)));
        }

        @JavascriptInterface public void gotoPage(String name) {
            main.post(() -> go(name));
        }

        @JavascriptInterface public void pickSong() {
            main.post(() -> {
                if (!licensed()) { go("login"); return; }
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("audio/*");
                startActivityForResult(i, REQ_SONG);
            });
        }

        // ----- going live -------------------------------------------------------

        @JavascriptInterface public void startLive(String url, int kbps, int rotation) {
            // Starts StreamService with the trimmed URL, the page's kbps as bits per second and the
            // rotation. On API 26 and later, startForegroundService is used to launch the service.
            main.post(() -> {
                if (!licensed()) { go("login"); return; }
                Intent i = new Intent(MainActivity.this, StreamService.class);
                i.setAction(StreamService.ACTION_START);
                i.putExtra(StreamService.EXTRA_URL, url == null ? "" : url.trim());
                i.putExtra(StreamService.EXTRA_BITRATE, kbps * 1000);
                i.putExtra(StreamService.EXTRA_ROTATION, rotation);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(i);
                else startService(i);
                // Pushed at once, so the page shows whatever state the service reports at that
                // moment.
                pushState();
            });
        }

        @JavascriptInterface public void stopLive() {
            main.post(() -> {
                Intent i = new Intent(MainActivity.this, StreamService.class);
                i.setAction(StreamService.ACTION_STOP);
                // Stopping sends the stop action through a plain startService, with no licence
                // check.
                startService(i);
                pushState();
            });
        }

        // Remembers the live server URL entered on the page.
        @JavascriptInterface public void saveLiveUrl(String url) {
            // Saved asynchronously with apply; pushState reads it back as liveUrl.
            main.post(() -> getSharedPreferences("show", MODE_PRIVATE).edit()
                .putString("liveUrl", url == null ? "" : url.trim()).apply());
        }

        /**
         * Forgets the song path and its preference; the copied file stays in the music folder.
         */
        @JavascriptInterface public void clearSong() {
            main.post(() -> {
                songPath = null;
                getSharedPreferences("show", MODE_PRIVATE).edit().remove("song").apply();
                pushState();
            });
        }

        // ----- account ----------------------------------------------------------

        @JavascriptInterface public void signIn() {
            main.post(MainActivity.this::startLogin);
        }

        /**
         * Clears the stored sign-in through Licence.signOut, then shows the login screen; the go
         * call also pushes the new state.
         */
        @JavascriptInterface public void signOut() {
            main.post(() -> {
                Licence.signOut(MainActivity.this);
                go("login");
            });
        }

        /**
         * Re-activates the licence on a worker thread and stores the returned token. Only
         * LicenceError is caught, and its message is shown as a toast.
         */
        @JavascriptInterface public void refreshLicence() {
            main.post(() -> new Thread(() -> {
                try {
                    JSONObject a = Licence.activate(MainActivity.this);
                    Licence.storeToken(MainActivity.this, a, null);
                    main.post(() -> {
                        pushState();
                        toast("Licence checked.");
                    });
                } catch (Licence.LicenceError e) {
                    main.post(() -> toast(e.getMessage()));
                }
            }).start());
        }

        /**
         * Same flow as refreshLicence, but it asks the licence server for a trial instead of an
         * activation.
         */
        @JavascriptInterface public void startTrial() {
            main.post(() -> new Thread(() -> {
                try {
                    JSONObject a = Licence.trial(MainActivity.this);
                    Licence.storeToken(MainActivity.this, a, null);
                    main.post(() -> {
                        pushState();
                        toast("Trial started.");
                    });
                } catch (Licence.LicenceError e) {
                    main.post(() -> toast(e.getMessage()));
                }
            }).start());
        }

        @JavascriptInterface public void openAccount() {
            // Opens the account page through openWa, so a missing viewer gives the same toast as
            // sign-in.
            main.post(() -> openWa("https://live.showhost.example/account"));
        }
    }

    @Override public void onBackPressed() {
        // Back returns to the show page; on the show page it behaves as usual.
        if (!page.equals("show")) go("show");
        else super.onBackPressed();
    }
}
