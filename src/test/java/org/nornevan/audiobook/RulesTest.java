/*
 * Checks the parsing and arithmetic that import and playback build on, each test calling the
 * static helpers directly with hand-built bytes, JSON or strings. parse runs bytes through
 * ChapterMetadata.parse; join, le, comments and box assemble the byte layouts, alongside be,
 * frame, mp3 and wav from Harness. Only the playlist test runs the whole AudioImporter, on its own
 * thread.
 */
package org.nornevan.audiobook;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.nornevan.audiobook.Harness.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the import rests on, a group a part. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  /** Parses the bytes as a file's header and returns its chapters as "start title" and its notes as "title: text". */
  private static String parse(byte[] data) throws Exception {
    // ChapterMetadata.parse reads from a FileChannel with an offset and length, so the bytes go
    // through a temporary file.
    File file = File.createTempFile("tags", ".bin"); Files.write(file.toPath(), data);
    try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
      JSONObject result = ChapterMetadata.parse(input.getChannel(), 0, data.length); StringBuilder text = new StringBuilder();
      // Chapters come out as "start title;" and notes as "title: text;"; the final trim drops the
      // last space.
      for (int i = 0; i < result.getJSONArray("chapters").length(); i++) text.append(result.getJSONArray("chapters").getJSONObject(i).getLong("start")).append(' ').append(result.getJSONArray("chapters").getJSONObject(i).getString("title")).append("; ");
      for (int i = 0; i < result.getJSONArray("notes").length(); i++) text.append(result.getJSONArray("notes").getJSONObject(i).getString("title")).append(": ").append(result.getJSONArray("notes").getJSONObject(i).getString("text")).append("; ");
      return text.toString().trim();
    }
  }
  private static byte[] join(byte[]... parts) throws Exception { ByteArrayOutputStream out = new ByteArrayOutputStream(); for (byte[] part : parts) out.write(part); return out.toByteArray(); }
  /**
   * A 32-bit int, lowest byte first, the order Vorbis comment lengths use.
   */
  private static byte[] le(int value) { return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)}; }
  /** A Vorbis comment block: vendor, count, then length-prefixed entries. */
  private static byte[] comments(String... entries) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream(); out.write(join(le(4), "test".getBytes(UTF_8), le(entries.length)));
    for (String entry : entries) out.write(join(le(entry.getBytes(UTF_8).length), entry.getBytes(UTF_8)));
    return out.toByteArray();
  }
  /**
   * An MP4 box: a 4-byte big-endian size that counts the 8-byte header itself, then the type, then
   * the body.
   */
  private static byte[] box(String type, byte[] body) throws Exception { return join(be(8 + body.length), type.getBytes(UTF_8), body); }

  @Test public void chapterMetadataReadsId3ChapAndTxxxFramesAndComments() throws Exception {
    assertEquals("0 Section A; 1500 Section B;", parse(mp3(0, "T", "A", "R", 0, 1500)));
    // A "CHAPTER01" TXXX holding 01:02:03.500 (3723500 ms) pairs with "CHAPTER01NAME" into one
    // chapter, and COMM becomes a note titled Comment.
    byte[] frames = join(frame("TXXX", "\0CHAPTER01\00001:02:03.500".getBytes(UTF_8)), frame("TXXX", "\0CHAPTER01NAME\0Intro".getBytes(UTF_8)), frame("COMM", "\0engShort\0A fine reading".getBytes(UTF_8)));
    int size = frames.length;
    // The ID3v2.3 size is synchsafe, seven bits per byte; filling only the last two bytes this way
    // holds while the frames stay under 16384 bytes.
    assertEquals("3723500 Intro; Comment: A fine reading;", parse(join(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (size >> 7), (byte) (size & 127)}, frames)));
  }

  @Test public void chapterMetadataReadsFlacOggAndMp4Chapters() throws Exception {
    // CHAPTER02 has no NAME entry, so its title stays empty; DESCRIPTION becomes a note under its
    // own key.
    byte[] block = comments("CHAPTER01=00:00:05.000", "CHAPTER01NAME=Intro", "CHAPTER02=00:01:00", "DESCRIPTION=About the book");
    // fLaC, a 34-byte STREAMINFO block, then a block header whose 0x84 sets the last-block bit
    // with type 4, the Vorbis comment, and a 3-byte length.
    assertEquals("5000 Intro; 60000 ; DESCRIPTION: About the book;", parse(join("fLaC".getBytes(UTF_8), new byte[]{0, 0, 0, 34}, new byte[34], new byte[]{(byte) 0x84, 0, 0, (byte) block.length}, block)));
    // Packet type 3 plus "vorbis" marks the comment header; lowercase keys with three-digit
    // numbers still match.
    byte[] packet = join(new byte[]{3}, "vorbis".getBytes(UTF_8), comments("chapter001=00:00:02", "chapter001name=Two"));
    // The 22 zero bytes fill the 27-byte Ogg page header up to its segment count of 1, then one
    // lacing value gives the packet length.
    assertEquals("2000 Two;", parse(join("OggS".getBytes(UTF_8), new byte[22], new byte[]{1, (byte) packet.length}, packet)));
    // The chpl body: version 1, seven more header bytes, a count of 2, then per chapter an
    // eight-byte start and a length-prefixed title; the second start is expected as 60000 ms.
    byte[] chapters = join(new byte[]{1, 0, 0, 0, 0, 0, 0, 0, 2}, new byte[8], new byte[]{3}, "One".getBytes(UTF_8), new byte[]{0, 0, 0, 0, 0x23, (byte) 0xC3, 0x46, 0}, new byte[]{3}, "Two".getBytes(UTF_8));
    assertEquals("0 One; 60000 Two;", parse(join(box("ftyp", "M4A \0\0\0\0".getBytes(UTF_8)), box("moov", box("udta", box("chpl", chapters))))));
  }

  @Test public void cueTimesCountFramesAndNormalizeOrdersAndNamesChapters() throws Exception {
    // The INDEX before any FILE line belongs to no file and is dropped, so the map holds one key;
    // the quoted name keeps its space.
    Map<String, JSONArray> cue = ChapterMetadata.cue("INDEX 01 00:00:01\nFILE \"a b.wav\" WAVE\n TRACK 01 AUDIO\n  TITLE \"X\"\n  INDEX 01 01:02:30\n TRACK 02 AUDIO\n  INDEX 01 02:00:00");
    // At 75 frames a second, 01:02:30 is 62 s plus 30/75 s, 62400 ms; track 02 has no TITLE, so
    // its title is empty.
    assertEquals("[{\"start\":62400,\"title\":\"X\"},{\"start\":120000,\"title\":\"\"}]", cue.get("a b.wav").toString()); assertEquals(1, cue.size());
    // Colon fields read as hours, minutes and seconds with a fraction, a bare number as seconds,
    // and anything else gives -1.
    assertEquals(3723500, ChapterMetadata.time("01:02:03.5")); assertEquals(90_000, ChapterMetadata.time("90")); assertEquals(-1, ChapterMetadata.time("soon"));
    // The repeated start 5000 keeps the later title B2; 12000 lies past the 10000 ms total and -1
    // is negative, so both are dropped.
    JSONArray marks = new JSONArray("[{\"start\":5000,\"title\":\"B\"},{\"start\":7000},{\"start\":5000,\"title\":\"B2\"},{\"start\":12000,\"title\":\"Late\"},{\"start\":-1}]");
    // The earliest mark is at 5000, so a chapter at 0 with the fallback title leads; durations run
    // to the next start or the total, and the untitled mark gets "Chapter 3" from its one-based
    // place.
    assertEquals("[{\"start\":0,\"title\":\"Intro\",\"duration\":5000},{\"start\":5000,\"title\":\"B2\",\"duration\":2000},{\"start\":7000,\"title\":\"Chapter 3\",\"duration\":3000}]",
      ChapterMetadata.normalize(marks, 10_000, "Intro").toString());
    // No marks give no chapters, not a lone fallback chapter.
    assertEquals(0, ChapterMetadata.normalize(new JSONArray(), 10_000, "Intro").length());
  }

  @Test public void playlistsOrderTheFilesAndRefuseOtherReferences() throws Exception {
    fresh(); JSONArray inputs = new JSONArray();
    // list.pls orders by entry number, so File1=b.wav leads whatever the line order; list.xspf
    // adds the percent-encoded c%20d.wav.
    String[][] files = {{"Saga/a.wav", null}, {"Saga/b.wav", null}, {"Saga/c d.wav", null}, {"Saga/list.pls", "[playlist]\nFile2=../up.wav\nFile1=b.wav\nFile3=missing.wav\n"},
      {"Saga/list.xspf", "<playlist><trackList><track><location>c%20d.wav</location></track><track><location>http://x/y.wav</location></track></trackList></playlist>"}};
    for (String[] file : files) inputs.put(new JSONObject().put("name", file[0]).put("uri", write(file[0], file[1] == null ? wav(1000) : file[1].getBytes(UTF_8)).toString()));
    // The one-element array carries the built book out of the lambda; the test polls until the
    // thread ends.
    JSONObject[] book = {null}; Thread importer = new Thread(() -> { try { book[0] = new AudioImporter(app(), line -> {}).build(inputs, "Saga"); } catch (Exception failure) { throw new AssertionError(failure); } });
    importer.start(); until(() -> !importer.isAlive());
    ArrayList<String> order = new ArrayList<>(), report = new ArrayList<>(); JSONArray chapters = book[0].getJSONArray("chapters");
    for (int i = 0; i < chapters.length(); i++) order.add(chapters.getJSONObject(i).getString("file"));
    for (int i = 0; i < book[0].getJSONArray("importReport").length(); i++) report.add(book[0].getJSONArray("importReport").getJSONObject(i).getString("name") + ": " + book[0].getJSONArray("importReport").getJSONObject(i).getString("status"));
    // b.wav from the pls, c d.wav from the xspf, then a.wav, which no playlist names.
    assertEquals("[Saga/b.wav, Saga/c d.wav, Saga/a.wav]", order.toString());
    // References leaving the folder or naming a URL are refused; an unselected local name is
    // reported as missing.
    assertTrue(report.toString(), report.contains("Saga/../up.wav: Skipped playlist reference: only selected local files are allowed"));
    assertTrue(report.toString(), report.contains("Saga/http://x/y.wav: Skipped playlist reference: only selected local files are allowed"));
    assertTrue(report.toString(), report.contains("Saga/missing.wav: Playlist part missing: select this file or its containing folder"));
  }

  @Test public void namesAreCleanedAndGenericOnesFallBack() throws Exception {
    // %2541 decodes twice, %25 to % and %41 to A, while + stays; URI, fd: and generic names clean
    // to empty, a vlc: prefix is stripped, and the last segment survives either slash.
    String[][] cleaned = {{"%2541", "A"}, {"a+b.mp3", "a+b.mp3"}, {"content://x/y", ""}, {"fd:12", ""}, {"vlc: Intro", "Intro"}, {"a\\b\\c.mp3/", "c.mp3"}, {"Part 3", ""}, {"Chapter One", "Chapter One"}, {"untitled", ""}};
    for (String[] name : cleaned) assertEquals(name[0], name[1], HumanNames.clean(name[0]));
    // first returns the first argument that cleans to something non-empty.
    assertEquals("Title", HumanNames.first(null, "fd:3", "Title"));
    // A missing chapter falls back to a one-based Part number; a generic title gives way to the
    // file's last path segment.
    assertEquals("Part 1", PartNames.display(null, 0)); assertEquals("02 Storm.mp3", PartNames.display(new JSONObject().put("title", "Part 2").put("file", "Disc/02 Storm.mp3"), 1));
    assertEquals("Saga", PartNames.book(new JSONObject().put("title", "item:3").put("folder", "Books/Saga")));
    // Chapters find their inputs by uri: u is Saga/01.mp3, v is fd:3, which cleans to nothing, so
    // that chapter becomes Part 2.
    JSONObject library = new JSONObject("{\"books\":[{\"inputs\":[{\"name\":\"fd:3\",\"uri\":\"v\"},{\"name\":\"Saga/01.mp3\",\"uri\":\"u\"}],\"chapters\":[{\"uri\":\"u\"},{\"uri\":\"v\"}]}]}");
    PartNames.normalize(library); JSONObject book = library.getJSONArray("books").getJSONObject(0);
    assertEquals("01.mp3", book.getString("title")); assertEquals("01.mp3", book.getJSONArray("chapters").getJSONObject(0).getString("displayTitle"));
    assertEquals("Part 2", book.getJSONArray("chapters").getJSONObject(1).getString("displayTitle")); assertTrue(PartNames.generic("Part 2"));
  }

  @Test public void foldersPartitionEntriesAndSplitBooks() throws Exception {
    JSONArray entries = new JSONArray(); for (String name : new String[]{"Saga/Disc 10/a.mp3", "Saga/Disc 2/info.txt", "Saga/Disc 2/b.mp3", "Extras/cover.jpg", "top.mp3"}) entries.put(new JSONObject().put("name", name));
    Map<String, JSONArray> groups = FolderBooks.partition(entries);
    // Groups are keyed by parent folder, top-level files under the empty key, in natural order;
    // Extras, holding only an image, gets no group.
    assertEquals("[, Saga/Disc 2, Saga/Disc 10]", groups.keySet().toString()); assertEquals("Saga/Disc 2/info.txt", groups.get("Saga/Disc 2").getJSONObject(1).getString("name"));
    // Chapters 0 to 2 sit under A with uri a, chapters 3 and 4 under B with uri b.
    JSONArray chapters = new JSONArray(); for (int i = 0; i < 5; i++) chapters.put(new JSONObject().put("uri", i < 3 ? "a" : "b").put("file", (i < 3 ? "A/" : "B/") + i + ".mp3"));
    JSONObject whole = new JSONObject().put("id", "x").put("title", "Books").put("chapters", chapters).put("chapter", 3).put("position", 90_000).put("finished", true)
      .put("marks", new JSONArray("[{\"chapter\":4},{\"chapter\":1}]")).put("sources", new JSONArray("[{\"uri\":\"a\"},{\"uri\":\"b\"}]")).put("inputs", new JSONArray("[{\"name\":\"A/0.mp3\"},{\"name\":\"B/3.mp3\"},{\"name\":\"B/notes.txt\"}]"));
    JSONArray split = FolderBooks.split(whole); JSONObject a = split.getJSONObject(0), b = split.getJSONObject(1);
    assertEquals("A", a.getString("title")); assertEquals("Books/B", b.getString("folder")); assertEquals("x", b.getString("splitFrom"));
    // Chapter 3 is B's first, so B starts at 0 keeping 90000 ms while A resets to 0 and 0; B's
    // inputs are B/3.mp3 and B/notes.txt.
    assertArrayEquals(new long[]{0, 0, 0, 90_000, 3, 2}, new long[]{a.getInt("chapter"), a.getLong("position"), b.getInt("chapter"), b.getLong("position"), a.getJSONArray("chapters").length(), b.getJSONArray("inputs").length()});
    // Marks follow their chapter and are renumbered: chapter 4 becomes B's 1, chapter 1 stays A's
    // 1.
    assertEquals("[{\"chapter\":1}]", a.getJSONArray("marks").toString()); assertEquals("[{\"chapter\":1}]", b.getJSONArray("marks").toString());
    assertEquals("[{\"uri\":\"b\"}]", b.getJSONArray("sources").toString()); assertTrue(!a.getBoolean("finished") && !a.getString("id").equals(b.getString("id")));
    // A book whose chapters share one folder comes back as the same object.
    assertSame(a, FolderBooks.split(a).get(0));
  }

  @Test public void positionsMoveAcrossChaptersAndNamesSortNaturally() throws Exception {
    long[] durations = {1000, 2000, 3000};
    // From chapter 1 at 500, -800 lands at 700 of chapter 0's 1000; from 0 at 900, +2500 is 3400
    // overall, past 1000 and 2000, so 400 into chapter 2.
    assertArrayEquals(new long[]{0, 700}, PlaybackMath.move(1, 500, -800, durations)); assertArrayEquals(new long[]{2, 400}, PlaybackMath.move(0, 900, 2500, durations));
    // Moves before the start or past the end clamp to 0 of the first chapter or the last chapter's
    // full duration.
    assertArrayEquals(new long[]{0, 0}, PlaybackMath.move(0, 100, -500, durations)); assertArrayEquals(new long[]{2, 3000}, PlaybackMath.move(2, 2900, 500, durations));
    assertArrayEquals(new long[]{0, 0}, PlaybackMath.move(3, 10, 10, new long[0]));
    // overall is earlier durations plus position, 1000 + 2000 + 100 = 3100; a chapter past the end
    // gives the whole 6000.
    assertEquals(3100, PlaybackMath.overall(2, 100, durations)); assertEquals(6000, PlaybackMath.overall(9, 0, durations)); assertEquals(0, PlaybackMath.clamp(500, -1));
    // Digit runs compare as numbers, so 2 sorts before 10 and 007 equals 7.
    assertTrue(PlaybackMath.naturalCompare("Disc 2", "Disc 10") < 0); assertEquals(0, PlaybackMath.naturalCompare("007", "7"));
    // A prefix sorts first, and letters compare without case, so B follows a.
    assertTrue(PlaybackMath.naturalCompare("a", "a1") < 0); assertTrue(PlaybackMath.naturalCompare("B", "a") > 0);
    JSONArray chapters = new JSONArray("[{\"uri\":\"u\",\"start\":0,\"duration\":1000},{\"uri\":\"u\",\"start\":1000,\"duration\":1000},{\"uri\":\"v\",\"start\":0,\"duration\":500}]");
    // For 2500, past u's end, the last u chapter is kept; for unknown uri w the fallback 7 is
    // clamped to the last index 2.
    assertEquals(1, ChapterTimeline.locate(chapters, "u", 1500, 0)); assertEquals(1, ChapterTimeline.locate(chapters, "u", 2500, 0)); assertEquals(2, ChapterTimeline.locate(chapters, "w", 0, 7));
    // absolute adds the start, 1000 + 500; relative subtracts it and caps at the duration, so 1500
    // becomes 1000.
    assertEquals(1500, ChapterTimeline.absolute(chapters.getJSONObject(1), 500)); assertEquals(1000, ChapterTimeline.relative(chapters.getJSONObject(1), 2500));
    JSONObject first = chapters.getJSONObject(0);
    // The first chapter ends at 1000, so a gap up to 1025 counts as contiguous, 1030 doesn't, and
    // nor does another uri.
    assertTrue(ChapterTimeline.contiguous(first, new JSONObject().put("uri", "u").put("start", 1025)));
    assertTrue(!ChapterTimeline.contiguous(first, new JSONObject().put("uri", "u").put("start", 1030)) && !ChapterTimeline.contiguous(first, chapters.getJSONObject(2)));
  }
}
