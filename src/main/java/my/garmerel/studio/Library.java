/*
 * The show's media library: copies of the picked videos, images and audio in the app's private
 * files (files/library), listed in the user's order in the "library" preferences as a JSON array.
 * Bridge calls and worker threads both reach it, so every method holds the class lock.
 */
package my.garmerel.studio;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Library {

    /**
     * One library entry, built by list from a stored JSON object and written back by save under
     * the same keys; bytes is the copy's length on disk at import time.
     */
    static final class Item {
        final String id, kind, name;
        final File file;
        final long bytes;

        Item(String id, String kind, String name, File file, long bytes) {
            this.id = id; this.kind = kind; this.name = name; this.file = file; this.bytes = bytes;
        }
    }

    private Library() {}

    /**
     * Parses the stored "items" array afresh on each call, so the caller gets a new mutable list
     * and changes reach storage only through save. A missing key reads as "[]" and yields an empty
     * list; a malformed array or an entry missing a key becomes IllegalStateException.
     */
    static synchronized List<Item> list(Context c) {
        List<Item> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(prefs(c).getString("items", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                out.add(new Item(o.getString("id"), o.getString("kind"), o.getString("name"),
                        new File(o.getString("file")), o.getLong("bytes")));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** Copies the stream into files/library and appends it to the show. */
    static synchronized Item importFile(Context c, String name, InputStream in) throws IOException {
        // Takes the text after the last dot, lower-cased: "photo.JPG" gives "jpg", so the kind is
        // image. With no dot lastIndexOf is -1, so the whole name becomes ext, matches no kind and
        // is refused.
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String kind = ext.matches("mp4|m4v|mov|webm|mkv|3gp") ? "video"
                : ext.matches("jpg|jpeg|png|gif|webp|bmp") ? "image"
                : ext.matches("mp3|m4a|aac|wav|ogg|flac") ? "audio" : null;
        if (kind == null) throw new IOException("Only videos, images and audio can be added.");
        // The copy is named by a random id, so two picks with the same name never share a file;
        // the picked name is kept only for display.
        String id = UUID.randomUUID().toString();
        File file = new File(new File(c.getFilesDir(), "library"), id + "." + ext);
        file.getParentFile().mkdirs();
        // Copies in 64 KiB chunks until read reports no more bytes; in is not closed here and
        // stays the caller's to close.
        try (FileOutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
        Item it = new Item(id, kind, name, file, file.length());
        // The entry is appended only after the copy is written, so a failing read throws before
        // anything is listed.
        List<Item> items = list(c);
        items.add(it);
        save(c, items);
        return it;
    }

    /** Drops the item and its copied file. */
    static synchronized void remove(Context c, String id) {
        // Removes the first entry with that id and saves at once; returning inside the loop means
        // the list is never iterated after the removal. An unknown id changes nothing and saves
        // nothing.
        List<Item> items = list(c);
        for (Item it : items) {
            if (it.id.equals(id)) {
                items.remove(it);
                it.file.delete();
                save(c, items);
                return;
            }
        }
    }

    static synchronized void move(Context c, int from, int to) {
        List<Item> items = list(c);
        // Removes at from, then inserts at to in the shortened list: [a, b] with move(0, 1) gives
        // [b], then [b, a]. An index out of range throws IndexOutOfBoundsException before save, so
        // the stored order stays as it was.
        items.add(to, items.remove(from));
        save(c, items);
    }

    private static void save(Context c, List<Item> items) {
        JSONArray a = new JSONArray();
        try {
            for (Item it : items) {
                a.put(new JSONObject().put("id", it.id).put("kind", it.kind).put("name", it.name)
                        .put("file", it.file.getPath()).put("bytes", it.bytes));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // commit writes synchronously, so the next list call already sees this order.
        prefs(c).edit().putString("items", a.toString()).commit();
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("library", Context.MODE_PRIVATE);
    }
}
