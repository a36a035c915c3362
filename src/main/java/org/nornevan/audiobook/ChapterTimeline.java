/*
 * Converts between a position inside one chapter and a position in its file, using each chapter's
 * start and duration, and finds the chapter of a file that covers a position.
 */
package org.nornevan.audiobook;

import org.json.JSONArray;
import org.json.JSONObject;

/** Chapter position arithmetic. */
final class ChapterTimeline {
 static long start(JSONObject chapter){return Math.max(0,chapter.optLong("start",0));}
 static long end(JSONObject chapter){return start(chapter)+Math.max(0,chapter.optLong("duration",0));}
 static long absolute(JSONObject chapter,long relativePosition){return start(chapter)+PlaybackMath.clamp(relativePosition,chapter.optLong("duration",0));}
 static long relative(JSONObject chapter,long absolutePosition){return PlaybackMath.clamp(absolutePosition-start(chapter),chapter.optLong("duration",0));}
 static boolean contiguous(JSONObject left,JSONObject right){
  // Chapters join when they share a uri and the first ends within 25 of the second's start, either
  // way.
  return left.optString("uri").equals(right.optString("uri"))&&Math.abs(end(left)-start(right))<=25;
 }
 static int locate(JSONArray chapters,String uri,long absolutePosition,int current){
  // The first chapter of uri whose range holds the position wins; failing that, the last one
  // starting before it; failing both, current clamped to the array's bounds.
  int fallback=-1;for(int i=0;i<chapters.length();i++){JSONObject c=chapters.optJSONObject(i);if(!c.optString("uri").equals(uri))continue;if(absolutePosition>=start(c)&&absolutePosition<end(c))return i;if(absolutePosition>=start(c))fallback=i;}return fallback<0?Math.max(0,Math.min(chapters.length()-1,current)):fallback;
 }
}
