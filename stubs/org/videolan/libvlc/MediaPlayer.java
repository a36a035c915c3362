/*
 * Stand-in for the LibVLC Android engine's MediaPlayer. It makes no sound, as this machine has no
 * audio device: its position is a clock, SystemClock.elapsedRealtime() times the rate, set by play,
 * pause and setTime. Like the engine, it posts its events to the main looper: Paused (with
 * :start-paused) or Playing once the media is open, TimeChanged while playing, EndReached when the
 * clock reaches the length, EncounteredError when the media cannot be read. It finds no chapters.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class MediaPlayer {
    public static class Event {
        public static final int Playing = 0x104, Paused = 0x105, EndReached = 0x109, EncounteredError = 0x10a, TimeChanged = 0x10b;
        public final int type;
        private final long time;
        Event(int type, long time) { this.type = type; this.time = time; }
        public long getTimeChanged() { return time; }
    }

    public interface EventListener { void onEvent(Event event); }

    public static class Chapter {
        public long timeOffset, duration;
        public String name;
    }

    private static final long STEP = 250;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable clock = this::tick;
    private EventListener listener;
    private Media media;
    private boolean opened, playing;
    private long base, anchor;
    private float rate = 1f;

    public MediaPlayer(LibVLC vlc) {}

    public void setEventListener(EventListener listener) { this.listener = listener; }

    public void setMedia(Media media) { stop(); this.media = media; }

    public void play() {
        if (media == null || playing) return;
        if (!opened) {
            opened = true;
            media.parse(0);
            if (media.getTrackCount() == 0) { post(Event.EncounteredError, 0); return; }
            if (media.hasOption(":start-paused")) { post(Event.Paused, base); return; }
        }
        anchor = SystemClock.elapsedRealtime(); playing = true;
        post(Event.Playing, base); main.postDelayed(clock, STEP);
    }

    public void pause() {
        if (!playing) return;
        base = getTime(); playing = false; main.removeCallbacks(clock);
        post(Event.Paused, base);
    }

    public void stop() { main.removeCallbacks(clock); playing = false; opened = false; base = 0; }

    public void release() { stop(); listener = null; media = null; }

    public boolean isPlaying() { return playing; }

    public long getTime() {
        long time = playing ? base + (long) ((SystemClock.elapsedRealtime() - anchor) * rate) : base, length = getLength();
        return length >= 0 ? Math.min(time, length) : time;
    }

    public void setTime(long time, boolean fast) { base = Math.max(0, time); anchor = SystemClock.elapsedRealtime(); }

    public long getLength() { return opened && media != null ? media.getDuration() : -1; }

    public void setRate(float value) { base = getTime(); anchor = SystemClock.elapsedRealtime(); rate = value; }

    /** There is no audio device, so there is no volume to set. */
    public void setVolume(int volume) {}

    public Chapter[] getChapters(int title) { return new Chapter[0]; }

    public int getTitle() { return -1; }

    private void tick() {
        if (!playing) return;
        long time = getTime();
        if (time >= getLength()) { base = time; playing = false; post(Event.EndReached, time); return; }
        post(Event.TimeChanged, time); main.postDelayed(clock, STEP);
    }

    private void post(int type, long time) {
        main.post(() -> { EventListener target = listener; if (target != null) target.onEvent(new Event(type, time)); });
    }
}
