/*
 * Groups imported source entries by the folder that holds them, and splits a book whose chapters
 * span several folders into one book per folder. partition makes two passes: audio entries create
 * the folder groups, then metadata files (cue sheets, playlists, text, images, documents,
 * archives) are added only to groups that already exist. split deep-copies the whole book for each
 * folder group and keeps only that folder's chapters, sources and inputs. It then remaps the
 * current chapter, marks and history onto the new chapter indices, and resets the rest.
 */
package org.nornevan.audiobook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class FolderBooks
{
    static String path(String value) { return AudioImporter.clean(value); }
    /**
     * Returns "" when the path has no slash, so files at the import root all share the empty key;
     * for example "Saga/Disc 1/01.mp3" gives "Saga/Disc 1".
     */
    static String parent(String value) { String p = path(value); int i = p.lastIndexOf('/'); return i < 0 ? "" : p.substring(0, i); }
    /**
     * Takes the raw text after the last slash without cleaning it, so "Saga/Disc 1" gives "Disc
     * 1".
     */
    static String leaf(String value) { int i = value.lastIndexOf('/'); return i < 0 ? value : value.substring(i + 1); }
    /**
     * Matched case-insensitively on the final extension only, so "notes.txt.mp3" counts as audio.
     */
    static boolean metadata(String value) { return value.toLowerCase(Locale.ROOT).matches(".*\\.(cue|txt|nfo|md|m3u|m3u8|pls|xspf|asx|wpl|jpg|jpeg|png|gif|webp|pdf|epub|zip|rar)$"); }

    static Map<String, JSONArray> partition(JSONArray sources) throws Exception
    {
        // Natural ordering puts "Disc 2" before "Disc 10", so the folder groups come out in that
        // order.
        Map<String, JSONArray> map = new TreeMap<>((a, b) -> PlaybackMath.naturalCompare(a, b));
        for (int i = 0; i < sources.length(); i++)
        {
            JSONObject source = sources.getJSONObject(i);
            if (!metadata(source.optString("name")))
                map.computeIfAbsent(parent(source.optString("name")), ignored -> new JSONArray()).put(source);
        }
        // Metadata goes after all of its folder's audio, and a folder holding only metadata never
        // becomes a group.
        for (int i = 0; i < sources.length(); i++)
        {
            JSONObject source = sources.getJSONObject(i);
            if (metadata(source.optString("name")))
            {
                JSONArray audio = map.get(parent(source.optString("name")));
                if (audio != null)
                    audio.put(source);
            }
        }
        return map;
    }

    /**
     * Returns the original object alone in an array when all chapters share one folder; otherwise
     * returns a new book per folder, each with a fresh id.
     */
    static JSONArray split(JSONObject original) throws Exception
    {
        JSONArray chapters = original.getJSONArray("chapters");
        JSONArray sources = original.optJSONArray("sources");
        Map<String, List<Integer>> groups = new LinkedHashMap<>();
        for (int i = 0; i < chapters.length(); i++)
        {
            JSONObject chapter = chapters.getJSONObject(i);
            // A chapter without "file" is grouped by its title; the LinkedHashMap keeps folders in
            // the order their first chapter appears.
            groups.computeIfAbsent(parent(chapter.optString("file", chapter.optString("title"))), ignored -> new ArrayList<>()).add(i);
        }
        if (groups.size() < 2)
            return new JSONArray().put(original);
        JSONArray result = new JSONArray();
        String importRoot = original.optString("importRoot", original.optString("title", "Imported folders"));
        for (Map.Entry<String, List<Integer>> entry : groups.entrySet())
        {
            // The toString round trip gives each book a deep copy, so edits below never reach
            // the original or the sibling books.
            JSONObject book = new JSONObject(original.toString());
            book.put("id", UUID.randomUUID().toString()).put("title", entry.getKey().isEmpty() ? importRoot : leaf(entry.getKey()));
            // For importRoot "Books" and key "Saga/Disc 1", folder becomes "Books/Saga/Disc 1";
            // splitFrom records the id of the unsplit book.
            book.put("folder", importRoot + (entry.getKey().isEmpty() ? "" : "/" + entry.getKey())).put("importRoot", importRoot).put("splitFrom", original.optString("id"));
            JSONArray sectionChapters = new JSONArray();
            JSONArray sectionSources = new JSONArray();
            JSONArray sectionInputs = new JSONArray();
            Set<String> uris = new HashSet<>();
            // Maps an old chapter index to its index inside this book; the marks, history and
            // current chapter are remapped through it.
            Map<Integer, Integer> chapterMap = new HashMap<>();
            for (int oldIndex : entry.getValue())
            {
                JSONObject chapter = new JSONObject(chapters.getJSONObject(oldIndex).toString());
                chapterMap.put(oldIndex, sectionChapters.length());
                sectionChapters.put(chapter);
                uris.add(chapter.optString("uri"));
            }
            if (sources != null)
                for (int i = 0; i < sources.length(); i++)
                {
                    JSONObject source = sources.getJSONObject(i);
                    // Sources are kept by URI match against this group's chapters, and inputs
                    // below by the folder of their name.
                    if (uris.contains(source.optString("uri")))
                        sectionSources.put(source);
                }
            JSONArray inputs = original.optJSONArray("inputs");
            if (inputs != null)
                for (int i = 0; i < inputs.length(); i++)
                {
                    JSONObject input = inputs.getJSONObject(i);
                    if (entry.getKey().equals(parent(input.optString("name"))))
                        sectionInputs.put(input);
                }
            book.put("chapters", sectionChapters).put("sources", sectionSources).put("inputs", sectionInputs);
            // With groups A=[0,1,2] and B=[3,4], a saved chapter 3 at 90000 gives B chapter 0 at
            // 90000, while A restarts at chapter 0 at 0; every book is marked unfinished.
            boolean current = chapterMap.containsKey(original.optInt("chapter"));
            book.put("chapter", current ? chapterMap.get(original.optInt("chapter")) : 0).put("position", current ? original.optLong("position") : 0L).put("finished", false);
            // Items that point at another group's chapters are dropped; the kept ones are copied
            // with the new chapter index.
            for (String name : new String[]{"marks", "history"})
            {
                JSONArray mapped = new JSONArray();
                JSONArray old = original.optJSONArray(name);
                if (old != null)
                    for (int i = 0; i < old.length(); i++)
                    {
                        JSONObject item = old.getJSONObject(i);
                        Integer mappedChapter = chapterMap.get(item.optInt("chapter"));
                        if (mappedChapter != null)
                            mapped.put(new JSONObject(item.toString()).put("chapter", mappedChapter));
                    }
                book.put(name, mapped);
            }
            result.put(book);
        }
        return result;
    }
}
