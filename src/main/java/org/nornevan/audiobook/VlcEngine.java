/*
 * Plays one audio URI at a time through libVLC, with video and subtitles off and time stretching
 * on. open() replaces any previous media, reads the content through a file descriptor, and waits
 * for the first Playing or Paused event to restore the position, apply the rate, honour the
 * requested play state and call ready(). Later events go to the Listener. A generation counter
 * that closeMedia() increments makes events from replaced players be dropped. play, pause, seek
 * and rate record their value at once and reach the player only after loading.
 */
package org.nornevan.audiobook;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

final class VlcEngine {
    interface Listener {
        void ready();
        void time(long position);
        void ended();
        void error(String reason);
    }

    private final LibVLC vlc;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Listener listener;
    private MediaPlayer player;
    private AssetFileDescriptor descriptor;
    /**
     * Position to apply once loaded; position() also returns it while no player exists.
     */
    private long restore;
    private boolean desired;
    private boolean loaded;
    private boolean starting;
    /**
     * Seek target still awaited from the player; -1 means none.
     */
    private long pendingSeek = -1L;
    private long seekAt;
    private int generation;
    private float speed = 1f;

    VlcEngine(Context context) {
        this.context = context.getApplicationContext();
        vlc = new LibVLC(this.context, new ArrayList<>(Arrays.asList(
                "--no-video", "--no-spu", "--no-osd", "--no-lua", "--audio-time-stretch",
                "--file-caching=300")));
    }

    void open(String uri, long position, boolean play, Listener delegate) throws Exception {
        closeMedia();
        listener = delegate;
        restore = Math.max(0L, position);
        desired = play;
        starting = true;
        // Captured so the event closure can compare it with the current generation and drop events
        // from media opened earlier.
        int token = generation;
        // Kept open until closeMedia(), since the Media reads from this descriptor.
        descriptor = context.getContentResolver().openAssetFileDescriptor(Uri.parse(uri), "r");
        if (descriptor == null) throw new IOException("Cannot read the selected audio file");
        Media media = new Media(vlc, descriptor);
        media.addOption(":no-video");
        media.addOption(":no-spu");
        // Starting paused and then calling play() below makes the player load and send its first
        // event without audio starting on its own.
        media.addOption(":start-paused");
        player = new MediaPlayer(vlc);
        player.setEventListener(event -> {
            // Ignore events from media that has since been closed or replaced.
            if (token != generation) return;
            switch (event.type) {
                case MediaPlayer.Event.Playing:
                case MediaPlayer.Event.Paused:
                    if (!loaded) {
                        loaded = true;
                        starting = false;
                        // Goes through seek() so that pendingSeek covers the time until the player
                        // reports the new position.
                        if (restore > 0L) seek(restore);
                        player.setRate(speed);
                        // If the first event arrives while audio is running but the caller asked
                        // for a paused start, it is paused before ready() is called.
                        if (!desired && player.isPlaying()) player.pause();
                        if (listener != null) listener.ready();
                        if (desired) player.play();
                    }
                    break;
                case MediaPlayer.Event.TimeChanged:
                    if (listener != null) listener.time(Math.max(0L, event.getTimeChanged()));
                    break;
                case MediaPlayer.Event.EndReached:
                    if (listener != null) listener.ended();
                    break;
                case MediaPlayer.Event.EncounteredError:
                    starting = false;
                    if (listener != null) listener.error("This file is damaged, encrypted, or uses an unsupported format. Its name and format are shown in Book details.");
                    break;
            }
        });
        player.setMedia(media);
        media.release();
        player.play();
    }

    boolean ready() { return loaded; }
    /**
     * False after pause() has been requested, even if the player has not stopped yet.
     */
    boolean isPlaying() { return player != null && loaded && player.isPlaying() && desired; }
    long position() {
        if (player == null) return restore;
        long actual = Math.max(0, player.getTime());
        // Report the requested seek target until the player catches up or the wait times out.
        if (pendingSeek >= 0L) {
            // Example: target 60000 ms; a reported 59500 is within 1200, so the target is cleared
            // and 59500 returned; a reported 10000 three seconds after the seek returns 60000;
            // after 8 seconds the actual time is returned regardless.
            if (Math.abs(actual - pendingSeek) < 1200L || SystemClock.elapsedRealtime() - seekAt > 8000L) pendingSeek = -1L;
            else return pendingSeek;
        }
        return actual;
    }
    long duration() { return player != null ? Math.max(0L, player.getLength()) : 0L; }

    void seek(long position) {
        restore = Math.max(0L, position);
        if (player != null && loaded) {
            pendingSeek = restore;
            seekAt = SystemClock.elapsedRealtime();
            player.setTime(restore, true);
        }
    }

    void play() { desired = true; if (player != null && loaded) { player.setRate(speed); player.play(); } }
    void pause() { desired = false; if (player != null && loaded && player.isPlaying()) player.pause(); }
    void rate(float value) { speed = value; if (player != null && loaded) player.setRate(value); }
    /**
     * Level is scaled by 100 and clamped: 0.5 becomes 50, 1.3 becomes 130 and then 100.
     */
    void volume(float level) { if (player != null) player.setVolume(Math.max(0, Math.min(100, Math.round(level * 100f)))); }

    void closeMedia() {
        // Incremented first, so any event still in flight from the old player fails the token
        // check.
        generation++;
        pendingSeek = -1;
        loaded = false; starting = false; desired = false; listener = null;
        if (player != null) {
            // The listener is detached before stop(), so stopping sends no events to the old
            // callbacks.
            player.setEventListener(null);
            player.stop();
            player.release();
            player = null;
        }
        if (descriptor != null) {
            try { descriptor.close(); } catch (Exception ignored) {}
            descriptor = null;
        }
    }

    /**
     * Closes the media and then the LibVLC instance; the engine cannot open media afterwards.
     */
    void release() { closeMedia(); vlc.release(); }
}
