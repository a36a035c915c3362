/*
 * Drives the folder import end to end: each test writes files into the test tree, opens the
 * screen, answers the folder picker through pick, then waits with until for a status message
 * before reading the saved library from the Store that the @Before method makes fresh for each
 * test. chapters flattens a book's chapters into one string, so a single assertion checks titles,
 * starts and durations together.
 */
package org.nornevan.audiobook;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.nornevan.audiobook.Harness.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
  private Store store;
  @Before public void library() throws Exception { store = fresh(); }

  /** Opens the screen, presses "Add folder" and answers the picker with the test tree. */
  private MainActivity pick() {
    MainActivity screen = open(); click(screen, "Add folder");
    // Checking the action first makes the test fail if the button starts some other activity,
    // before a result is sent back to it.
    Intent request = shadowOf(screen).getNextStartedActivity(); assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
    shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(tree())); return screen;
  }
  /**
   * Renders each chapter as "title start+duration", joined by comma and space, for example
   * "Opening 0+1000, Storm 1000+2000".
   */
  static String chapters(JSONObject book) throws Exception {
    StringBuilder text = new StringBuilder(); JSONArray chapters = book.getJSONArray("chapters");
    for (int i = 0; i < chapters.length(); i++) text.append(i > 0 ? ", " : "").append(chapters.getJSONObject(i).getString("title")).append(' ').append(chapters.getJSONObject(i).getLong("start")).append('+').append(chapters.getJSONObject(i).getLong("duration"));
    return text.toString();
  }

  @Test public void aPickedFolderBecomesOneBookPerSubFolderWithItsDetails() throws Exception {
    // The playlist names b.wav before a.wav, so a.wav, though first by name, becomes the last part
    // and, having no title, is named by its path.
    write("Saga/a.wav", wav(2000)); write("Saga/b.wav", wav(3000)); write("Saga/order.m3u", "#EXTM3U\nb.wav\na.wav\n".getBytes(UTF_8));
    // Cue INDEX times are minutes:seconds:frames, so 00:01:00 is one second in: Opening ends at
    // 1000 ms and Storm takes the other 2000 of b.wav's 3000.
    write("Saga/book.cue", "FILE \"b.wav\" WAVE\n TRACK 01 AUDIO\n  TITLE \"Opening\"\n  INDEX 01 00:00:00\n TRACK 02 AUDIO\n  TITLE \"Storm\"\n  INDEX 01 00:01:00\n".getBytes(UTF_8));
    write("Saga/readme.txt", "Read by Ann".getBytes(UTF_8)); write("Tales/tales.mp3", mp3(115, "Tales", "Tales Album", "Ann", 0, 1500));
    // Each top-level folder becomes a book, so two are added, Saga first.
    MainActivity screen = pick(); until(() -> shows(screen, "Added 2 books"));
    JSONArray books = store.root.getJSONArray("books"); JSONObject saga = books.getJSONObject(0), tales = books.getJSONObject(1);
    // The playlist puts b before a, and the cue sheet splits b at one second.
    assertEquals("Saga", saga.getString("title")); assertEquals("Opening 0+1000, Storm 1000+2000, Saga/a.wav 0+2000", chapters(saga));
    // The text file in the folder becomes the book's first note.
    assertEquals("Read by Ann", saga.getJSONArray("notes").getJSONObject(0).getString("text"));
    // 115 frames of 1152 samples at 44.1 kHz last 3004 ms; the CHAP frames set the chapters.
    assertEquals("Tales Album", tales.getString("title")); assertEquals("Section A 0+1500, Section B 1500+1504", chapters(tales));
    assertEquals("Ann", tales.getJSONObject("meta").getString("artist")); assertEquals("MPEG1L3", tales.getJSONArray("sources").getJSONObject(0).getJSONArray("codecs").getJSONObject(0).getString("codec"));
    // The first added book becomes current, so the screen shows its details, import report
    // included.
    assertEquals(saga.getString("id"), store.root.getString("current")); assertTrue(shows(screen, "Saga/book.cue: Chapter sheet"));
    // The chosen book's details: its import report and each file's duration and format.
    assertTrue(shows(screen, "Saga/order.m3u: Local playlist")); assertTrue(shows(screen, "Saga/b.wav · 0:03 · PCM_UNSIGNED 1 ch 1000 Hz"));
    // Tales' details list its tags.
    click(screen, "Tales Album"); assertTrue(shows(screen, "artist: Ann"));
  }

  @Test public void aFolderWithNoAudioAddsNothingAndSaysWhy() throws Exception {
    // The mp3 holds plain text, so the folder has files but nothing that decodes, and the import
    // must say so rather than add an empty book.
    write("Notes/readme.txt", "Nothing to hear".getBytes(UTF_8)); write("Notes/broken.mp3", "not audio".getBytes(UTF_8));
    MainActivity screen = pick(); until(() -> shows(screen, "No decodable audio found"));
    assertEquals(0, store.root.getJSONArray("books").length());
  }

  @Test public void rescanKeepsTheBooksIdChapterPositionAndBookmarks() throws Exception {
    write("Saga/a.wav", wav(2000)); write("Saga/b.wav", wav(3000));
    MainActivity screen = pick(); until(() -> shows(screen, "Added 1 book")); String id = book().getString("id");
    // Goes to chapter 1 (b.wav) at 1500 ms and bookmarks there, then lengthens b.wav on disk to
    // 4000 ms so the rescan has a changed duration to pick up.
    command("chapter", "1"); command("seek", "1500"); command("bookmark", "Here"); write("Saga/b.wav", wav(4000));
    click(screen, "Rescan"); until(() -> shows(screen, "Rescanned"));
    // The rescan takes chapter 1's new 4000 ms duration while the id, chapter, position and
    // bookmark carry over.
    assertEquals(id, book().getString("id")); at(1, 1500); assertEquals(4000, book().getJSONArray("chapters").getJSONObject(1).getLong("duration"));
    assertEquals("Here", book().getJSONArray("marks").getJSONObject(0).getString("note"));
  }
}
