package org.nornevan.audiobook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helpers: a fresh library, the screen with the real service bound, a document tree over test files, and audio made for the tests. */
final class Harness {
  static final String AUTHORITY = "org.nornevan.audiobook.test";
  static File base; static PlaybackService service;

  static Application app() { return RuntimeEnvironment.getApplication(); }
  /** A fresh library and an empty tree "Books" that the test provider serves. */
  static Store fresh() throws Exception {
    base = Files.createTempDirectory("books").toFile(); new File(base, "Books").mkdirs();
    Robolectric.setupContentProvider(Tree.class, AUTHORITY); return restart();
  }
  /** The same library read again, as after a restart. */
  static Store restart() throws Exception { Field shared = Store.class.getDeclaredField("SHARED"); shared.setAccessible(true); shared.set(null, null); return Store.get(app()); }
  static Uri tree() { return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "Books"); }
  static Uri write(String path, byte[] data) throws Exception {
    File file = new File(base, "Books/" + path); file.getParentFile().mkdirs(); Files.write(file.toPath(), data);
    return DocumentsContract.buildDocumentUriUsingTree(tree(), "Books/" + path);
  }

  static PlaybackService startService() {
    service = Robolectric.buildService(PlaybackService.class).create().get();
    shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), PlaybackService.class), service.onBind(null)); return service;
  }
  static MainActivity open() { startService(); MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get(); idle(); return activity; }
  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
  static void advance(long milliseconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds)); }
  /** Runs the main looper until the condition holds, for work that goes on in background threads. */
  static void until(BooleanSupplier done) throws Exception {
    for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean(); Thread.sleep(2)) { if (System.currentTimeMillis() > end) throw new AssertionError("timed out"); advance(20); }
  }
  /** The first shown view whose text starts with the given text; with tappable, the first that can be tapped. */
  static TextView find(View view, String text, boolean tappable) {
    if (view.getVisibility() != View.VISIBLE) return null;
    if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text) && (!tappable || view.hasOnClickListeners())) return (TextView) view;
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) { TextView found = find(((ViewGroup) view).getChildAt(i), text, tappable); if (found != null) return found; }
    return null;
  }
  static boolean shows(Activity activity, String text) { return find(activity.getWindow().getDecorView(), text, false) != null; }
  static void click(Activity activity, String text) {
    TextView view = find(activity.getWindow().getDecorView(), text, true); if (view == null) throw new AssertionError("not shown: " + text); view.performClick(); idle();
  }
  /** Moves the screen's SeekBar as a user's drag ends. */
  static void seek(Activity activity, int position) { SeekBar bar = first(activity.getWindow().getDecorView(), SeekBar.class); bar.setProgress(position); shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar); idle(); }
  static <T> T first(View view, Class<T> type) {
    if (type.isInstance(view)) return type.cast(view);
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) { T found = first(((ViewGroup) view).getChildAt(i), type); if (found != null) return found; }
    return null;
  }
  static JSONObject book() { return Store.get(app()).book(); }
  /** Sends a command to the service's Messenger as a client does and returns the state of its reply. */
  static JSONObject command(String command, String value) throws Exception {
    JSONObject[] reply = {null}; Message message = Message.obtain(null, 1); Bundle data = new Bundle(); data.putString("cmd", command); data.putString("value", value); message.setData(data);
    message.replyTo = new Messenger(new Handler(Looper.getMainLooper(), answer -> { try { reply[0] = new JSONObject(answer.getData().getString("state")); } catch (Exception failure) { throw new AssertionError(failure); } return true; }));
    new Messenger(service.onBind(null)).send(message); idle(); return reply[0];
  }
  static boolean playing() throws Exception { return command("runtime-status", "").getJSONObject("runtime").getBoolean("playing"); }

  /** A book of the given chapters, each {uri, start, duration}, stored in the library. */
  static JSONObject add(Store store, String title, JSONObject... chapters) throws Exception {
    JSONObject book = new JSONObject().put("id", title.toLowerCase()).put("title", title).put("chapters", new JSONArray(Arrays.asList(chapters))).put("chapter", 0).put("position", 0)
      .put("marks", new JSONArray()).put("history", new JSONArray()).put("notes", new JSONArray());
    store.root.getJSONArray("books").put(book); store.save(); return book;
  }
  /** Saga: file a (30 s) holds chapters A1 (20 s) and A2 (10 s), file b (20 s) holds B1; the jump size is 10 s. */
  static void sagaBook(Store store) throws Exception {
    Uri a = write("Saga/a.wav", wav(30_000)), b = write("Saga/b.wav", wav(20_000));
    add(store, "Saga", chapter(a, 0, 20_000, "A1"), chapter(a, 20_000, 10_000, "A2"), chapter(b, 0, 20_000, "B1")); store.root.getJSONObject("settings").put("jump", 10);
  }
  /** The screen with Saga chosen. */
  static MainActivity saga(Store store) throws Exception { sagaBook(store); MainActivity screen = open(); click(screen, "Saga"); return screen; }
  static void at(int chapter, long position) { assertEquals(chapter, book().optInt("chapter")); assertEquals(position, book().optLong("position"), 300); }
  static JSONObject chapter(Uri uri, long start, long duration, String title) throws Exception { return new JSONObject().put("uri", uri.toString()).put("start", start).put("duration", duration).put("title", title); }

  /** Silent 1 kHz 8-bit mono PCM, a byte a millisecond. */
  static byte[] wav(int milliseconds) {
    int size = milliseconds; byte[] data = new byte[44 + size];
    put(data, 0, "RIFF"); le(data, 4, 36 + size); put(data, 8, "WAVEfmt "); le(data, 16, 16); data[20] = 1; data[22] = 1; le(data, 24, 1000); le(data, 28, 1000); data[32] = 1; data[34] = 8;
    put(data, 36, "data"); le(data, 40, size); Arrays.fill(data, 44, data.length, (byte) 128); return data;
  }
  /** Silent 128 kbit/s 44.1 kHz MPEG-1 Layer III frames behind an ID3v2.3 tag with title, album, artist and one CHAP frame a chapter start. */
  static byte[] mp3(int frames, String title, String album, String artist, long... chapters) throws Exception {
    ByteArrayOutputStream tag = new ByteArrayOutputStream();
    tag.write(frame("TIT2", text(title))); tag.write(frame("TALB", text(album))); tag.write(frame("TPE1", text(artist)));
    for (int i = 0; i < chapters.length; i++) {
      ByteArrayOutputStream body = new ByteArrayOutputStream(); body.write(("c" + i + "\0").getBytes(StandardCharsets.ISO_8859_1));
      body.write(be((int) chapters[i])); body.write(be((int) (i + 1 < chapters.length ? chapters[i + 1] : chapters[i] + 1000))); body.write(be(-1)); body.write(be(-1));
      body.write(frame("TIT2", text("Section " + (char) ('A' + i)))); tag.write(frame("CHAP", body.toByteArray()));
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream(); int size = tag.size();
    out.write(new byte[]{'I', 'D', '3', 3, 0, 0, (byte) (size >> 21 & 127), (byte) (size >> 14 & 127), (byte) (size >> 7 & 127), (byte) (size & 127)}); tag.writeTo(out);
    byte[] audio = new byte[417]; audio[0] = (byte) 0xFF; audio[1] = (byte) 0xFB; audio[2] = (byte) 0x90; audio[3] = (byte) 0xC0;
    for (int i = 0; i < frames; i++) out.write(audio);
    return out.toByteArray();
  }
  static byte[] text(String value) { byte[] text = value.getBytes(StandardCharsets.ISO_8859_1), body = new byte[text.length + 1]; System.arraycopy(text, 0, body, 1, text.length); return body; }
  static byte[] frame(String id, byte[] body) throws Exception { ByteArrayOutputStream out = new ByteArrayOutputStream(); out.write(id.getBytes(StandardCharsets.ISO_8859_1)); out.write(be(body.length)); out.write(new byte[2]); out.write(body); return out.toByteArray(); }
  static byte[] be(int value) { return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value}; }
  private static void le(byte[] data, int at, int value) { for (int i = 0; i < 4; i++) data[at + i] = (byte) (value >> 8 * i); }
  private static void put(byte[] data, int at, String text) { System.arraycopy(text.getBytes(StandardCharsets.ISO_8859_1), 0, data, at, text.length()); }

  /** A plain provider over the test folder: answers DocumentsContract's document and child queries and opens the files. */
  public static final class Tree extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
      String id = DocumentsContract.getDocumentId(uri); File file = new File(base, id); MatrixCursor cursor = new MatrixCursor(projection);
      File[] rows = uri.getPath().endsWith("/children") ? file.listFiles() : new File[]{file}; Arrays.sort(rows);
      for (File row : rows) {
        Object[] values = new Object[projection.length];
        for (int i = 0; i < values.length; i++) values[i] = Document.COLUMN_DOCUMENT_ID.equals(projection[i]) ? base.toURI().relativize(row.toURI()).getPath().replaceAll("/$", "")
          : Document.COLUMN_MIME_TYPE.equals(projection[i]) ? (row.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream") : row.getName();
        cursor.addRow(values);
      }
      return cursor;
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException { return ParcelFileDescriptor.open(new File(base, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY); }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
  }
}
