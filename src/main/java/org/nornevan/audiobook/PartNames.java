/*
 * Derives readable names for books and their chapter parts, always through HumanNames.clean, so
 * transport labels count as missing. display and book check fields in a fixed order and fall back
 * to "Part n" or a fixed title. normalize writes "title", "sourceDisplayName" and "displayTitle"
 * into every book of a library object in place. repair runs normalize, then asks the content
 * resolver for the display name of each chapter still generic, caching results per URI.
 */
package org.nornevan.audiobook;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PartNames {
    public static String leaf(String raw) {
        return HumanNames.clean(raw);
    }

    public static boolean generic(String value) {
        return HumanNames.clean(value).isEmpty();
    }

    /**
     * The index is zero-based, so index 0 falls back to "Part 1".
     */
    public static String display(JSONObject part, int index) {
        if (part == null) return "Part " + (index + 1);
        String candidate = HumanNames.first(
                part.optString("displayTitle"),
                part.optString("title"),
                part.optString("sourceDisplayName"),
                part.optString("file"));
        return candidate.isEmpty() ? "Part " + (index + 1) : candidate;
    }

    /**
     * Checks title, then folder (cleaned to its last segment, so "Books/Saga" gives "Saga"), then
     * the first usable name in inputs, sources and chapters, in that order.
     */
    public static String book(JSONObject book) {
        if (book == null) return "NORNEVAN Audiobook";
        String title = HumanNames.clean(book.optString("title"));
        if (!title.isEmpty()) return title;
        String folder = HumanNames.clean(book.optString("folder"));
        if (!folder.isEmpty()) return folder;
        for (String key : new String[]{"inputs", "sources", "chapters"}) {
            JSONArray array = book.optJSONArray(key);
            if (array == null) continue;
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                String name = HumanNames.first(item.optString("name"), item.optString("file"),
                        item.optString("displayTitle"), item.optString("title"));
                if (!name.isEmpty()) return name;
            }
        }
        return "Audiobook";
    }

    /** Fills in book titles and chapter display names from the books' inputs and sources. */
    static void normalize(JSONObject library) {
        JSONArray books = library.optJSONArray("books");
        if (books == null) return;
        for (int bookIndex = 0; bookIndex < books.length(); bookIndex++) {
            JSONObject book = books.optJSONObject(bookIndex);
            if (book == null) continue;
            try {
                // The title is recomputed first; a readable existing title comes back unchanged
                // apart from cleaning.
                book.put("title", book(book));
                // A later entry with the same URI overwrites an earlier one, so a source's name
                // wins over an input's.
                Map<String, String> byUri = new HashMap<>();
                for (String key : new String[]{"inputs", "sources"}) {
                    JSONArray array = book.optJSONArray(key);
                    if (array == null) continue;
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.optJSONObject(i);
                        if (item == null) continue;
                        String label = HumanNames.clean(item.optString("name"));
                        if (!label.isEmpty()) byUri.put(item.optString("uri"), label);
                    }
                }
                JSONArray chapters = book.optJSONArray("chapters");
                if (chapters == null) continue;
                for (int i = 0; i < chapters.length(); i++) {
                    JSONObject chapter = chapters.optJSONObject(i);
                    if (chapter == null) continue;
                    // A chapter's own "file" comes first; otherwise the name of the input or
                    // source with the same URI is used.
                    String source = HumanNames.first(chapter.optString("file"), byUri.get(chapter.optString("uri")));
                    if (!source.isEmpty()) chapter.put("sourceDisplayName", source);
                    // An existing readable displayTitle is kept, so running normalize again
                    // changes nothing.
                    String display = HumanNames.first(chapter.optString("displayTitle"), chapter.optString("title"), source);
                    if (display.isEmpty()) display = "Part " + (i + 1);
                    chapter.put("displayTitle", display);
                }
            } catch (Exception ignored) {}
        }
    }

    /** Normalizes, then names generic chapters after their documents' display names. */
    static void repair(Context context, JSONObject library) {
        normalize(library);
        // Caches lookups per URI across all books, including empty results, so each URI is queried
        // at most once.
        Map<String, String> names = new HashMap<>();
        JSONArray books = library.optJSONArray("books");
        if (books == null) return;
        for (int b = 0; b < books.length(); b++) {
            JSONObject book = books.optJSONObject(b);
            if (book == null) continue;
            JSONArray chapters = book.optJSONArray("chapters");
            if (chapters == null) continue;
            for (int c = 0; c < chapters.length(); c++) {
                JSONObject chapter = chapters.optJSONObject(c);
                // The "Part n" fallback that normalize writes counts as generic, so those chapters
                // are retried here.
                if (chapter == null || !generic(chapter.optString("displayTitle"))) continue;
                try {
                    String uri = chapter.optString("uri");
                    String display = names.get(uri);
                    if (display == null) {
                        display = "";
                        try (Cursor cursor = context.getContentResolver().query(Uri.parse(uri),
                                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                            // Only the first row's display name is read, and it is cleaned like
                            // any other label.
                            if (cursor != null && cursor.moveToFirst()) display = HumanNames.clean(cursor.getString(0));
                        } catch (Exception ignored) {}
                        names.put(uri, display);
                    }
                    if (!display.isEmpty()) chapter.put("displayTitle", display).put("sourceDisplayName", display);
                } catch (Exception ignored) {}
            }
            // A title still at the generic fallback is derived again from the repaired chapters.
            try { if ("Audiobook".equals(book.optString("title"))) book.put("title", book(book)); }
            catch (Exception ignored) {}
        }
    }
}
