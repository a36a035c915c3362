package org.nornevan.audiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.nornevan.audiobook.Harness.*;

import android.net.Uri;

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
    add(store, "Saga", chapter(opening, 0, 2000, "")); add(store, "Other", chapter(write("Other/a.wav", wav(1000)), 0, 1000, "First"));
    MainActivity screen = open();
    assertTrue(shows(screen, "Saga · 1 chapters · 0:02")); assertTrue(shows(screen, "Other · 1 chapters · 0:01"));
    click(screen, "Saga");
    assertEquals("saga", store.root.optString("current"));
    assertTrue(shows(screen, "01 Opening.wav")); assertTrue(shows(screen, "0:00 / 0:02"));
  }
}
