/*
 * Exercises the main screen with the playback service: each test starts from a fresh Store, builds
 * books with Harness helpers, then clicks, seeks and advances time, and checks both the rendered
 * text and the saved position through at and book. The saga helper's book has three chapters and
 * 50 seconds.
 */
package org.nornevan.audiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.nornevan.audiobook.Harness.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
  private Store store;
  @Before public void library() throws Exception { store = fresh(); }


  @Test public void startRepairsAndShowsTheLibraryAndSelectsABook() throws Exception {
    Uri opening = write("Saga/01 Opening.wav", wav(2000));
    // The import writes a book's cover under covers/ and names it in coverFile.
    File covers = new File(app().getFilesDir(), "covers"); covers.mkdirs();
    // A 4×3 PNG, so a displayed width of 4 shows this file was loaded.
    try (FileOutputStream out = new FileOutputStream(new File(covers, "saga.png"))) { Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out); }
    add(store, "Saga", chapter(opening, 0, 2000, "")).put("coverFile", "saga.png"); add(store, "Other", chapter(write("Other/a.wav", wav(1000)), 0, 1000, "First"));
    MainActivity screen = open(); ImageView cover = first(screen.findViewById(android.R.id.content), ImageView.class);
    // The cover stays hidden until a book is chosen.
    assertTrue(shows(screen, "Saga · 1 chapter · 0:02 · 0 bookmarks")); assertTrue(shows(screen, "Other · 1 chapter · 0:01")); assertEquals(View.GONE, cover.getVisibility());
    click(screen, "Saga");
    assertEquals("saga", store.root.optString("current"));
    // A chapter with an empty title shows its file's name.
    assertTrue(shows(screen, "01 Opening.wav")); assertTrue(shows(screen, "0:00 / 0:02"));
    assertEquals(View.VISIBLE, cover.getVisibility()); assertEquals(4, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
  }

  @Test public void playPauseAndStop() throws Exception {
    MainActivity screen = saga(store); click(screen, "Play"); advance(3000);
    assertTrue(playing()); assertTrue(shows(screen, "Pause")); assertNotNull(shadowOf(service).getLastForegroundNotification());
    click(screen, "Pause"); assertFalse(playing()); at(0, 3000);
    // After a pause of over 30 s, play goes back by the auto-rewind of 5 s.
    advance(31_000); click(screen, "Play"); advance(500); assertTrue(playing()); at(0, 500);
    click(screen, "Stop"); assertFalse(playing()); assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test public void seekJumpAcrossChaptersPreviousNextAndATappedChapter() throws Exception {
    MainActivity screen = saga(store); seek(screen, 15_000); at(0, 15_000);
    // From 15000, +10 s lands at 5000 of chapter 1, so chapter 0 is 20000 ms long; −10 s returns
    // exactly.
    click(screen, "+10 s"); at(1, 5000); click(screen, "−10 s"); at(0, 15_000);
    click(screen, "Next"); at(1, 0); click(screen, "Next"); at(2, 0); click(screen, "Previous"); at(1, 0);
    // Rows are numbered from 1, so "3. B1" is index 2, and ▶ marks the current one.
    click(screen, "3. B1"); at(2, 0); assertTrue(shows(screen, "▶ 3. B1"));
  }

  @Test public void chaptersAdvanceWithinAFileAndIntoTheNextAndTheLastFinishesTheBook() throws Exception {
    MainActivity screen = saga(store); seek(screen, 19_000); click(screen, "Play"); advance(2500);
    // Starting 1000 ms before chapter 0 ends, 2500 ms of play lands 1500 into chapter 1 without
    // stopping.
    at(1, 1500); assertTrue(playing()); assertTrue(shows(screen, "A2"));
    seek(screen, 9500); advance(1500); assertEquals(2, book().optInt("chapter")); assertTrue(playing());
    // Running off the end of the last chapter marks the book finished and stops playback.
    seek(screen, 19_500); advance(2500); assertTrue(book().optBoolean("finished")); assertFalse(playing());
    assertTrue(shows(screen, "▶ Saga · 3 chapters · 0:50 · ✓ finished"));
  }

  @Test public void playWithNoBookShowsTheError() throws Exception {
    MainActivity screen = open(); click(screen, "Play"); assertTrue(shows(screen, "Add and choose an audiobook first"));
  }
}
