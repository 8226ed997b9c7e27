package my.garmerel.studio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import my.garmerel.bijanlive.R;

/**
 * StreamService — keeps the live stream going with the screen off.
 *
 * The live, the playlist loop and the connection live HERE: an Android
 * FOREGROUND service owns the RtmpEngine, so streaming survives the screen
 * going dark. MainActivity just starts the service, binds to it to read live
 * status, and draws the controls.
 *
 * It is also a looping player: it takes the product videos in the library as a
 * playlist and feeds them into the engine one after another, advancing on each
 * end-of-item notification from RtmpEngine, until Stop.
 */
public class StreamService extends Service implements RtmpEngine.Listener {

    /**
     * One id is shared by startForeground and every later notify call, so each status update
     * replaces the foreground notification rather than adding a new one.
     */
    private static final int NOTE_ID = 401;
    private static final String CHANNEL = "live";
    static final String ACTION_START = "my.garmerel.studio.LIVE_START";
    static final String ACTION_STOP  = "my.garmerel.studio.LIVE_STOP";
    static final String EXTRA_URL = "url", EXTRA_BITRATE = "bitrate", EXTRA_ROTATION = "rotation";

    // The one running instance, so MainActivity can reach it to query status.
    private static StreamService instance;
    /**
     * Returns null before onCreate runs and after onDestroy clears it, so callers must check for
     * null.
     */
    static StreamService peek() { return instance; }

    /** Local binder MainActivity uses to get at the live engine + status. */
    final class LocalBinder extends Binder {
        StreamService service() { return StreamService.this; }
    }
    private final IBinder binder = new LocalBinder();

    // ---- the stream itself ----
    private RtmpEngine engine;
    /**
     * Left empty when the start intent carries no URL; startShow refuses to play in that case.
     */
    private String url = "";
    private int bitrate = 2_500_000, rotation = 0;

    // ---- the LOOPING PLAYLIST: the product videos, replayed in order ----
    private List<Library.Item> items = new ArrayList<>();
    /**
     * Advanced by onItemFinished and wrapped modulo the playlist size, so it stays within the item
     * range.
     */
    private int index = 0;     // which item is on air right now

    // ---- status, read by MainActivity ----
    private String state = "idle", detail = "";
    private long bps = 0L;

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        // The service is passed twice: once as the context and once as the listener that receives
        // onLiveState and onItemFinished.
        engine = new RtmpEngine(this, this);   // this as the Listener
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A stop request tears everything down and returns START_NOT_STICKY so the system does not
        // recreate the service for it.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopLive();
            return START_NOT_STICKY;
        }
        if (intent != null && ACTION_START.equals(intent.getAction())) {
            // A missing URL extra becomes an empty string, so startShow's isEmpty check never
            // meets null.
            url = intent.getStringExtra(EXTRA_URL) != null ? intent.getStringExtra(EXTRA_URL) : "";
            bitrate = intent.getIntExtra(EXTRA_BITRATE, 2_500_000);
            rotation = intent.getIntExtra(EXTRA_ROTATION, 0);
            // Go to the foreground FIRST, then queue the show.
            beginForeground();
            // startShow may call stopSelf at once, so the foreground notification is posted even
            // for a show that never starts.
            startShow();
        }
        // After a sticky restart the intent is null, so neither branch above runs and nothing
        // streams until a new start command arrives.
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return binder; }

    @Override public void onDestroy() {
        stopLive();
        // The static is cleared only if it still points at this object, so a newer instance is
        // never unset.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /** Promote to a foreground service so the OS keeps us alive with the screen off. */
    private void beginForeground() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Live stream",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions;
        // FLAG_UPDATE_CURRENT refreshes any existing intent with request code 0.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL)
                                                                                : new Notification.Builder(this);
        Notification note = b
                .setContentTitle("GarmerelReplay is live")
                .setContentText("Your show is streaming. Tap to open.")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .setContentIntent(open)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(NOTE_ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else
            startForeground(NOTE_ID, note);
    }

    /** Build the playlist (every video clip in the library) and begin looping. */
    private void startShow() {
        items = new ArrayList<>();
        // Only items whose kind is "video" join the playlist, in the order Library.list returns
        // them.
        for (Library.Item it : Library.list(this)) if ("video".equals(it.kind)) items.add(it);
        index = 0;
        if (items.isEmpty() || url.isEmpty()) {
            state = "error"; detail = items.isEmpty() ? "Add a product video first." : "Paste the server URL and stream key first.";
            stopSelf();
            return;
        }
        playCurrent(true);
    }

    /** Feed the current playlist item into the engine. `begin` = first ever start. */
    private void playCurrent(boolean begin) {
        // Modulo keeps the lookup in range; for example, index 5 with 3 items plays item 2.
        Library.Item it = items.get(index % items.size());   // wrap = eternal loop
        // The final argument is true only for the first start of a single-item playlist.
        engine.start(it.file, url, bitrate, rotation, begin && items.size() == 1);
    }

    void stopLive() {
        if (engine != null) engine.stop();
        state = "idle"; detail = ""; bps = 0;
        // Removes the ongoing notification as the service leaves the foreground.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    // ---- status accessors for MainActivity's UI ----
    String state() { return state; }
    String detail() { return detail; }
    long bps() { return bps; }
    int itemIndex() { return index; }

    // ---- RtmpEngine.Listener ----
    @Override public void onLiveState(String st, String d, long b) {
        // Stores the status for the UI accessors, then redraws the notification under NOTE_ID.
        state = st; detail = d; bps = b;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(NOTE_ID, noteFor(st, d, b));
    }

    @Override public void onItemFinished(int finished) {
        // Advance one and loop forever.
        index = items.isEmpty() ? 0 : (index + 1) % items.size();
        // With one item this always passes true, so a lone clip restarts the same way each time.
        playCurrent(items.size() == 1);
    }

    /** The ongoing notification, redrawn with live status. */
    private Notification noteFor(String st, String d, long b) {
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder nb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL)
                                                                                 : new Notification.Builder(this);
        // The bitrate is shown in kbps by integer division, so 2,500,000 becomes "2500 kbps";
        // other states show the detail text, or the state name when the detail is null or empty.
        String line = "live".equals(st) ? ("Live \u00b7 " + (b / 1000) + " kbps") :
                      "connecting".equals(st) ? "Connecting\u2026" :
                      (d == null || d.isEmpty()) ? st : d;
        nb.setContentTitle("GarmerelReplay").setContentText(line)
          .setSmallIcon(R.mipmap.ic_launcher).setOngoing(true).setContentIntent(open);
        return nb.build();
    }
}
