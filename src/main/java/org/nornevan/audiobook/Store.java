/*
 * Holds the whole audiobook library as one JSON object in memory, loaded once per process through
 * get() and written back whole through an AtomicFile. The constructor reads the file up to a size
 * cap and keeps it only if it is version 1 with a books array; otherwise it moves the file aside
 * and builds defaults. It then runs a one-time folder-layout migration that splits each book
 * through FolderBooks, moves the current id onto the right piece and saves. Callers read and
 * change root directly, call save() to persist it, and use copy() for a detached snapshot.
 */
package org.nornevan.audiobook;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Synchronous JSON store. */
final class Store {
    /**
     * The single instance; get() is synchronized so it is constructed only once even when called
     * from several threads.
     */
    private static Store SHARED;
    final JSONObject root;
    private final AtomicFile file;

    static synchronized Store get(Context context) {
        // The application context is stored, so the singleton does not keep the caller's own
        // context.
        if (SHARED == null) SHARED = new Store(context.getApplicationContext());
        return SHARED;
    }

    private Store(Context context) {
        file = new AtomicFile(new File(context.getFilesDir(), "audiobooks.json"));
        JSONObject loaded = null;
        try (InputStream input = file.openRead()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] chunk = new byte[8 * 1024];
            int read;
            while ((read = input.read(chunk)) != -1) {
                // The check runs before each chunk is appended, so reading stops once the buffer
                // already holds more than 32 MiB; the IOException lands in the catch with loaded
                // still null, which selects the defaults.
                if (output.size() > 32 * 1024 * 1024) throw new IOException();
                output.write(chunk, 0, read);
            }
            loaded = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            // Only version 1 with a books array is accepted; any read, parse or shape failure
            // falls through to fresh defaults, and the file that failed is kept aside.
            if (loaded.optInt("version") != 1 || loaded.optJSONArray("books") == null) {
                loaded = null;
                throw new IOException();
            }
        } catch (Exception ignored) {}
        if (loaded == null) {
            // The base file is moved aside before defaults are built, so the later save of
            // defaults does not overwrite the data that failed to load.
            file.getBaseFile().renameTo(new File(context.getFilesDir(), "audiobooks-unreadable.json"));
            loaded = new JSONObject();
            try {
                loaded.put("version", 1)
                        .put("books", new JSONArray())
                        .put("current", "")
                        .put("settings", new JSONObject().put("night", false).put("speed", 1)
                                .put("jump", 30).put("rewind", 5))
                        .put("sleepUntil", 0)
                        .put("endChapter", false);
            } catch (Exception ignored) {}
        }
        root = loaded;
        // Runs on both a loaded root and a default root, before the migration looks at the books.
        PartNames.normalize(root);
        // Runs when the flag is missing or below 1; on success it is set to 1 and saved, so later
        // starts skip it.
        if (root.optInt("folderLayoutVersion", 0) < 1) {
            try {
                JSONArray old = root.getJSONArray("books");
                JSONArray next = new JSONArray();
                String current = root.optString("current");
                File backup = new File(context.getFilesDir(), "audiobooks-before-folders.json");
                // Written only if absent: if a later step throws, the flag is never saved and the
                // next start retries, keeping the first pre-migration copy.
                if (!backup.exists()) {
                    try (FileOutputStream safe = new FileOutputStream(backup)) {
                        safe.write(root.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                for (int index = 0; index < old.length(); index++) {
                    JSONObject item = old.getJSONObject(index);
                    JSONArray split = FolderBooks.split(item);
                    for (int part = 0; part < split.length(); part++) next.put(split.get(part));
                    // When the current book was split into several pieces, its saved chapter index
                    // picks a uri, and current moves to the id of a piece containing that uri.
                    // Example: current book A is on chapter 2 of [a, b, c] and splits into [a, b]
                    // and [c], so current becomes the second piece's id.
                    if (split.length() > 1 && item.optString("id").equals(current)) {
                        String uri = item.getJSONArray("chapters").getJSONObject(item.optInt("chapter")).optString("uri");
                        for (int part = 0; part < split.length(); part++) {
                            JSONObject piece = split.getJSONObject(part);
                            JSONArray pieceChapters = piece.getJSONArray("chapters");
                            for (int chapter = 0; chapter < pieceChapters.length(); chapter++) {
                                if (uri.equals(pieceChapters.getJSONObject(chapter).optString("uri"))) {
                                    current = piece.getString("id");
                                    break;
                                }
                            }
                        }
                    }
                }
                // Root is changed only here, after every book has been split, so an exception
                // earlier leaves the loaded books untouched.
                root.put("books", next).put("current", current).put("folderLayoutVersion", 1);
                save();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Returns the live current book object, so edits land in root; null when no book's id matches
     * current.
     */
    JSONObject book() {
        String id = root.optString("current");
        JSONArray array = root.optJSONArray("books");
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && id.equals(item.optString("id"))) return item;
        }
        return null;
    }

    /** A book's own speed wins, then the global setting, then 1; with no book, the global setting. */
    double speed(JSONObject book) throws JSONException {
        // getJSONObject throws when settings is missing.
        double global = root.getJSONObject("settings").optDouble("speed", 1);
        return book == null ? global : book.optDouble("speed", global);
    }

    /**
     * Same linear id search as book(), for any id; returns the live object or null.
     */
    JSONObject find(String id) {
        JSONArray array = root.optJSONArray("books");
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && id.equals(item.optString("id"))) return item;
        }
        return null;
    }

    /**
     * Round-trips through text, so the result shares nothing with root; a failure yields an empty
     * object.
     */
    synchronized JSONObject copy() {
        try { return new JSONObject(root.toString()); } catch (Exception error) { return new JSONObject(); }
    }

    /**
     * Writes all of root each time; on failure failWrite discards the partial write so the last
     * saved file remains, and the caller gets an IllegalStateException.
     */
    synchronized void save() {
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(root.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (Exception error) {
            if (output != null) file.failWrite(output);
            throw new IllegalStateException("Could not save the library. Check device storage.", error);
        }
    }
}
