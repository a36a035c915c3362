package org.nornevan.audiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.nornevan.audiobook.Harness.*;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystem;

/** The app's classes read the wall clock for the sleep timer, so they run on Robolectric's clock here. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.nornevan.audiobook")
public class ActionsTest {
  private Store store; private MainActivity screen;
  @Before public void library() throws Exception { store = fresh(); }

  /** The screen's text fields: the bookmark note, then the note's title and text. */
  private void type(int field, String text) { all(screen.getWindow().getDecorView(), field, text); }
  private static int all(View view, int field, String text) {
    if (view instanceof EditText) { if (field == 0) ((EditText) view).setText(text); return field - 1; }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) field = all(((ViewGroup) view).getChildAt(i), field, text);
    return field;
  }

  @Test public void bookmarksAreAddedWithANoteGoneToAndDeleted() throws Exception {
    screen = saga(store); seek(screen, 4000); type(0, "Storm starts"); click(screen, "Bookmark");
    assertTrue(shows(screen, "A1 · 0:04 · Storm starts")); seek(screen, 9000);
    click(screen, "A1 · 0:04"); at(0, 4000);
    click(screen, "Delete"); assertFalse(shows(screen, "A1 · 0:04")); assertEquals(0, book().getJSONArray("marks").length());
  }

  @Test public void aHistoryEntryIsGoneBackTo() throws Exception {
    screen = saga(store); seek(screen, 4000); seek(screen, 9000); click(screen, "Next");
    assertTrue(shows(screen, "Change chapter · A1 · 0:09")); click(screen, "Seek · A1 · 0:04"); at(0, 4000);
  }

  @Test public void aNoteIsAddedAndShown() throws Exception {
    screen = saga(store); type(1, "Idea"); type(2, "Check the map"); click(screen, "Add note");
    assertTrue(shows(screen, "Idea (Your note)\nCheck the map"));
  }

  @Test public void favouriteRenameAndDelete() throws Exception {
    screen = saga(store); click(screen, "Favourite"); assertTrue(shows(screen, "▶ Saga · 3 chapters · 0:50 · ★"));
    rename("Saga Two"); assertTrue(shows(screen, "▶ Saga Two ·"));
    rename("  "); assertTrue(shows(screen, "Use a title between 1 and 160 characters")); assertEquals("Saga Two", book().getString("title"));
    click(screen, "Delete"); assertEquals(0, store.root.getJSONArray("books").length()); assertFalse(shows(screen, "▶ Saga")); assertFalse(shows(screen, "Saga Two"));
  }
  private void rename(String title) {
    click(screen, "Rename"); AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    first(dialog.getWindow().getDecorView(), EditText.class).setText(title); dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle();
  }

  @Test public void speedGoesUpAndDown() throws Exception {
    screen = saga(store); click(screen, "Faster"); assertTrue(shows(screen, "1.10×"));
    click(screen, "Slower"); click(screen, "Slower"); assertTrue(shows(screen, "0.90×")); assertEquals(0.9, book().getDouble("speed"), 0.001);
  }

  @Test public void sleepIsSetCycledSetToTheChaptersEndAndRunsOut() throws Exception {
    add(store, "Long", chapter(write("Long/long.wav", wav(16 * 60_000)), 0, 16 * 60_000, "Whole"));
    screen = saga(store); click(screen, "Sleep"); assertTrue(shows(screen, "Sleep 15 min")); click(screen, "Sleep 15"); assertTrue(shows(screen, "Sleep 30 min"));
    click(screen, "End of chapter"); assertTrue(shows(screen, "Sleep: end of chapter"));
    seek(screen, 19_000); click(screen, "Play"); advance(2000); assertFalse(playing()); at(0, 20_000);
    click(screen, "Sleep off"); assertEquals(0, store.root.getLong("sleepUntil")); assertFalse(store.root.getBoolean("endChapter"));
    // A 16-minute book plays until the 15-minute timer runs out.
    click(screen, "Long");
    click(screen, "Sleep"); click(screen, "Play"); advance(14 * 60_000); assertTrue(playing());
    advance(61_000); assertFalse(playing()); assertEquals(0, store.root.getLong("sleepUntil"));
  }

  @Test public void settingsNightJumpSizeAndAutoRewind() throws Exception {
    screen = saga(store); click(screen, "Night off"); assertTrue(shows(screen, "Night on"));
    assertEquals(0xFF121212, ((ColorDrawable) first(screen.getWindow().getDecorView(), ScrollView.class).getBackground()).getColor());
    // The fields' hints turn light too, so they can be read on the dark background.
    assertEquals(0x99E0E0E0, first(screen.getWindow().getDecorView(), EditText.class).getCurrentHintTextColor());
    click(screen, "Jump 10 s"); assertTrue(shows(screen, "−15 s")); click(screen, "Jump 15 s"); click(screen, "Jump 30 s"); click(screen, "Jump 60 s");
    assertEquals(10, store.root.getJSONObject("settings").getInt("jump"));
    click(screen, "Auto-rewind on"); assertTrue(shows(screen, "Auto-rewind off")); assertEquals(0, store.root.getJSONObject("settings").getInt("rewind"));
  }

  @Test public void serviceRulesSleepCycleSpeedBoundsJumpSizesAndTheChapterWindow() throws Exception {
    startService(); long now = ShadowSystem.currentTimeMillis();
    for (int minutes : new int[]{15, 30, 60, 0}) assertEquals(minutes * 60_000L, Math.max(0, command("sleep-cycle", "").getLong("sleepUntil") - now));
    assertEquals("Choose 0.5× to 3×", command("speed", "3.5").getJSONObject("runtime").getString("error"));
    command("speed", "3"); assertEquals(3, command("speed-up", "").getJSONObject("settings").getDouble("speed"), 0.001);
    command("speed", "0.5"); assertEquals(0.5, command("speed-down", "").getJSONObject("settings").getDouble("speed"), 0.001);
    assertEquals(30, command("jump-size", "45").getJSONObject("settings").getInt("jump")); assertEquals(15, command("jump-size", "15").getJSONObject("settings").getInt("jump"));
    // Of 500 chapters, 200 are sent, starting 80 before the current one and ending with the last.
    JSONArray chapters = new JSONArray(); for (int i = 0; i < 500; i++) chapters.put(new JSONObject().put("uri", "x").put("start", i * 1000).put("duration", 1000).put("title", "C" + (i + 1)));
    store.root.getJSONArray("books").put(new JSONObject().put("id", "many").put("title", "Many").put("chapters", chapters).put("chapter", 300)); store.root.put("current", "many");
    JSONObject many = command("status", "").getJSONArray("books").getJSONObject(0); assertEquals(220, many.getInt("chapterOffset")); assertEquals(200, many.getJSONArray("chapters").length());
    store.book().put("chapter", 490); many = command("status", "").getJSONArray("books").getJSONObject(0);
    assertEquals(410, many.getInt("chapterOffset")); assertEquals("C500", many.getJSONArray("chapters").getJSONObject(89).getString("title"));
  }
}
