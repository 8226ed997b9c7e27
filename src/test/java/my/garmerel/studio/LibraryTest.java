/*
 * Tests of the library and music pickers through the activity's results and the bridge, checking
 * the items and song the page receives in its state. pick writes a file of that many zero bytes in
 * the temporary folder and hands its file URI to request 20 (library) or 22 (music).
 */
package my.garmerel.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LibraryTest extends Phone {

    static JSONArray items() throws Exception {
        return AppTest.state().getJSONArray("items");
    }

    /**
     * Signed out, each of the three gated calls sends the page to login, and no picker or service
     * is started.
     */
    @Test public void gatedCallsSendSignedOutAndExpiredUsersToLogin() throws Exception {
        open();
        bridge().addFiles();
        bridge().pickSong();
        bridge().startLive("rtmp://127.0.0.1/live/key", 800, 0);
        idle(0);
        assertEquals(3, log.stream().filter("page goto('login')"::equals).count());
        // ends_at 1 is one second after the epoch, so Licence.state reports "expired", the gate
        // still refuses and days is 0.
        Licence.storeToken(activity(), new JSONObject().put("plan", "pro").put("ends_at", 1), "a@b.c");
        bridge().addFiles();
        idle(0);
        assertEquals(4, log.stream().filter("page goto('login')"::equals).count());
        assertNull(shadowOf(activity()).getNextStartedActivity());
        assertNull(live);
        JSONObject s = AppTest.state();
        assertEquals("expired pro 0 a@b.c", s.getString("licence") + " " + s.getString("plan") + " " + s.getInt("days") + " " + s.getString("email"));
    }

    @Test public void pickedFilesJoinTheShowInOrder() throws Exception {
        open();
        pick(20, "clip.mp4", 3000);
        // The upper-case extension is still accepted as an image, while the name keeps its case.
        pick(20, "photo.JPG", 1000);
        // A .txt file is refused with the import's message as a toast and is not listed.
        pick(20, "notes.txt", 10);
        assertEquals("toast Only videos, images and audio can be added.", AppTest.last("toast"));
        JSONArray items = items();
        assertEquals(2, items.length());
        JSONObject video = items.getJSONObject(0), image = items.getJSONObject(1);
        assertEquals("video clip.mp4 3000", video.getString("kind") + " " + video.getString("name") + " " + video.getLong("bytes"));
        assertEquals("image photo.JPG 1000", image.getString("kind") + " " + image.getString("name") + " " + image.getLong("bytes"));
        // The item's url is a file URI of the copy, which must hold the same 3000 bytes.
        assertEquals(3000, new File(Uri.parse(video.getString("url")).getPath()).length());
        assertTrue("the page may load these file URIs", web().getSettings().getAllowFileAccess());
    }

    /** A picker that lists a file and then gives no stream for it. */
    public static class Gone extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) { return null; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test public void unopenableFileIsRefused() {
        open();
        Uri uri = Uri.parse("content://picker/gone.mp4");
        // Registers Gone for the authority in uri, so the picked file is listed but no stream can
        // be opened for it.
        Robolectric.setupContentProvider(Gone.class, "picker");
        activity().onActivityResult(20, Activity.RESULT_OK, new Intent().setData(uri));
        idle(200);
        assertEquals("toast That file could not be opened.", AppTest.last("toast"));
    }

    @Test public void itemsMoveAndTheOrderStays() throws Exception {
        open();
        pick(20, "a.mp4", 10);
        pick(20, "b.png", 10);
        // move(0, 1) swaps the two items; reopening shows that the order came back from storage.
        bridge().move(0, 1);
        idle(0);
        open();
        assertEquals("b.png", items().getJSONObject(0).getString("name"));
        assertEquals("a.mp4", items().getJSONObject(1).getString("name"));
        // Index 5 is out of range for two items, so the move fails with a toast and the stored
        // order is unchanged.
        bridge().move(0, 5);
        idle(0);
        assertTrue(AppTest.last("toast").startsWith("toast That did not work: "));
        assertEquals("b.png", items().getJSONObject(0).getString("name"));
    }

    @Test public void removedItemLeavesTheShow() throws Exception {
        open();
        pick(20, "a.mp4", 10);
        pick(20, "b.mp4", 10);
        JSONObject a = items().getJSONObject(0);
        // Removing by id also deletes the copied file that the item's url points to.
        bridge().remove(a.getString("id"));
        idle(0);
        assertEquals(1, items().length());
        assertEquals("b.mp4", items().getJSONObject(0).getString("name"));
        assertFalse(new File(Uri.parse(a.getString("url")).getPath()).exists());
    }

    @Test public void songIsPickedKeptAndCleared() throws Exception {
        open();
        // Request 22 is the music picker; the song is copied to files/music/song.mp3 with a
        // lower-case extension, survives a reopen, and clearSong empties it.
        pick(22, "Mix.MP3", 500);
        assertEquals("toast Music added.", AppTest.last("toast"));
        open();
        String song = AppTest.state().getString("song");
        assertTrue(song, song.endsWith("/files/music/song.mp3"));
        assertEquals(500, new File(Uri.parse(song).getPath()).length());
        bridge().clearSong();
        idle(0);
        assertEquals("", AppTest.state().getString("song"));
    }
}
