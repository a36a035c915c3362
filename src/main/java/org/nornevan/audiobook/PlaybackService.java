/*
 * Runs audiobook playback as an Android service that clients can both bind to and start. Commands
 * from Messenger messages, media-session callbacks, notification actions and start intents go
 * through command() while holding the Store lock. Store JSON keeps the book state: the current
 * book, its chapter index and a chapter-relative position in milliseconds. VlcEngine plays files
 * that several chapters may share, so ChapterTimeline converts between chapter-relative and
 * file-absolute times. Player callbacks drive chapter advance, a one-second tick saves position
 * and enforces the sleep timer, and publish() pushes state to the media session, widget and
 * notification. Client replies are JSON snapshots carrying a revision that grows with each
 * successful command.
 */
package org.nornevan.audiobook;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foreground service that owns playback. Clients bind through a Messenger, send commands
 * and receive JSON state snapshots stamped with a revision counter.
 */
public final class PlaybackService extends Service {
  /**
   * Notification id shared by startForeground and the later notify calls in publish, so updates
   * replace the same ongoing notification.
   */
  private static final int NOTICE = 41;
  private Store store; private VlcEngine player; private AudioManager audio; private AudioFocusRequest focus;
  private MediaSession session; private PowerManager.WakeLock wake;
  /**
   * Main-looper handler that runs the one-second tick loop started in onCreate.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Handles only message type 1: runs the command, keeps any failure text in error instead of
   * throwing, then replies with type 2 carrying the state as a JSON string. A "runtime-status"
   * request gets the lighter runtimeSnapshot; every other request gets the full snapshot.
   * Returning false for other types lets the handler fall through to its default handling.
   */
  private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), message -> {
    if (message.what != 1) return false;
    try {
      String action = message.getData().getString("cmd", "status"), value = message.getData().getString("value", "");
      try { command(action, value); }
      catch (Exception failure) { error = failure.getMessage() == null ? "Playback command failed" : failure.getMessage(); }
      if (message.replyTo != null) {
        Message reply = Message.obtain(null, 2); Bundle data = new Bundle();
        data.putString("state", ("runtime-status".equals(action) ? runtimeSnapshot() : snapshot()).toString());
        reply.setData(data); message.replyTo.send(reply);
      }
    } catch (Exception ignored) {}
    return true;
  }));
  /**
   * ready means the opened media reported ready; desiredPlay records whether playback should be
   * running, including while a load is still in flight; endSleep is set once an end-of-chapter
   * sleep fired, so onClock stops advancing and the player's end callback only pauses.
   */
  private String loadedUri = ""; private boolean ready, desiredPlay, resumeOnFocus, loading, seeking, endSleep;
  /**
   * generation guards player callbacks against stale media; revision lets clients tell whether a
   * snapshot reflects a newer command; lastPause and lastSave are elapsedRealtime stamps read by
   * tick and by play.
   */
  private String error = ""; private long lastPause, lastSave, revision; private int generation;
  private boolean foreground;

  /**
   * Builds the collaborators in the order later code needs them: Store and player before any
   * command, then the wake lock, notification channel, media session, focus request and noisy
   * receiver, and only then starts the tick loop.
   */
  @Override public void onCreate() {
    super.onCreate(); store = Store.get(this); player = new VlcEngine(this);
    audio = (AudioManager) getSystemService(AUDIO_SERVICE);
    wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NORNEVAN:Audio");
    // Not reference counted, so one release() frees the lock however many times start() acquired
    // it.
    wake.setReferenceCounted(false);
    // Starting the pause clock here makes the 60 s idle drop of foreground in tick count from
    // service creation.
    lastPause = SystemClock.elapsedRealtime();
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    NotificationChannel channel = new NotificationChannel("playback", "Audiobook playback", NotificationManager.IMPORTANCE_LOW);
    // Low importance with no sound keeps the notification updates made on each tick silent.
    channel.setSound(null, null); manager.createNotificationChannel(channel);
    session = new MediaSession(this, "NORNEVAN Audiobook");
    session.setSessionActivity(PendingIntent.getActivity(this, 40, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));
    session.setCallback(new MediaSession.Callback() {
      @Override public void onPlay() { run("play", ""); }
      @Override public void onPause() { run("pause", ""); }
      @Override public void onStop() { run("stop", ""); }
      @Override public void onSkipToNext() { run("next", ""); }
      @Override public void onSkipToPrevious() { run("previous", ""); }
      // Fast-forward and rewind send seconds; the jump command scales the value to milliseconds.
      @Override public void onFastForward() { run("jump", "30"); }
      @Override public void onRewind() { run("jump", "-15"); }
      // The session gives a chapter-relative position in milliseconds, passed as text because
      // commands take string values.
      @Override public void onSeekTo(long position) { run("seek", Long.toString(position)); }
      @Override public void onSetPlaybackSpeed(float speed) { run("speed", Float.toString(speed)); }
    });
    session.setActive(true);
    focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(attributes())
      .setOnAudioFocusChangeListener(change -> {
        // Regaining focus restores full volume undone by ducking, and resumes only if the loss
        // that caused the pause was transient.
        if (change == AudioManager.AUDIOFOCUS_GAIN) {
          if (player != null) player.volume(1f);
          if (resumeOnFocus) { resumeOnFocus = false; run("play", ""); }
        } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
          if (player != null) player.volume(.2f);
        } else { boolean wasPlaying = isPlaying() || desiredPlay; resumeOnFocus = change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && wasPlaying; pause(false); }
      }).build();
    // From API 33 a runtime receiver must declare whether it is exported; the system noisy
    // broadcast does not need it exported.
    if (Build.VERSION.SDK_INT >= 33) registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), Context.RECEIVER_NOT_EXPORTED);
    else registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    handler.post(tick);
  }

  private AudioAttributes attributes() { return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(); }
  @Override public IBinder onBind(Intent intent) { return messenger.getBinder(); }

  /**
   * Promotes to foreground before handling the action, as a service started with
   * startForegroundService must do. The "keep" action comes from ensureForeground and only makes
   * the service a started one.
   */
  @Override public int onStartCommand(Intent intent, int flags, int id) {
    if (intent != null) {
      if (!foreground) { startForeground(NOTICE, notification()); foreground = true; }
      // A null action reaches command, which returns without effect.
      if (!"keep".equals(intent.getAction())) run(intent.getAction(), intent.getStringExtra("value"));
    }
    // The service is not recreated after the system kills it.
    return START_NOT_STICKY;
  }

  /**
   * Entry for session callbacks, focus changes and start intents. It turns a null value into ""
   * and, unlike the Messenger path, publishes the failure so controllers and the notification show
   * it.
   */
  private void run(String action, String value) {
    try { command(action, value == null ? "" : value); }
    catch (Exception failure) { error = failure.getMessage() != null ? failure.getMessage() : "Could not play this file"; publish(); }
  }

  /**
   * Reports not playing when no media is ready or the engine throws, so callers never need their
   * own try.
   */
  private boolean isPlaying() { try { return ready && player != null && player.isPlaying(); } catch (Exception ignored) { return false; } }
  /**
   * Starting itself as a foreground service keeps playback alive after clients unbind. The
   * onStartCommand call this triggers sees foreground already true and does nothing more.
   */
  private void ensureForeground() {
    if (foreground) return; startForegroundService(new Intent(this, PlaybackService.class).setAction("keep"));
    startForeground(NOTICE, notification()); foreground = true;
  }

  private void save() {
    if (store == null) return;
    // lastSave lets tick skip its periodic save for 5 s after any save.
    try { store.save(); lastSave = SystemClock.elapsedRealtime(); }
    catch (Exception failure) { error = failure.getMessage(); }
  }

  /**
   * Picks the current chapter object, using chapter index 0 when none is stored. An index past the
   * array throws JSONException.
   */
  private JSONObject track(JSONObject book) throws JSONException { return book.getJSONArray("chapters").getJSONObject(book.optInt("chapter")); }
  /**
   * With media ready, the live absolute player time is mapped to the current chapter. Otherwise
   * the last stored position is used. Any failure yields 0.
   */
  private long currentPosition() {
    try {
      JSONObject book = store.book();
      if (book == null) return 0;
      return ready ? ChapterTimeline.relative(track(book), player.position()) : book.optLong("position");
    } catch (Exception ignored) { return 0; }
  }
  private long currentDuration() {
    try { JSONObject book = store.book(); return book == null ? 0 : track(book).optLong("duration"); }
    catch (Exception ignored) { return 0; }
  }

  /**
   * Writes the live position back only while media is ready, so a stored resume point is not
   * overwritten while nothing is loaded.
   */
  private void position() {
    try { JSONObject book = store.book(); if (ready && book != null) book.put("position", currentPosition()); }
    catch (Exception ignored) {}
  }

  /**
   * Bumping generation makes every listener from media opened earlier ignore its later callbacks.
   * Focus and foreground state are left to the caller.
   */
  private void release() {
    if (wake != null && wake.isHeld()) wake.release();
    generation++; if (player != null) player.closeMedia();
    loadedUri = ""; ready = false; loading = false; seeking = false; desiredPlay = false;
  }

  /**
   * Runs on each player time callback under the Store lock, detecting when the playhead passes the
   * current chapter's end in the file.
   */
  private void onClock() {
    synchronized (store) {
      try {
        JSONObject book = store.book(); if (!ready || book == null || endSleep) return;
        JSONArray chapters = book.getJSONArray("chapters"); JSONObject current = track(book); long at = player.position();
        // A chapter with unknown duration (0) is never treated as ended here; its end is detected
        // only by the player's ended callback.
        if (current.optLong("duration") > 0 && at >= ChapterTimeline.end(current)) {
          // End-of-chapter sleep: pin the position to the chapter's end, clear the flag so it
          // fires once, and pause.
          if (store.root.optBoolean("endChapter")) {
            book.put("position", current.optLong("duration")); store.root.put("endChapter", false);
            endSleep = true; pause(false); return;
          }
          int next = book.optInt("chapter") + 1;
          if (next < chapters.length()) {
            JSONObject following = chapters.getJSONObject(next);
            // When the next chapter follows on in the same media, only the chapter index changes
            // and playback continues without reopening; the position is recomputed relative to the
            // new chapter.
            if (ChapterTimeline.contiguous(current, following)) {
              book.put("chapter", next).put("position", ChapterTimeline.relative(following, at));
              save(); publish(); return;
            }
            // A following chapter in another file is opened from its start and played, but only
            // while actually playing.
            if (!current.optString("uri").equals(following.optString("uri")) && isPlaying()) { load(next, 0, true); return; }
          }
        }
        position();
      } catch (Exception failure) { fail(failure.getMessage()); }
    }
  }

  /**
   * Called when the player reaches the end of the media. After an end-of-chapter sleep it only
   * pauses; otherwise it moves to the next chapter or marks the book finished.
   */
  private void completed() {
    synchronized (store) {
      try {
        JSONObject book = store.book(); if (book == null) return;
        if (endSleep) { pause(false); return; }
        book.put("position", track(book).optLong("duration"));
        if (store.root.optBoolean("endChapter")) { store.root.put("endChapter", false); pause(false); }
        else if (book.optInt("chapter") + 1 < book.getJSONArray("chapters").length()) load(book.optInt("chapter") + 1, 0, true);
        else { book.put("finished", true); pause(false); }
        save(); publish();
      } catch (Exception failure) { fail(failure.getMessage()); }
    }
  }

  /**
   * Opens a chapter at a chapter-relative position. The index is clamped into range: with 5
   * chapters, 7 becomes 4 and -1 becomes 0.
   */
  private void load(int requestedChapter, long requestedPosition, boolean play) throws Exception {
    JSONObject book = store.book(); if (book == null) throw new IllegalArgumentException("Choose a book first");
    JSONArray chapters = book.getJSONArray("chapters"); if (chapters.length() == 0) throw new IllegalArgumentException("This book has no chapters");
    int index = Math.max(0, Math.min(chapters.length() - 1, requestedChapter)); JSONObject track = chapters.getJSONObject(index);
    // If the wanted chapter lives in the media already open and ready, it is reached by seeking
    // instead of reopening.
    endSleep = false; boolean sameMedia = ready && player.ready() && loadedUri.equals(track.optString("uri"));
    if (!sameMedia) release();
    // The position is clamped against the chapter duration, and lastOpened records when the book
    // was opened.
    book.put("chapter", index).put("position", PlaybackMath.clamp(requestedPosition, track.optLong("duration"))).put("lastOpened", System.currentTimeMillis());
    error = ""; desiredPlay = play; player.rate((float) store.speed(book));
    if (sameMedia) {
      // Same-media path: seek to the file-absolute time, then play or pause according to the
      // request.
      player.seek(ChapterTimeline.absolute(track, book.optLong("position"))); if (play) start(); else pause(false); save(); publish(); return;
    }
    // The foreground is claimed only when playback was asked for; a paused load does not need it.
    loading = true; if (play) ensureForeground(); loadedUri = track.getString("uri");
    // Callbacks from media opened before a later release() carry an outdated token and are ignored.
    final int token = generation;
    // Opens at the file-absolute start of the chapter plus the requested offset. Each callback
    // checks the token captured just above.
    player.open(loadedUri, ChapterTimeline.absolute(track, book.optLong("position")), false, new VlcEngine.Listener() {
      @Override public void ready() {
        if (token != generation) return;
        try {
          loading = false; PlaybackService.this.ready = true;
          // Chapters without a known duration get one from the player's media length minus the
          // chapter's start offset, never below 0.
          if (track.optLong("duration") <= 0) track.put("duration", Math.max(0, player.duration() - ChapterTimeline.start(track)));
          // desiredPlay is read when ready arrives, so a play or pause sent during loading decides
          // whether playback starts.
          if (desiredPlay) start(); save(); publish();
        } catch (Exception failure) { fail(failure.getMessage()); }
      }
      @Override public void ended() { if (token == generation) completed(); }
      @Override public void error(String message) { if (token == generation) fail(message); }
      @Override public void time(long ignored) { if (token == generation) onClock(); }
    });
    // Publishing now lets clients show the loading state before the engine reports ready.
    save(); publish();
  }

  /**
   * Drops the media, records the message (with a default when null), stamps the pause time for the
   * idle timer and gives up audio focus.
   */
  private void fail(String message) { release(); error = message == null ? "Cannot open this audio file" : message; lastPause = SystemClock.elapsedRealtime(); audio.abandonAudioFocusRequest(focus); save(); publish(); }

  /**
   * Starts playback of ready media only. While a seek is pending it records the wish to play
   * instead.
   */
  private void start() {
    if (!ready || player == null) return;
    if (seeking) { desiredPlay = true; ensureForeground(); return; }
    try {
      // If focus is refused, the request to play is cleared and the user is told to retry rather
      // than playing over another app.
      ensureForeground(); if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        desiredPlay = false; if (isPlaying()) player.pause(); error = "Another app is using audio. Tap play again when it is available."; return;
      }
      // Full volume and the book's speed are reapplied because ducking or a speed change may have
      // altered them.
      player.volume(1f); JSONObject book = store.book();
      player.rate((float) (book == null ? 1d : store.speed(book)));
      endSleep = false; player.play(); if (!wake.isHeld()) wake.acquire(); desiredPlay = true; resumeOnFocus = false; error = ""; publish();
    } catch (Exception failure) { fail(failure.getMessage()); }
  }

  /**
   * manual is true for user pauses, which cancel any pending resume on focus gain. Focus-loss and
   * noisy pauses pass false.
   */
  private void pause(boolean manual) {
    // position() runs before the player pauses so the saved resume point is the live one.
    if (wake != null && wake.isHeld()) wake.release(); if (manual) resumeOnFocus = false; desiredPlay = false; position();
    try { if (isPlaying()) player.pause(); } catch (Exception ignored) {}
    // lastPause drives both the 30 s auto-rewind on play and the 60 s idle drop of foreground in
    // tick. A pause that waits to resume on focus keeps the request, so the gain still arrives.
    lastPause = SystemClock.elapsedRealtime(); if (audio != null && focus != null && !resumeOnFocus) audio.abandonAudioFocusRequest(focus); save(); publish();
  }

  /**
   * Per-chapter durations in order for PlaybackMath.move, with 0 where a duration is unknown.
   */
  private long[] durations(JSONObject book) throws JSONException {
    JSONArray chapters = book.getJSONArray("chapters"); long[] values = new long[chapters.length()];
    for (int i = 0; i < values.length; i++) values[i] = chapters.getJSONObject(i).optLong("duration");
    return values;
  }

  /**
   * Seeks within the current chapter to a relative position clamped to its duration. With no ready
   * media it loads the chapter paused at that spot.
   */
  private void seek(long position) throws Exception {
    JSONObject book = store.book(); if (book == null) return;
    position = PlaybackMath.clamp(position, book.getJSONArray("chapters").getJSONObject(book.optInt("chapter")).optLong("duration"));
    book.put("position", position);
    if (ready && player != null) player.seek(ChapterTimeline.absolute(track(book), position));
    else load(book.optInt("chapter"), position, false);
    save(); publish();
  }

  /**
   * Applies one command under the Store lock, so a command, the clock callbacks and the tick never
   * interleave. Status queries return before the revision bump.
   */
  private void command(String action, String value) throws Exception {
    synchronized (store) {
    if (action == null || "status".equals(action) || "runtime-status".equals(action)) return;
    JSONObject book = store.book(); JSONObject settings = store.root.getJSONObject("settings");
    switch (action) {
      case "select": JSONObject selected = store.find(value); if (selected == null) throw new IllegalArgumentException("Book not found");
        // Saves the old book's live position before releasing it, then opens the chosen book
        // paused at its stored chapter and position.
        position(); save(); release(); audio.abandonAudioFocusRequest(focus); store.root.put("current", value); load(selected.optInt("chapter"), selected.optLong("position"), false); break;
      case "play": case "toggle":
        // toggle while playing pauses. Otherwise toggle behaves like play.
        if ("toggle".equals(action) && isPlaying()) { pause(true); break; } if (book == null) throw new IllegalArgumentException("Add and choose an audiobook first");
        // A finished book restarts from chapter 0. With no media and no load pending, the stored
        // spot is loaded and played. During a load, only the play request is recorded for the
        // ready callback.
        if (book.optBoolean("finished")) { book.put("finished", false); load(0, 0, true); }
        else if (!ready && !loading) load(book.optInt("chapter"), book.optLong("position"), true);
        else if (loading) { desiredPlay = true; ensureForeground(); }
        else { if (lastPause > 0 && SystemClock.elapsedRealtime() - lastPause > 30_000) { long rewind = (long) settings.optInt("rewind", 5) * 1000; seek(Math.max(0, book.optLong("position") - rewind)); } start(); } break;
      case "pause": pause(true); break;
      // Clears any sleep timer, removes the notification and asks the service to stop. It keeps
      // running while clients are still bound.
      case "stop": pause(true); store.root.put("sleepUntil", 0).put("endChapter", false); if (foreground) { stopForeground(true); foreground = false; } stopSelf(); break;
      // value is a chapter-relative millisecond position, parsed as a decimal. The spot before the
      // seek goes into history.
      case "seek": remember("Seek"); seek((long) Double.parseDouble(value)); break;
      case "jump": {
        if (book == null) break; remember("Skip"); position();
        // value is seconds and may be negative or fractional: "-15" gives -15000 ms.
        long delta = (long) (Double.parseDouble(value) * 1000);
        // move returns {chapter, position}, which may land in another chapter. Only then is a
        // reload needed, keeping the current playing state.
        long[] target = PlaybackMath.move(book.optInt("chapter"), book.optLong("position"), delta, durations(book));
        if (target[0] != book.optInt("chapter")) load((int) target[0], target[1], isPlaying());
        else seek(target[1]); break;
      }
      case "next": case "previous": {
        if (book == null) break; remember("Change chapter"); int next = book.optInt("chapter") + ("next".equals(action) ? 1 : -1);
        // A target outside the book is ignored, though the history entry and revision bump still
        // happen.
        if (next >= 0 && next < book.getJSONArray("chapters").length()) load(next, 0, isPlaying()); break;
      }
      case "chapter": {
        if (book == null) break; remember("Choose chapter"); int chapter = Integer.parseInt(value);
        if (chapter >= 0 && chapter < book.getJSONArray("chapters").length()) load(chapter, 0, isPlaying()); break;
      }
      case "speed-up": case "speed-down": {
        // Steps speed by 0.1 and clamps it to 0.5–3: 2.95 gives 3.0 and 0.55 gives 0.5. The speed
        // is stored both globally and on the book.
        float speed = (float) Math.max(.5, Math.min(3, store.speed(book) + ("speed-up".equals(action) ? .1 : -.1)));
        settings.put("speed", speed); if (book != null) book.put("speed", speed); if (player != null) player.rate(speed); break;
      }
      case "sleep-cycle": {
        long remaining = store.root.optLong("sleepUntil") - System.currentTimeMillis();
        // Cycles off → 15 → 30 → 60 → off minutes, based on time left. With 10 min left it picks
        // 30, with 20 left 60, with 45 left off. The 16 and 31 minute limits allow for the clock
        // running since the last press.
        int cycle = remaining <= 0 ? 15 : remaining < 16 * 60_000 ? 30 : remaining < 31 * 60_000 ? 60 : 0;
        store.root.put("sleepUntil", cycle == 0 ? 0 : System.currentTimeMillis() + cycle * 60_000L).put("endChapter", false); break;
      }
      case "speed": { float speed = Float.parseFloat(value); if (!Float.isFinite(speed) || speed < .5f || speed > 3f) throw new IllegalArgumentException("Choose 0.5× to 3×"); settings.put("speed", speed); if (book != null) book.put("speed", speed); if (player != null) player.rate(speed); break; }
      // Positive minutes set a timer capped at 180. -1 means stop at the end of the chapter. 0 or
      // any other negative clears both.
      case "sleep": { int minutes = Integer.parseInt(value); store.root.put("sleepUntil", minutes > 0 ? System.currentTimeMillis() + Math.min(180, minutes) * 60_000L : 0).put("endChapter", minutes == -1); break; }
      case "night": settings.put("night", Boolean.parseBoolean(value)); break;
      // Only the listed jump sizes are stored; other values are ignored without error.
      case "jump-size": { int seconds = Integer.parseInt(value); if (seconds == 10 || seconds == 15 || seconds == 30 || seconds == 60) settings.put("jump", seconds); break; }
      case "rewind": settings.put("rewind", "true".equals(value) ? 5 : 0); break;
      case "favorite": JSONObject favorite = store.find(value); if (favorite != null) favorite.put("favorite", !favorite.optBoolean("favorite")); break;
      // value is a JSON object with the book id and the new title. An unknown id changes nothing.
      case "rename": JSONObject renameCommand = new JSONObject(value); JSONObject renamed = store.find(renameCommand.getString("id"));
        if (renamed != null) { String title = renameCommand.optString("title").trim(); if (title.isEmpty() || title.length() > 160) throw new IllegalArgumentException("Use a title between 1 and 160 characters"); renamed.put("title", title); } break;
      case "delete": {
        // Deleting the current book stops it and clears the current selection before removing its
        // entries.
        if (book != null && book.optString("id").equals(value)) { pause(true); release(); store.root.put("current", ""); }
        // Walks backwards so removals do not shift entries still to be checked; every entry with
        // the id is removed.
        JSONArray books = store.root.getJSONArray("books"); for (int i = books.length() - 1; i >= 0; i--) if (books.getJSONObject(i).optString("id").equals(value)) books.remove(i); break;
      }
      // value indexes the history entries written by remember.
      case "history-go": if (book != null) { JSONObject old = book.optJSONArray("history").getJSONObject(Integer.parseInt(value)); load(old.getInt("chapter"), old.getLong("position"), isPlaying()); } break;
      case "note": if (book != null) { JSONArray notes = book.optJSONArray("notes"); if (notes == null) { notes = new JSONArray(); book.put("notes", notes); } JSONObject note = new JSONObject(value); notes.put(new JSONObject().put("title", note.optString("title", "Note")).put("text", note.optString("text")).put("source", "Your note")); } break;
      case "bookmark": {
        // position() first, so the mark records the live spot. Notes longer than 240 characters
        // are cut to 240.
        if (book == null) break; position(); String note = value.trim(); if (note.length() > 240) note = note.substring(0, 240);
        book.getJSONArray("marks").put(new JSONObject().put("chapter", book.optInt("chapter")).put("position", book.optLong("position")).put("note", note).put("created", System.currentTimeMillis())); break;
      }
      // An index outside the mark list is ignored.
      case "bookmark-delete": if (book != null) { int index = Integer.parseInt(value); JSONArray marks = book.getJSONArray("marks"); if (index >= 0 && index < marks.length()) marks.remove(index); } break;
      case "bookmark-go": if (book != null) { JSONObject mark = book.getJSONArray("marks").getJSONObject(Integer.parseInt(value)); load(mark.getInt("chapter"), mark.getLong("position"), isPlaying()); } break;
      default: throw new IllegalArgumentException("Unknown player command");
    }
    // Reached only when the command did not throw, so failed commands leave the revision
    // unchanged.
    revision++; save(); publish();
    }
  }

  /**
   * Adds the pre-change chapter and position with a label to the book's history, keeping the
   * newest 300 entries. Errors are swallowed so history never blocks the command.
   */
  private void remember(String action) {
    try {
      JSONObject book = store.book(); if (book == null) return; position();
      JSONArray history = book.optJSONArray("history"); if (history == null) { history = new JSONArray(); book.put("history", history); }
      history.put(new JSONObject().put("chapter", book.optInt("chapter")).put("position", book.optLong("position")).put("action", action).put("at", System.currentTimeMillis()));
      while (history.length() > 300) history.remove(0);
    } catch (Exception ignored) {}
  }

  /**
   * Builds the client view of the store object: heavy per-book fields are removed, each mark list
   * becomes markCount, and chapter titles become their display names.
   */
  private JSONObject snapshot() {
    synchronized (store) {
      JSONObject result = store.copy(); try {
        result.remove("lastImportReport");
        JSONArray books = result.getJSONArray("books");
        for (int i = 0; i < books.length(); i++) {
          JSONObject item = books.getJSONObject(i);
          item.put("markCount", item.optJSONArray("marks") == null ? 0 : item.optJSONArray("marks").length());
          item.remove("marks"); item.remove("sources"); item.remove("inputs"); item.remove("importReport");
          item.remove("notes"); item.remove("meta"); item.remove("history");
          JSONArray chapters = item.getJSONArray("chapters");
          for (int chapterIndex = 0; chapterIndex < chapters.length(); chapterIndex++) {
            JSONObject chapter = chapters.getJSONObject(chapterIndex);
            chapter.put("title", PartNames.display(chapter, chapterIndex));
          }
          item.put("chapterCount", chapters.length());
          // Books other than the current one send no chapter list, only the summed totalDuration;
          // chapters of unknown duration add 0.
          if (!item.optString("id").equals(result.optString("current"))) {
            long total = 0;
            for (int chapterIndex = 0; chapterIndex < chapters.length(); chapterIndex++) total += chapters.getJSONObject(chapterIndex).optLong("duration");
            item.put("totalDuration", total).put("chapters", new JSONArray());
            continue;
          }
          // A current book with more than 200 chapters sends a 200-chapter window starting 80
          // before the current one. With 500 chapters at chapter 450 the window is 370–499 (130
          // entries). chapterOffset is set only in this case.
          if (chapters.length() <= 200) continue; int start = Math.max(0, item.optInt("chapter") - 80);
          int end = Math.min(chapters.length(), start + 200); JSONArray slice = new JSONArray();
          for (int index = start; index < end; index++) slice.put(chapters.get(index));
          item.put("chapterOffset", start).put("chapters", slice);
        }
        result.put("revision", revision);
        JSONObject current = store.book();
        long at = currentPosition(), duration = currentDuration();
        // The runtime block gives live player state; a pending seek reports as loading.
        result.put("runtime", new JSONObject().put("playing", isPlaying()).put("playRequested", desiredPlay)
          .put("loading", loading || seeking).put("position", at).put("duration", duration).put("error", error)
          .put("speed", store.speed(current)));
      } catch (Exception ignored) {}
      return result;
    }
  }

  /**
   * Light status for frequent polling: current id, revision, settings, sleep state and runtime
   * fields, without the book list.
   */
  private JSONObject runtimeSnapshot() {
    synchronized (store) {
      JSONObject result = new JSONObject(); try {
        JSONObject book = store.book();
        result.put("current", store.root.optString("current")).put("revision", revision)
          .put("settings", store.root.getJSONObject("settings")).put("chapter", book == null ? 0 : book.optInt("chapter"))
          .put("position", currentPosition()).put("sleepUntil", store.root.optLong("sleepUntil"))
          .put("endChapter", store.root.optBoolean("endChapter"))
          .put("runtime", new JSONObject().put("playing", isPlaying()).put("playRequested", desiredPlay)
            .put("loading", loading || seeking).put("position", currentPosition())
            .put("duration", currentDuration()).put("error", error)
            .put("speed", book == null ? 1 : store.speed(book)));
      } catch (Exception ignored) {}
      return result;
    }
  }

  /**
   * Each notification button starts this service in the foreground with its command as the intent
   * action, which onStartCommand passes to run.
   */
  private PendingIntent action(String command, int code) {
    return PendingIntent.getForegroundService(this, code, new Intent(this, PlaybackService.class).setAction(command),
      PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
  }

  private Notification notification() {
    JSONObject book = store == null ? null : store.book();
    String title = book == null ? "NORNEVAN Audiobook" : PartNames.book(book);
    String chapter = "Your books, in a quieter place.";
    JSONArray chapters;
    // The chapter line is filled only when the stored index is below the chapter count; otherwise
    // the default text stays.
    if (book != null && (chapters = book.optJSONArray("chapters")) != null && book.optInt("chapter") < chapters.length()) chapter = PartNames.display(chapters.optJSONObject(book.optInt("chapter")), book.optInt("chapter"));
    Notification.Builder builder = new Notification.Builder(this, "playback").setSmallIcon(android.R.drawable.ic_media_play)
      .setContentTitle(title).setContentText(chapter).setContentIntent(PendingIntent.getActivity(this, 40, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
      .setOnlyAlertOnce(true).setVisibility(Notification.VISIBILITY_PUBLIC).setOngoing(isPlaying()).setCategory(Notification.CATEGORY_TRANSPORT)
      .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_previous, "Previous chapter", action("previous", 42)).build())
      .addAction(new Notification.Action.Builder(isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, isPlaying() ? "Pause" : "Play", action("toggle", 43)).build())
      .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_next, "Next chapter", action("next", 44)).build())
      .addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, "Stop", action("stop", 45)).build());
    // The compact view shows previous, play/pause and next, the first three actions added.
    if (session != null) builder.setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0, 1, 2));
    return builder.build();
  }

  /**
   * Pushes the current state to the widget, media session and, while foreground, the notification.
   * Errors are swallowed so a publish never breaks the caller.
   */
  private void publish() {
    if (session == null || store == null) return;
    try {
      JSONObject book = store.book(); long at = currentPosition(), duration = currentDuration();
      AudioWidget.update(this, isPlaying(), at, duration);
      session.setPlaybackState(new PlaybackState.Builder().setActions(PlaybackState.ACTION_PLAY|PlaybackState.ACTION_PAUSE|PlaybackState.ACTION_PLAY_PAUSE|PlaybackState.ACTION_SKIP_TO_NEXT|PlaybackState.ACTION_SKIP_TO_PREVIOUS|PlaybackState.ACTION_FAST_FORWARD|PlaybackState.ACTION_REWIND|PlaybackState.ACTION_SEEK_TO|PlaybackState.ACTION_SET_PLAYBACK_SPEED|PlaybackState.ACTION_STOP)
        .setState(loading ? PlaybackState.STATE_BUFFERING : isPlaying() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, at, isPlaying() ? (float) (book == null ? 1 : store.speed(book)) : 0f).build());
      session.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, book == null ? "NORNEVAN Audiobook" : PartNames.book(book))
        .putString(MediaMetadata.METADATA_KEY_ARTIST, book == null ? "" : PartNames.display(book.getJSONArray("chapters").getJSONObject(book.optInt("chapter")), book.optInt("chapter"))).putLong(MediaMetadata.METADATA_KEY_DURATION, duration).build());
      if (foreground) ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTICE, notification());
    } catch (Exception ignored) {}
  }

  private final BroadcastReceiver noisy = new BroadcastReceiver() { @Override public void onReceive(Context context, Intent intent) {
    // Audio becoming noisy, such as headphones unplugged, pauses without clearing a pending
    // resume.
    if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) pause(false);
  } };
  /**
   * Runs each second: saves the live position, fires the sleep timer, saves at most every 5 s, and
   * drops foreground after 60 s idle.
   */
  private final Runnable tick = new Runnable() { @Override public void run() {
    synchronized (store) {
      try {
        store.book(); position();
        long until = store.root.optLong("sleepUntil");
        // The timer is cleared before pausing so it fires only once.
        if (until > 0 && System.currentTimeMillis() >= until) { store.root.put("sleepUntil", 0); pause(false); }
        if (SystemClock.elapsedRealtime() - lastSave > 5000) save();
        // stopForeground(false) keeps the notification but lets the system stop the service once
        // it is idle.
        if (foreground) { publish(); if (!isPlaying() && !loading && SystemClock.elapsedRealtime() - lastPause > 60_000) { stopForeground(false); foreground = false; } }
      } catch (Exception failure) { error = "Playback stopped: " + failure.getMessage(); pause(false); }
    }
    // Rescheduled outside the try and the lock, so a failing tick does not end the loop.
    handler.postDelayed(this, 1000);
  } };

  /**
   * Saves the live position when the app's task is removed.
   */
  @Override public void onTaskRemoved(Intent intent) { position(); save(); super.onTaskRemoved(intent); }
  /**
   * Removes pending ticks first so none run against released media, then saves position and frees
   * the player, receiver, focus and session.
   */
  @Override public void onDestroy() { handler.removeCallbacksAndMessages(null); position(); save(); release(); if (player != null) player.release();
    try { unregisterReceiver(noisy); } catch (Exception ignored) {} audio.abandonAudioFocusRequest(focus); session.release(); super.onDestroy(); }
}
