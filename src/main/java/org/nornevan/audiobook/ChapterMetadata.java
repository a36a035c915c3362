/*
 * Reads chapter marks and text notes embedded in a region of an audio file and returns them as
 * {chapters, notes}. parse picks a reader from the leading bytes: an ID3 tag, FLAC metadata
 * blocks, Ogg comment packets, or MP4 boxes holding a chpl list. Per-chapter tags from Vorbis
 * comments and TXXX frames are gathered under a temporary "tags" key, then finishTags pairs each
 * time with its name and turns them into chapters. normalize later sorts the raw points and gives
 * each a title and duration, and cue turns cue-sheet text into chapter lists per named file. Every
 * single read is capped at LIMIT bytes.
 */
package org.nornevan.audiobook;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChapterMetadata {
 static final int LIMIT=16*1024*1024;
 /**
  * The length is clamped to the bytes left after o, so a field running past the array is cut short
  * instead of throwing.
  */
 static String str(byte[]b,int o,int l){return new String(b,o,Math.max(0,Math.min(l,b.length-o)),StandardCharsets.UTF_8).replace("\0","").trim();}
 /**
  * Big-endian unsigned value of n bytes: {0,0,1,2} gives 258.
  */
 static long num(byte[]b,int o,int n){long r=0;for(int i=0;i<n;i++)r=(r<<8)|(b[o+i]&255);return r;}
 /**
  * Syncsafe integer keeping 7 bits of each byte: 0,0,1,0 gives 128.
  */
 static int sync(byte[]b,int o){return ((b[o]&127)<<21)|((b[o+1]&127)<<14)|((b[o+2]&127)<<7)|(b[o+3]&127);}
 static String text(byte[]b,int o,int n){return String.join("",strings(b,o,n,0)).trim();}
 /**
  * The strings of a text frame, split at their NUL terminators, after skip bytes: a TXXX frame gives
  * its description and value, a COMM or USLT frame (skip 3, its language) its descriptor and text.
  */
 static String[] strings(byte[]b,int o,int n,int skip){
  // The encoding byte maps 0 to ISO-8859-1, 1 to UTF-16 with a byte-order mark, 2 to UTF-16BE and
  // anything else to UTF-8; a frame holding no more than the encoding byte and skipped bytes gives
  // one empty string.
  if(n<=1+skip)return new String[]{""};int e=b[o]&255;Charset c=e==0?StandardCharsets.ISO_8859_1:e==1?StandardCharsets.UTF_16:e==2?StandardCharsets.UTF_16BE:StandardCharsets.UTF_8;return new String(b,o+1+skip,n-1-skip,c).split("\0+");}
 static byte[] read(FileChannel file,long at,int length)throws IOException{
  // Rejects negative or oversized requests before allocating the buffer.
  if(at<0||length<0||length>LIMIT)throw new IOException("Metadata block too large");
  // FileChannel.read may fill only part of the buffer, so it loops; reaching end of file first
  // throws EOFException.
  ByteBuffer buffer=ByteBuffer.allocate(length);file.position(at);while(buffer.hasRemaining())if(file.read(buffer)<0)throw new EOFException();return buffer.array();
 }
 static JSONObject parse(FileChannel file,long offset,long length)throws Exception{
  JSONObject result=new JSONObject().put("chapters",new JSONArray()).put("notes",new JSONArray());
  if(length<4)return result;
  // Twelve bytes cover every check below: the 4-byte magic, the ID3 size at bytes 6 to 9, and
  // "ftyp" at bytes 4 to 7.
  byte[]head=read(file,offset,(int)Math.min(12,length));String magic=str(head,0,4);
  if(magic.startsWith("ID3")){
   // The tag size excludes the 10-byte header, so frames start at offset+10, and a tag that would
   // run past the region is ignored.
   int frameBytes=sync(head,6),version=head[3]&255;if(frameBytes>0&&frameBytes<=LIMIT&&frameBytes+10<=length)id3(read(file,offset+10,frameBytes),version,result);
  }else if(magic.equals("fLaC")){
   long position=offset+4,end=offset+length;
   // Each FLAC block has a 1-byte header whose high bit marks the last block and whose low 7 bits
   // give the type, then a 3-byte size; type 4 holds Vorbis comments. Bytes 84 00 00 28 (hex) mean
   // last block, type 4, 40 bytes.
   for(int guard=0;position+4<=end&&guard++<10000;){
    byte[]blockHeader=read(file,position,4);int type=blockHeader[0]&127,size=(int)num(blockHeader,1,3);position+=4+size;if(position>end)break;
    if(type==4&&size<=LIMIT)comments(read(file,position-size,size),0,result);if((blockHeader[0]&128)!=0)break;
   }
  }else if(magic.equals("OggS")){
   // A packet can span pages, so segments collect in packet across pages until a lacing value
   // below 255 ends it; the scan stops after 12 packets.
   long position=offset,end=offset+Math.min(length,LIMIT);ByteArrayOutputStream packet=new ByteArrayOutputStream();
   for(int packets=0;position+27<=end&&packets<12;){
    byte[]header=read(file,position,27);if(!str(header,0,4).equals("OggS"))break;int segments=header[26]&255;byte[]table=read(file,position+27,segments);long data=position+27+segments;int bodyLength=0;
    // A segment that would pass the region end, or a packet that would outgrow LIMIT, ends parsing
    // with what has been found.
    for(byte value:table){int lacing=value&255;if(data+bodyLength+lacing>end||packet.size()+lacing>LIMIT)return result;packet.write(read(file,data+bodyLength,lacing));bodyLength+=lacing;
     // Opus comments follow the 8-byte "OpusTags" magic; Vorbis comments follow the type byte 3
     // and "vorbis", 7 bytes in all.
     if(lacing<255){byte[]finished=packet.toByteArray();if(finished.length>=8&&str(finished,0,8).equals("OpusTags"))comments(finished,8,result);else if(finished.length>=7&&finished[0]==3&&str(finished,1,6).equals("vorbis"))comments(finished,7,result);packet.reset();packets++;}
    }
    // Pages are read only until one packet has produced chapters.
    position=data+bodyLength;if(result.getJSONArray("chapters").length()>0)break;
   }
  }else if(length>=12&&str(head,4,4).equals("ftyp")){
   // MP4-family container: scan the atoms for a chpl chapter list.
   atoms(file,offset,offset+length,0,result);
  }
  return result;
 }
 static void atoms(FileChannel file,long position,long end,int level,JSONObject result)throws Exception{
  // Only moov and udta are entered, to at most eight levels deep, and one level scans at most
  // 100000 boxes.
  if(level>8)return;for(int scanned=0;position+8<=end&&scanned++<100000;){
   // A size of 1 means a 64-bit size at bytes 8 to 15 and a 16-byte header; 0 means the box runs
   // to end; a size below the header or past end stops the level.
   byte[]box=read(file,position,(int)Math.min(16,end-position));long size=num(box,0,4);int header=8;if(size==1){if(box.length<16)return;size=num(box,8,8);header=16;}if(size==0)size=end-position;if(size<header||size>end-position)break;
   String type=str(box,4,4);long body=position+header;if(type.equals("moov")||type.equals("udta"))atoms(file,body,position+size,level+1,result);
   if(type.equals("chpl")&&size-header<=LIMIT){
    // A first byte of 1 puts the count byte at offset 8, any other at 4.
    byte[]chapters=read(file,body,(int)(size-header));int o=chapters.length>0&&chapters[0]==1?8:4,count=o<chapters.length?chapters[o++]&255:0;
    // Each entry is an 8-byte start, divided by 10000 to milliseconds (600000000 gives 60000),
    // then a length byte and that many name bytes.
    for(int i=0;i<count&&o+9<=chapters.length;i++){long start=num(chapters,o,8)/10000;o+=8;int nameLength=chapters[o++]&255;if(o+nameLength>chapters.length)break;chapter(result,start,str(chapters,o,nameLength));o+=nameLength;}
   }
   position+=size;
  }
 }
 static void id3(byte[]tag,int version,JSONObject result)throws Exception{
  // Only versions 3 and 4 are read; each frame header is a 4-byte id, a 4-byte size (syncsafe in
  // version 4) and 2 flag bytes, and a size of zero stops the walk.
  if(version!=3&&version!=4)return;for(int cursor=0;cursor+10<=tag.length;){String id=str(tag,cursor,4);cursor+=4;int size=version==4?sync(tag,cursor):(int)num(tag,cursor,4);cursor+=6;if(size<=0||size>tag.length-cursor)break;
   // A CHAP frame holds a NUL-terminated element id and then 16 bytes of timing, whose first 4
   // give the start; its child frames follow, and a TIT2 child supplies the title.
   if(id.equals("CHAP")){int p=cursor;while(p<cursor+size&&tag[p]!=0)p++;p+=17;if(p<=cursor+size){long start=num(tag,p-16,4);String label="";int sub=p;while(sub+10<=cursor+size){String childId=str(tag,sub,4);sub+=4;int childSize=version==4?sync(tag,sub):(int)num(tag,sub,4);sub+=6;if(childSize<=0||childSize>cursor+size-sub)break;if(childId.equals("TIT2"))label=text(tag,sub,childSize);sub+=childSize;}chapter(result,start,label);}}
   // Only the text after the descriptor becomes a note, and only when it is not empty.
   if(id.equals("COMM")||id.equals("USLT")){String[]parts=strings(tag,cursor,size,3);String body=parts.length>1?parts[1].trim():"";if(!body.isEmpty())note(result,id.equals("COMM")?"Comment":"Lyrics / transcript",body);}
   // Description and value are joined with "=", so a TXXX "CHAPTER01" with value "00:05:00"
   // becomes tag CHAPTER01 = "00:05:00".
   if(id.equals("TXXX")&&size>1){String body=String.join("=",strings(tag,cursor,size,0));Matcher matcher=Pattern.compile("CHAPTER(\\d{1,4})(NAME)?[= :]+(.*)",Pattern.CASE_INSENSITIVE).matcher(body);if(matcher.find())tag(result,"CHAPTER"+matcher.group(1)+(matcher.group(2)==null?"":"NAME"),matcher.group(3));}
   cursor+=size;
  }
  finishTags(result);
 }
 static void comments(byte[]body,int offset,JSONObject result)throws Exception{
  // A Vorbis comment block is a little-endian vendor length and string, a comment count, then each
  // comment as a length and a "KEY=value" string; each length is checked against the bytes left.
  if(offset+4>body.length)return;long vendor=le(body,offset);if(vendor>body.length-offset-4)return;int cursor=offset+4+(int)vendor;if(cursor+4>body.length)return;long count=le(body,cursor);cursor+=4;
  // Lines without "=" or starting with it are skipped, and at most 100000 comments are read.
  for(long i=0;i<count&&i<100000&&cursor+4<=body.length;i++){long value=le(body,cursor);cursor+=4;if(value>body.length-cursor)break;String line=str(body,cursor,(int)value);cursor+=(int)value;int at=line.indexOf('=');if(at>0)tag(result,line.substring(0,at),line.substring(at+1));}
  finishTags(result);
 }
 static long le(byte[]b,int o){return (b[o]&255L)|((b[o+1]&255L)<<8)|((b[o+2]&255L)<<16)|((b[o+3]&255L)<<24);}
 static void tag(JSONObject result,String key,String value)throws Exception{
  String name=key.toUpperCase(Locale.ROOT);
  // Keys are upper-cased, so a later duplicate replaces an earlier one; DESCRIPTION, COMMENT and
  // LYRICS become notes titled by the key.
  if(name.matches("CHAPTER\\d{1,4}(NAME)?")){JSONObject tags=result.optJSONObject("tags");if(tags==null){tags=new JSONObject();result.put("tags",tags);}tags.put(name,value);}
  else if(name.equals("DESCRIPTION")||name.equals("COMMENT")||name.equals("LYRICS"))note(result,name,value);
 }
 /**
  * A time that cannot be parsed drops that chapter, a missing NAME gives an empty title, and
  * removing "tags" lets the next call start fresh.
  */
 static void finishTags(JSONObject result)throws Exception{JSONObject tags=result.optJSONObject("tags");if(tags==null)return;Iterator<String>keys=tags.keys();while(keys.hasNext()){String key=keys.next();if(key.endsWith("NAME"))continue;long start=time(tags.optString(key));if(start>=0)chapter(result,start,tags.optString(key+"NAME"));}result.remove("tags");}
 /**
  * Colon parts count in base 60: "01:02:03.5" gives 3723500, and any parse failure, an empty
  * string included, gives -1.
  */
 static long time(String value){try{double seconds=0;for(String part:value.trim().split(":"))seconds=seconds*60+Double.parseDouble(part);return Math.round(seconds*1000);}catch(Exception problem){return-1;}}
 static void chapter(JSONObject result,long start,String title)throws Exception{result.getJSONArray("chapters").put(new JSONObject().put("start",start).put("title",title));}
 static void note(JSONObject result,String title,String body)throws Exception{result.getJSONArray("notes").put(new JSONObject().put("title",title).put("text",body).put("source","Embedded metadata"));}
 static JSONArray normalize(JSONArray chapters,long duration,String firstTitle)throws Exception{
  // Points at or beyond a positive duration are dropped, and the TreeMap sorts by start, so a
  // later chapter at the same start replaces an earlier one.
  TreeMap<Long,JSONObject>points=new TreeMap<>();for(int i=0;i<chapters.length();i++){JSONObject chapter=chapters.optJSONObject(i);if(chapter==null)continue;long start=chapter.optLong("start",-1);if(start>=0&&(duration<=0||start<duration))points.put(start,chapter);}
  // A first point after zero gets a chapter at 0 titled firstTitle.
  if(points.isEmpty())return new JSONArray();if(points.firstKey()>0)points.put(0L,new JSONObject().put("start",0).put("title",firstTitle));JSONArray result=new JSONArray();int number=0;ArrayList<Long>keys=new ArrayList<>(points.keySet());
  // Each duration runs to the next start, the last to the total duration, never below 0. Starts
  // 60000 and 180000, total 300000, firstTitle "Intro" and no titles give Intro 0+60000, "Chapter
  // 2" 60000+120000, "Chapter 3" 180000+120000; chapters are copied through toString, leaving the
  // input unchanged.
  for(int i=0;i<keys.size();i++){long start=keys.get(i),end=i+1<keys.size()?keys.get(i+1):duration;JSONObject chapter=new JSONObject(points.get(start).toString());String title=chapter.optString("title").trim();if(title.isEmpty())title="Chapter "+(++number);else number++;result.put(chapter.put("title",title).put("duration",Math.max(0,end-start)));}
  return result;
 }
 static Map<String,JSONArray>cue(String data)throws Exception{
  // Entries are keyed by the last FILE name in sheet order; INDEX 01 times are mm:ss:ff with 75
  // frames per second, so 03:10:30 gives 190000+400 = 190400, and an index before any FILE is
  // dropped.
  Map<String,JSONArray>map=new LinkedHashMap<>();String current="",title="";for(String raw:data.split("\\r?\\n")){String line=raw.trim();Matcher file=Pattern.compile("^FILE\\s+(?:\"([^\"]+)\"|(\\S+))",Pattern.CASE_INSENSITIVE).matcher(line);if(file.find()){current=file.group(1)!=null?file.group(1):file.group(2);map.putIfAbsent(current,new JSONArray());title="";}else if(line.toUpperCase(Locale.ROOT).startsWith("TRACK ")){title="";}else if(line.toUpperCase(Locale.ROOT).startsWith("TITLE ")){title=line.substring(6).replaceAll("^\"|\"$","");}else if(line.toUpperCase(Locale.ROOT).startsWith("INDEX 01 ")){String[]time=line.substring(9).trim().split(":");if(time.length==3&&!current.isEmpty()){long milliseconds=(Long.parseLong(time[0])*60L+Long.parseLong(time[1]))*1000+Math.round(Long.parseLong(time[2])*1000.0/75.0);map.get(current).put(new JSONObject().put("start",milliseconds).put("title",title));}}}
  return map;
 }
}
