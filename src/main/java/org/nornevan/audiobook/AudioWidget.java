/*
 * Draws the home-screen widget from the stored current book and wires its controls. update reads
 * the book, chapter, speed and sleep deadline while holding the Store's monitor. A non-negative
 * position or duration passed by the caller is used in place of the stored value. Most buttons
 * start PlaybackService in the foreground with an action and a "value" extra, and the title, part
 * and speed texts open MainActivity. The finished views replace those of every instance of this
 * provider.
 */
package org.nornevan.audiobook;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.util.Locale;

import org.json.JSONObject;

public final class AudioWidget extends AppWidgetProvider {
 /**
  * Whole minutes are not folded into hours, so 3723000 ms gives "62:03", and a negative time shows
  * as "0:00".
  */
 static String time(long milliseconds){return String.format(Locale.ROOT,"%d:%02d",Math.max(0,milliseconds/1000)/60,Math.max(0,milliseconds/1000)%60);}

 /**
  * Rounds the time left up to whole minutes and never shows less than 1: 61000 ms left gives
  * (61000+59999)/60000 = 2, and a deadline already past gives 1.
  */
 static long sleepMinutes(long sleepUntil){return Math.max(1,(sleepUntil-System.currentTimeMillis()+59999)/60000);}

 /**
  * A negative preparedPosition or preparedDuration means the stored value is used; any exception
  * is swallowed, so the widget keeps its previous content.
  */
 static void update(Context context,boolean playing,long preparedPosition,long preparedDuration){
  try {
   Store store=Store.get(context);
   synchronized(store){
  JSONObject book=store.book();long position=preparedPosition>=0?preparedPosition:book==null?0:book.optLong("position");
  // The current chapter is the entry at the book's "chapter" index, and its duration is used
  // unless one was passed in.
  JSONObject chapter=book==null?null:book.optJSONArray("chapters").optJSONObject(book.optInt("chapter"));long duration=preparedDuration>=0?preparedDuration:chapter==null?0:chapter.optLong("duration");
  RemoteViews view=new RemoteViews(context.getPackageName(),R.layout.audio_widget);
  view.setTextViewText(R.id.widget_title,book==null?"NORNEVAN Audiobook":PartNames.book(book));
  view.setTextViewText(R.id.widget_part,chapter==null?"Open your library":PartNames.display(chapter,book.optInt("chapter")));
  view.setTextViewText(R.id.widget_time,time(position)+" / "+time(duration));
  // Progress is in thousandths, capped at 1000: position 90000 of duration 360000 gives 250, and a
  // zero duration shows an empty bar.
  view.setProgressBar(R.id.widget_progress,1000,duration>0?(int)Math.min(1000,position*1000/duration):0,false);
  view.setTextViewText(R.id.widget_toggle,playing?"\u2161":"\u25b6");
  view.setTextViewText(R.id.widget_speed,String.format(Locale.ROOT,"%.2f\u00d7",book==null?1:store.speed(book)));
  long sleepUntil=store.root.optLong("sleepUntil");
  view.setTextViewText(R.id.widget_sleep,sleepUntil>0?"\u263e "+sleepMinutes(sleepUntil):"\u263e");
  // The three arrays are parallel by index, so a new button needs an entry in each; rewind and
  // forward both send "jump" and differ only in the value -15 or 30.
  int[] buttons={R.id.widget_previous,R.id.widget_rewind,R.id.widget_toggle,R.id.widget_forward,R.id.widget_next,R.id.widget_stop,R.id.widget_bookmark,R.id.widget_slower,R.id.widget_faster,R.id.widget_sleep};
  String[] actions={"previous","jump","toggle","jump","next","stop","bookmark","speed-down","speed-up","sleep-cycle"};
  String[] values={"","-15","","30","","","","","",""};
  // Intent extras do not count when PendingIntents are matched, so the distinct request codes
  // 200+i keep both jump intents apart; a shared code would let FLAG_UPDATE_CURRENT overwrite one
  // value with the other.
  for(int i=0;i<buttons.length;i++)view.setOnClickPendingIntent(buttons[i],PendingIntent.getForegroundService(context,200+i,new Intent(context,PlaybackService.class).setAction(actions[i]).putExtra("value",values[i]),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));
  // Request code 220 lies outside the 200 to 209 used by the buttons.
  PendingIntent open=PendingIntent.getActivity(context,220,new Intent(context,MainActivity.class),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
  view.setOnClickPendingIntent(R.id.widget_title,open);view.setOnClickPendingIntent(R.id.widget_part,open);view.setOnClickPendingIntent(R.id.widget_speed,open);
  AppWidgetManager.getInstance(context).updateAppWidget(new ComponentName(context,AudioWidget.class),view);
  }
 }catch(Exception ignored){}}
 /**
  * A system refresh knows no playback state, so it shows the control as not playing and uses the
  * stored position and duration.
  */
 public void onUpdate(Context context,AppWidgetManager manager,int[] ids){update(context,false,-1,-1);}
}
