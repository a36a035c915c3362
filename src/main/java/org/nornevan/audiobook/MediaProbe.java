/*
 * Probes one audio document for the library by opening it as a file descriptor and running it
 * through LibVLC with video, subtitles and sound output disabled. inspect reads tags and audio
 * tracks, then briefly starts a player to get the length and chapters. It keeps the largest
 * duration reported by LibVLC and MediaMetadataRetriever. The result is a JSON object with uri,
 * name, duration, meta, codecs and chapters, or an IOException when nothing decodable is found.
 * All inspect calls share one LibVLC instance, which close releases, so the probe must not be used
 * after close.
 */
package org.nornevan.audiobook;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;

/** Reads metadata, audio tracks, duration and chapters of one audio file through LibVLC. */
final class MediaProbe implements AutoCloseable {
    /**
     * The application context is stored, so the probe does not hold on to the context it was
     * given.
     */
    private final Context context;
    private final LibVLC vlc;

    MediaProbe(Context context) {
        this.context = context.getApplicationContext();
        // The dummy audio output keeps the probing player from sounding on the device.
        vlc = new LibVLC(this.context, new ArrayList<>(Arrays.asList(
                "--no-video", "--no-spu", "--no-osd", "--no-lua", "--aout=dummy", "--file-caching=100")));
    }

    JSONObject inspect(Uri uri, String name) throws Exception {
        // The descriptor outlives the Media and player built on it; try-with-resources closes it
        // after their finally blocks have released them.
        try (AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(uri, "r")) {
            if (fd == null) throw new IOException("File cannot be opened");
            Media media = new Media(vlc, fd);
            try {
                media.addOption(":no-video");
                media.addOption(":no-spu");
                media.addOption(":no-audio");
                media.addOption(":start-paused");
                media.parse(2);

                JSONObject meta = new JSONObject();
                int[] keys = {Media.Meta.Title, Media.Meta.Artist, Media.Meta.AlbumArtist, Media.Meta.Album,
                        Media.Meta.Description, Media.Meta.Genre, Media.Meta.Date, Media.Meta.Publisher,
                        Media.Meta.Language, Media.Meta.TrackNumber, Media.Meta.TrackTotal,
                        Media.Meta.DiscNumber, Media.Meta.EncodedBy, Media.Meta.ArtworkURL};
                // The names array is parallel to keys by index, so both must keep the same length
                // and order.
                String[] names = {"title", "artist", "albumArtist", "album", "description", "genre", "date",
                        "publisher", "language", "trackNumber", "trackTotal", "discNumber", "encodedBy", "artwork"};
                for (int i = 0; i < keys.length; i++) {
                    String value = media.getMeta(keys[i]);
                    // Title and album are kept only when they are readable names.
                    if ((keys[i] == Media.Meta.Title || keys[i] == Media.Meta.Album) && HumanNames.clean(value).isEmpty()) continue;
                    if (value != null && !value.trim().isEmpty()) {
                        // Values are cut to 200000 characters, which bounds huge tags such as
                        // embedded descriptions.
                        meta.put(names[i], value.length() > 200000 ? value.substring(0, 200000) : value);
                    }
                }

                JSONArray streams = new JSONArray();
                boolean hasAudioTrack = false;
                // Only audio tracks are recorded; channels and sample rate are added only when the
                // track is an AudioTrack.
                for (int i = 0; i < media.getTrackCount(); i++) {
                    IMedia.Track track = media.getTrack(i);
                    if (track == null || track.type != IMedia.Track.Type.Audio) continue;
                    JSONObject stream = new JSONObject().put("codec", track.codec)
                            .put("description", track.description == null ? "" : track.description);
                    if (track instanceof IMedia.AudioTrack) {
                        IMedia.AudioTrack audio = (IMedia.AudioTrack) track;
                        stream.put("channels", audio.channels).put("sampleRate", audio.rate);
                    }
                    streams.put(stream); hasAudioTrack = true;
                }
                // An unknown (negative) duration becomes 0, so the larger of the later
                // measurements wins.
                long duration = Math.max(0L, media.getDuration());

                // This is a one-element array so the listener lambda can set it; it marks only an
                // EncounteredError event.
                final boolean[] failed = {false};
                CountDownLatch completed = new CountDownLatch(1);
                MediaPlayer player = new MediaPlayer(vlc);
                try {
                    // The latch opens on the first Playing, Paused or error event.
                    player.setEventListener(event -> {
                        if (event.type == MediaPlayer.Event.Playing || event.type == MediaPlayer.Event.Paused)
                            completed.countDown();
                        if (event.type == MediaPlayer.Event.EncounteredError) { failed[0] = true; completed.countDown(); }
                    });
                    player.setMedia(media);
                    player.play();
                    // Wait for playback, pause or an error, at most 12 seconds.
                    completed.await(12, TimeUnit.SECONDS);
                    // This also runs after a 12 second timeout; the player length replaces the
                    // parsed duration only when it is longer.
                    duration = Math.max(duration, Math.max(0L, player.getLength()));

                    // The platform retriever's duration is taken when it is longer.
                    try {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            retriever.setDataSource(context, uri);
                            String retrieved = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            if (retrieved != null) duration = Math.max(duration, Long.parseLong(retrieved));
                        } finally { retriever.release(); }
                    } catch (Exception ignored) {}

                    JSONArray chapters = new JSONArray();
                    // First the chapters of title -1 are read, then those of the current title
                    // index, raised to 0 when it is negative.
                    MediaPlayer.Chapter[] descriptions = player.getChapters(-1);
                    if (descriptions == null || descriptions.length == 0)
                        descriptions = player.getChapters(Math.max(0, player.getTitle()));
                    if (descriptions != null) {
                        // At most 10000 chapters are read and entries with a negative offset are
                        // skipped. An unnamed entry is numbered by its array position, so the
                        // third entry becomes "Chapter 3" even when an earlier one was skipped.
                        for (int i = 0; i < descriptions.length && i < 10000; i++) {
                            MediaPlayer.Chapter chapter = descriptions[i];
                            if (chapter.timeOffset < 0) continue;
                            chapters.put(new JSONObject()
                                    .put("start", chapter.timeOffset)
                                    .put("duration", Math.max(0L, chapter.duration))
                                    .put("title", chapter.name != null && !chapter.name.trim().isEmpty() ? chapter.name : "Chapter " + (i + 1)));
                        }
                    }
                    // A playback error, or neither an audio track, a duration nor chapters, means
                    // the file cannot be decoded.
                    if (failed[0] || (!hasAudioTrack && duration <= 0 && chapters.length() == 0))
                        throw new IOException("No decodable audio: " + name + " (encrypted, damaged or unsupported)");

                    return new JSONObject().put("uri", uri.toString()).put("name", name).put("duration", duration)
                            .put("meta", meta).put("codecs", streams).put("chapters", chapters);
                } finally {
                    // The listener is cleared before stop, so no late event reaches the latch or
                    // the flag.
                    if (player != null) { player.setEventListener(null); player.stop(); player.release(); }
                }
            } finally { media.release(); }
        }
    }

    /**
     * Releases the shared LibVLC; inspect has already released each Media and player in its
     * finally blocks.
     */
    @Override public void close() { vlc.release(); }
}
