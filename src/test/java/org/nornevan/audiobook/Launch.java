/*
 * Prints the launch screen as text: start opens a fresh library, lets one second pass, and hands
 * the content view to show, which walks the view tree and flattens it into readable lines.
 */
package org.nornevan.audiobook;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start in its host: Robolectric launches MainActivity with the real PlaybackService bound and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test public void start() throws Exception {
    Harness.fresh(); MainActivity screen = Harness.open(); Harness.advance(1000);
    System.out.println("---- screen ----\n" + show(screen.getWindow().getDecorView().findViewById(android.R.id.content)).trim() + "\n----------------");
  }

  /** One line a view, rows on one line, [buttons] in brackets. */
  static String show(View view) {
    // A hidden or gone view drops out together with all its children.
    if (view.getVisibility() != View.VISIBLE) return "";
    // Checked before TextView, since Button is a TextView subclass.
    if (view instanceof Button) return "[" + ((Button) view).getText() + "] ";
    // Text inside a horizontal row ends with a space so the row stays on one line; anywhere else
    // each text gets its own line.
    if (view instanceof TextView) return ((TextView) view).getText().length() == 0 ? "" : ((TextView) view).getText() + (view.getParent() instanceof LinearLayout && ((LinearLayout) view.getParent()).getOrientation() == LinearLayout.HORIZONTAL ? " " : "\n");
    if (view instanceof SeekBar) return "<" + ((SeekBar) view).getProgress() + " of " + ((SeekBar) view).getMax() + ">\n";
    StringBuilder text = new StringBuilder();
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) text.append(show(((ViewGroup) view).getChildAt(i)));
    // A non-empty horizontal row loses its trailing space and ends with one newline, for example
    // "[Play] [Stop]"; an empty row adds nothing.
    return view instanceof LinearLayout && ((LinearLayout) view).getOrientation() == LinearLayout.HORIZONTAL && text.length() > 0 ? text.toString().trim() + "\n" : text.toString();
  }
}
