/*
 * Turns a JSON list of user-selected files, each with a "name" and "uri", into one audiobook
 * record. A first pass reads the sidecar files: cue sheets give per-file chapter lists, txt/nfo/md
 * files become notes, and playlists give a play order plus optional titles. A second pass sorts
 * the remaining files into that order, probes each one, chooses its chapters and flattens them
 * into one chapter list that points back to its source. The method then picks a cover and a title.
 * `migrate` carries user state from an older record into a rebuilt one by mapping saved positions
 * through absolute time.
 */
package org.nornevan.audiobook;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

final class AudioImporter {
    /**
     * Receives one human-readable status line before each media part is probed.
     */
    interface Progress { void show(String line); }
    private final Context context;
    private final Progress progress;
    AudioImporter(Context context, Progress progress) { this.context = context; this.progress = progress; }

    /**
     * Makes paths comparable as plain strings, so cue keys, playlist references and input names
     * can match. For example ".\Disc 1\01.mp3" becomes "./Disc 1/01.mp3" and then "Disc 1/01.mp3";
     * only one leading "./" is removed.
     */
    static String clean(String value) {
        return value.replace('\\', '/').replace(" / ", "/").replaceFirst("^\\./", "");
    }

    /**
     * The size check runs before each write, so the buffer never holds more than limit bytes; a
     * larger stream fails with IOException rather than being truncated.
     */
    private byte[] bytes(Uri uri, int limit) throws Exception {
        try (InputStream input = context.getContentResolver().openInputStream(uri); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1;) {
                if (output.size() + count > limit) throw new IOException("Text metadata exceeds " + limit + " bytes");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    /**
     * Sidecar text is capped at 2 MiB, and any larger file throws, which build records as a
     * metadata failure for that file.
     */
    private String text(Uri uri) throws Exception {
        byte[] data = bytes(uri, 2 * 1024 * 1024);
        // A UTF-16 byte order mark in either endianness selects UTF-16 decoding.
        if (data.length >= 2 && ((data[0] & 255) == 255 && (data[1] & 255) == 254 || (data[0] & 255) == 254 && (data[1] & 255) == 255))
            return new String(data, StandardCharsets.UTF_16);
        // Without a UTF-16 mark the bytes are decoded as UTF-8, and every U+FEFF character is
        // removed, not only a leading byte order mark.
        return new String(data, StandardCharsets.UTF_8).replace("\uFEFF", "");
    }
    /**
     * Returns the name of a cached JPEG of the embedded artwork, or "" when there is no artwork,
     * it exceeds 16 MiB, it cannot be decoded, or any step throws. The file name comes from the
     * hash of the URI string, so importing the same URI again overwrites the same file.
     */
    private String cover(Uri uri) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            byte[] embedded;
            // Releasing in finally frees the retriever even when setDataSource throws.
            try { retriever.setDataSource(context, uri); embedded = retriever.getEmbeddedPicture(); } finally { retriever.release(); }
            if (embedded == null || embedded.length > 16 * 1024 * 1024) return "";
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(embedded, 0, embedded.length, options);
            // The first decode reads only the bounds; the sample size doubles until the longer
            // side fits within 768 pixels. For example, 3000 px gives 3000 at scale 1, 1500 at 2
            // and 750 at 4, so scale is 4.
            int scale = 1; while (Math.max(options.outWidth, options.outHeight) / scale > 768) scale *= 2;
            options.inJustDecodeBounds = false; options.inSampleSize = scale;
            Bitmap bitmap = BitmapFactory.decodeByteArray(embedded, 0, embedded.length, options);
            if (bitmap == null) return "";
            File directory = new File(context.getFilesDir(), "covers"); directory.mkdirs();
            File file = new File(directory, Integer.toHexString(uri.toString().hashCode()) + ".jpg");
            try (OutputStream output = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output); } finally { bitmap.recycle(); }
            return file.getName();
        } catch (Exception ignored) { return ""; }
    }

    /**
     * Throws IOException with the whole report when no file yields a chapter. A failure in a
     * single file is recorded in the report instead of aborting the import.
     */
    JSONObject build(JSONArray inputs, String fallbackName) throws Exception {
        JSONArray sources = new JSONArray(), notes = new JSONArray(), report = new JSONArray(), chapters = new JSONArray();
        Map<String, JSONArray> cue = new HashMap<>();
        Map<String, String> playlistTitles = new HashMap<>();
        ArrayList<String> order = new ArrayList<>();
        for (int i = 0; i < inputs.length(); i++) {
            JSONObject item = inputs.getJSONObject(i); String name = clean(item.getString("name")), lower = name.toLowerCase(Locale.ROOT); Uri uri = Uri.parse(item.getString("uri"));
            try {
                if (lower.endsWith(".cue")) {
                    // Cue FILE entries are relative to the sheet's own folder, so the folder
                    // prefix is added. For example, "Book/a.cue" naming "01.mp3" is keyed as
                    // "Book/01.mp3", the same form as the cleaned input names.
                    Map<String, JSONArray> parsed = ChapterMetadata.cue(text(uri)); String base = name.contains("/") ? name.substring(0, name.lastIndexOf('/') + 1) : "";
                    for (Map.Entry<String, JSONArray> entry : parsed.entrySet()) cue.put(clean(base + entry.getKey()), entry.getValue());
                    report.put(new JSONObject().put("name", name).put("status", "Chapter sheet"));
                } else if (lower.matches(".*\\.(txt|nfo|md)$")) {
                    notes.put(new JSONObject().put("title", name).put("text", text(uri)).put("source", "Sidecar file"));
                    report.put(new JSONObject().put("name", name).put("status", "Notes"));
                } else if (lower.matches(".*\\.(m3u|m3u8|pls|xspf|asx|wpl)$")) {
                    // For M3U files, the text after the first comma of an #EXTINF line is held in
                    // pending and attached to the next non-comment line, then cleared. For PLS
                    // files, entries are ordered by their FileN number through the TreeMap, and a
                    // repeated number keeps its last value.
                    String body = text(uri), base = name.contains("/") ? name.substring(0, name.lastIndexOf('/') + 1) : ""; ArrayList<String> refs = new ArrayList<>();
                    if (lower.endsWith("m3u") || lower.endsWith("m3u8")) { String pending = ""; for (String line : body.split("\\r?\\n")) { line = line.trim(); if (line.startsWith("#EXTINF:")) { int comma = line.indexOf(','); pending = comma < 0 ? "" : line.substring(comma + 1); } else if (!line.isEmpty() && !line.startsWith("#")) { String reference = clean(base + line); refs.add(reference); if (!pending.isEmpty()) playlistTitles.put(reference, pending); pending = ""; } } }
                    else if (lower.endsWith(".pls")) { TreeMap<Integer, String> values = new TreeMap<>(); for (String line : body.split("\\r?\\n")) { Matcher matcher = Pattern.compile("(?i)^File(\\d+)=(.*)$").matcher(line); if (matcher.find()) values.put(Integer.parseInt(matcher.group(1)), clean(base + matcher.group(2).trim())); } refs.addAll(values.values()); }
                    else {
                        // In XSPF, ASX and WPL files, the text of location elements and the href
                        // or src attribute of ref or media elements are URL-decoded and resolved
                        // against the playlist's folder.
                        XmlPullParser parser = Xml.newPullParser(); parser.setInput(new StringReader(body));
                        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) if (event == XmlPullParser.START_TAG) {
                            String tag = parser.getName();
                            if ("location".equalsIgnoreCase(tag)) refs.add(clean(base + Uri.decode(parser.nextText())));
                            if ("ref".equalsIgnoreCase(tag) || "media".equalsIgnoreCase(tag)) { String href = parser.getAttributeValue(null, "href"); if (href == null) href = parser.getAttributeValue(null, "src"); if (href != null) refs.add(clean(base + Uri.decode(href))); }
                        }
                    }
                    // Only plain relative references to selected files are kept; schemes and parent paths are rejected.
                    for (String reference : refs) if (reference.contains(":") || reference.contains("../")) report.put(new JSONObject().put("name", reference).put("status", "Skipped playlist reference: only selected local files are allowed")); else order.add(reference);
                    report.put(new JSONObject().put("name", name).put("status", "Local playlist"));
                }
            } catch (Exception error) { report.put(new JSONObject().put("name", name).put("status", "Metadata: " + error.getMessage())); }
        }
        ArrayList<JSONObject> media = new ArrayList<>();
        // Files are selected by exclusion, so any extension not listed here, including unknown
        // ones, is treated as audio and handed to the probe.
        for (int i = 0; i < inputs.length(); i++) { JSONObject input = inputs.getJSONObject(i); if (!input.optString("name").toLowerCase(Locale.ROOT).matches(".*\\.(cue|txt|nfo|md|m3u|m3u8|pls|xspf|asx|wpl|jpg|jpeg|png|gif|webp|pdf|epub|zip|rar)$")) media.add(input); }
        // Files named in a playlist come first, by their first position in order, and unlisted
        // files follow in natural name order. For example, with order [b, a] the files a, b and c
        // sort as b, a, c, because c's missing index counts as MAX_VALUE.
        media.sort((a, b) -> { String left = clean(a.optString("name")), right = clean(b.optString("name")); int first = order.indexOf(left), second = order.indexOf(right); return first < 0 && second < 0 ? PlaybackMath.naturalCompare(left, right) : Integer.compare(first < 0 ? Integer.MAX_VALUE : first, second < 0 ? Integer.MAX_VALUE : second); });
        MediaProbe probe = new MediaProbe(context);
        try {
            int index = 0;
            for (JSONObject input : media) {
                // The part counter starts at 1 for display.
                String name = clean(input.getString("name")); Uri uri = Uri.parse(input.getString("uri")); progress.show("Reading part " + (++index) + " / " + media.size() + " · " + name);
                try {
                    JSONObject result = probe.inspect(uri, name), tags = new JSONObject();
                    try (AssetFileDescriptor descriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r"); FileInputStream stream = new FileInputStream(descriptor.getFileDescriptor())) {
                        // When the descriptor reports an unknown (negative) length, the tag scan
                        // covers the channel size minus the start offset. A failure here only adds
                        // metadataWarning, and the probed chapters are still used.
                        long advertised = descriptor.getLength(), length = advertised >= 0 ? advertised : stream.getChannel().size() - descriptor.getStartOffset(); tags = ChapterMetadata.parse(stream.getChannel(), descriptor.getStartOffset(), length);
                    } catch (Exception error) { result.put("metadataWarning", error.getMessage() == null ? "Extra chapter tags could not be read" : error.getMessage()); }
                    JSONArray parsed = result.getJSONArray("chapters"), tagged = tags.optJSONArray("chapters");
                    // Tagged chapters replace probed ones only when there are more of them. A cue
                    // sheet entry for the same cleaned name overrides both.
                    if (tagged != null && tagged.length() > parsed.length()) parsed = tagged;
                    if (cue.containsKey(name)) parsed = cue.get(name);
                    parsed = ChapterMetadata.normalize(parsed, result.optLong("duration"), name); result.put("chapters", parsed);
                    JSONArray imported = tags.optJSONArray("notes"); if (imported != null) for (int note = 0; note < imported.length(); note++) notes.put(imported.get(note));
                    String description = result.getJSONObject("meta").optString("description"); if (!description.isEmpty()) notes.put(new JSONObject().put("title", name).put("text", description).put("source", "Description"));
                    // A file with no chapters becomes a single chapter covering its whole
                    // duration. Its title is the playlist's EXTINF title if present, else the meta
                    // title, else the file name.
                    sources.put(result); if (parsed.length() == 0) parsed.put(new JSONObject().put("start", 0).put("duration", result.optLong("duration")).put("title", playlistTitles.containsKey(name) ? playlistTitles.get(name) : result.getJSONObject("meta").optString("title", name)));
                    // Each chapter is copied first, so the added uri, file and sourceIndex keys
                    // stay out of the chapter array stored in the source. sourceIndex is the index
                    // of the source just appended.
                    for (int j = 0; j < parsed.length(); j++) { JSONObject chapter = new JSONObject(parsed.getJSONObject(j).toString()); chapter.put("uri", uri.toString()).put("file", name).put("sourceIndex", sources.length() - 1); chapters.put(chapter); }
                    report.put(new JSONObject().put("name", name).put("status", "Added · " + parsed.length() + " chapter" + (parsed.length() == 1 ? "" : "s")));
                } catch (Exception error) { report.put(new JSONObject().put("name", name).put("status", "Not added: " + (error.getMessage() == null ? "Cannot decode this file" : error.getMessage()))); }
            }
        } finally { probe.close(); }
        // Each playlist reference that matches no selected media name is reported as missing,
        // while any files that were found still import.
        for (String reference : order) { boolean found = false; for (JSONObject input : media) if (clean(input.optString("name")).equals(reference)) { found = true; break; } if (!found) report.put(new JSONObject().put("name", reference).put("status", "Playlist part missing: select this file or its containing folder")); }
        if (chapters.length() == 0) throw new IOException("No decodable audio found. " + report.toString());
        // The record's meta comes from the first source, and the cover comes from the first source
        // whose artwork can be saved.
        JSONObject meta = sources.getJSONObject(0).getJSONObject("meta"); String cover = ""; for (int i = 0; i < sources.length() && cover.isEmpty(); i++) cover = cover(Uri.parse(sources.getJSONObject(i).getString("uri")));
        // The title is the cleaned album tag. Without one, it is the title of a lone source, or
        // fallbackName when there are several sources or no usable title. The result then passes
        // through HumanNames.first with the first input's name, and "Audiobook" is used only if it
        // is still empty.
        String album = meta.optString("album"); if (HumanNames.clean(album).isEmpty()) album = sources.length() == 1 && !HumanNames.clean(meta.optString("title")).isEmpty() ? HumanNames.clean(meta.optString("title")) : fallbackName; else album = HumanNames.clean(album);
        album = HumanNames.first(album, inputs.optJSONObject(0) == null ? "" : inputs.optJSONObject(0).optString("name")); if (album.isEmpty()) album = "Audiobook";
        // A new record starts at chapter 0, position 0, with empty marks and history and a random
        // id.
        return new JSONObject().put("id", UUID.randomUUID().toString()).put("title", album).put("chapters", chapters).put("sources", sources).put("inputs", inputs).put("coverFile", cover).put("notes", notes).put("meta", meta).put("importReport", report).put("chapter", 0).put("position", 0).put("marks", new JSONArray()).put("history", new JSONArray()).put("favorite", false).put("finished", false).put("added", System.currentTimeMillis());
    }

    /**
     * Each listed key present in old overwrites the rebuilt value. The replacement must already
     * hold a chapters array and a notes array, as build always provides.
     */
    static void migrate(JSONObject old, JSONObject replacement) throws Exception {
        JSONArray oldChapters = old.getJSONArray("chapters"), newChapters = replacement.getJSONArray("chapters"); String[] keys = {"id", "title", "favorite", "finished", "speed", "added", "lastOpened"};
        for (String key : keys) if (old.has(key)) replacement.put(key, old.get(key));
        JSONObject oldChapter = oldChapters.optJSONObject(old.optInt("chapter"));
        // The saved position is turned into an absolute time within the old chapter's file. That
        // time is then located in the new chapter list using the file URI and the old index, and
        // stored relative to the chapter found.
        if (oldChapter != null) { long absolute = ChapterTimeline.absolute(oldChapter, old.optLong("position")); int chapter = ChapterTimeline.locate(newChapters, oldChapter.optString("uri"), absolute, old.optInt("chapter")); replacement.put("chapter", chapter).put("position", ChapterTimeline.relative(newChapters.getJSONObject(chapter), absolute)); }
        String[] lists = {"marks", "history"};
        // Marks and history entries are copied and remapped the same way. Entries whose chapter
        // index no longer exists in the old list are dropped.
        for (String key : lists) { JSONArray next = new JSONArray(), values = old.optJSONArray(key); if (values != null) for (int i = 0; i < values.length(); i++) { JSONObject item = new JSONObject(values.getJSONObject(i).toString()), source = oldChapters.optJSONObject(item.optInt("chapter")); if (source == null) continue; long absolute = ChapterTimeline.absolute(source, item.optLong("position")); int chapter = ChapterTimeline.locate(newChapters, source.optString("uri"), absolute, item.optInt("chapter")); item.put("chapter", chapter).put("position", ChapterTimeline.relative(newChapters.getJSONObject(chapter), absolute)); next.put(item); } replacement.put(key, next); }
        // Only notes with the source "Your note" are appended; sidecar and tag notes come from the
        // rebuild itself.
        JSONArray notes = old.optJSONArray("notes"); if (notes != null) for (int i = 0; i < notes.length(); i++) if ("Your note".equals(notes.getJSONObject(i).optString("source"))) replacement.getJSONArray("notes").put(notes.get(i));
    }
}
