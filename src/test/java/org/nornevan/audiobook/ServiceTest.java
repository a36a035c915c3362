package org.nornevan.audiobook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.nornevan.audiobook.Harness.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
  private Store store;
  /**
   * The book is added to the store before the service starts, and the service is selected into it
   * only once it is running.
   */
  @Before public void library() throws Exception { store = fresh(); sagaBook(store); startService(); command("select", "saga"); }

  @Test public void theWidgetShowsTheCurrentBookAndItsButtonsReachTheService() throws Exception {
    // Seeking to 3000 ms gives the 0:03 that the widget's time field is expected to show.
    command("seek", "3000"); AppWidgetManager manager = AppWidgetManager.getInstance(app());
    // Robolectric drops updates sent to a provider by name; this plays the system's widget service and hands them to the provider's widgets.
    Class<?> host = Class.forName("com.android.internal.appwidget.IAppWidgetService"); Field service = AppWidgetManager.class.getDeclaredField("mService"); service.setAccessible(true);
    // mService is swapped on this manager instance by reflection; every call other than
    // updateAppWidgetProvider returns null and does nothing.
    service.set(manager, Proxy.newProxyInstance(host.getClassLoader(), new Class<?>[]{host}, (proxy, method, arguments) -> {
      if (method.getName().equals("updateAppWidgetProvider")) manager.updateAppWidget(manager.getAppWidgetIds((ComponentName) arguments[0]), (RemoteViews) arguments[1]); return null; }));
    // The widget is created only after the proxy is in place, so updates the service sends by
    // provider name reach this view.
    View widget = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(AudioWidget.class, R.layout.audio_widget));
    assertEquals("Saga", ((TextView) widget.findViewById(R.id.widget_title)).getText().toString());
    assertEquals("A1", ((TextView) widget.findViewById(R.id.widget_part)).getText().toString());
    assertEquals("0:03 / 0:20", ((TextView) widget.findViewById(R.id.widget_time)).getText().toString());
    widget.findViewById(R.id.widget_next).performClick();
    // The click only records a started-service intent on the shadow; it is delivered to the
    // service by hand, with start id 1.
    Intent next = shadowOf(app()).getNextStartedService(); assertEquals("next", next.getAction());
    Harness.service.onStartCommand(next, 0, 1); idle(); at(1, 0);
  }

  @Test public void notificationActionsAndMediaSessionCallbacksReachTheService() throws Exception {
    command("play", ""); advance(500); assertTrue(playing());
    // The third action is expected to be next chapter; the intent saved in its PendingIntent is
    // replayed into the service as the system would.
    Notification notice = shadowOf(service).getLastForegroundNotification(); assertEquals("Next chapter", notice.actions[2].title.toString());
    service.onStartCommand(shadowOf(notice.actions[2].actionIntent).getSavedIntent(), 0, 1); advance(500); at(1, 500);
    // The system hands headset and lock-screen controls to the session's callback stub.
    Object stub = field(field(service, "session"), "mCbStub"); Method pause = stub.getClass().getMethod("onPause", String.class, int.class, int.class); pause.setAccessible(true);
    // idle lets the pause that the stub passes on run before playing is checked.
    pause.invoke(stub, app().getPackageName(), 0, 0); idle(); assertFalse(playing());
  }

  /**
   * Looks only in the owner's own runtime class, so a field declared in a superclass throws
   * NoSuchFieldException.
   */
  static Object field(Object owner, String name) throws Exception { Field field = owner.getClass().getDeclaredField(name); field.setAccessible(true); return field.get(owner); }

  @Test public void theLibraryIsReloadedAfterARestart() throws Exception {
    command("seek", "3000"); Store again = restart();
    assertEquals("saga", again.root.getString("current")); assertEquals(3000, again.book().getLong("position")); assertEquals(1, again.root.getJSONArray("books").length());
    // A library that can't be read is kept aside, not overwritten by the fresh one.
    File library = new File(app().getFilesDir(), "audiobooks.json"); byte[] cut = java.util.Arrays.copyOf(Files.readAllBytes(library.toPath()), 40);
    // Forty bytes cut the saved JSON mid-document, so the next start reads no books and begins
    // empty.
    Files.write(library.toPath(), cut); assertEquals(0, restart().root.getJSONArray("books").length());
    assertArrayEquals(cut, Files.readAllBytes(new File(app().getFilesDir(), "audiobooks-unreadable.json").toPath()));
  }

  @Test public void anOldLibraryIsSplitByFolderOnceAndTheCurrentBookFollowsItsChapter() throws Exception {
    JSONArray chapters = new JSONArray().put(new JSONObject().put("uri", "a").put("file", "Disc 1/a.mp3").put("duration", 1000)).put(new JSONObject().put("uri", "b").put("file", "Disc 2/b.mp3").put("duration", 1000));
    // The chapter-1 mark at 10 should follow file b into Disc 2, and the chapter-0 mark at 20 stay
    // with file a in Disc 1.
    JSONArray marks = new JSONArray().put(new JSONObject().put("chapter", 1).put("position", 10)).put(new JSONObject().put("chapter", 0).put("position", 20));
    JSONObject old = new JSONObject().put("version", 1).put("current", "old").put("settings", new JSONObject()).put("books", new JSONArray().put(new JSONObject().put("id", "old").put("title", "Saga").put("chapters", chapters).put("chapter", 1).put("position", 700).put("marks", marks)));
    Files.write(new File(app().getFilesDir(), "audiobooks.json").toPath(), old.toString().getBytes(StandardCharsets.UTF_8));
    Store split = restart(); JSONArray books = split.root.getJSONArray("books");
    assertEquals(2, books.length()); assertEquals("Disc 1", books.getJSONObject(0).getString("title")); assertEquals("Disc 2", books.getJSONObject(1).getString("title"));
    // Old chapter 1 is b, the only chapter of Disc 2, so the current book becomes Disc 2 at
    // chapter 0 and keeps position 700.
    JSONObject current = split.book(); assertEquals("Disc 2", current.getString("title")); assertEquals(0, current.getInt("chapter")); assertEquals(700, current.getLong("position"));
    assertEquals(20, books.getJSONObject(0).getJSONArray("marks").getJSONObject(0).getLong("position")); assertEquals(10, current.getJSONArray("marks").getJSONObject(0).getLong("position"));
    // A second restart leaves the books unchanged, so the split is applied only once.
    assertEquals(books.toString(), restart().root.getJSONArray("books").toString());
  }

  @Test public void losingAudioFocusAndNoisyAudioPausePlayback() throws Exception {
    AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
    command("play", ""); advance(500); assertTrue(playing());
    // Focus changes are then fed straight to the listener the service registered with its request.
    AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
    // A passing loss keeps the request and resumes when focus comes back; a lasting one does not.
    Field abandoned = shadowOf(audio).getClass().getDeclaredField("lastAbandonedAudioFocusRequest"); abandoned.setAccessible(true); abandoned.set(shadowOf(audio), null);
    // Because the abandoned request was cleared first, null here shows the transient loss itself
    // abandoned nothing.
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT); idle(); assertFalse(playing()); assertNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN); advance(500); assertTrue(playing());
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS); idle(); assertFalse(playing());
    // After a lasting loss, a later gain does not restart playback; only the explicit play that
    // follows does.
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN); advance(500); assertFalse(playing());
    command("play", ""); advance(500); assertTrue(playing());
    // ACTION_AUDIO_BECOMING_NOISY is the broadcast Android sends when audio output is about to
    // switch to the speaker, such as when headphones are unplugged.
    app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)); idle(); assertFalse(playing());
  }
}
