/*
 * Stand-in for the LibVLC Android engine's Media. It reads the audio file through its descriptor,
 * from the descriptor's start offset, with javax.sound.sampled: the JDK reads WAV and mp3spi adds
 * MP3. It reports the real duration, one audio track and the title, album and artist tags that the
 * file carries; a file it cannot read has no track and duration -1.
 */
package org.videolan.libvlc;

import android.content.res.AssetFileDescriptor;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import javazoom.spi.mpeg.sampled.file.MpegAudioFileReader;

import org.videolan.libvlc.interfaces.IMedia;

public class Media implements IMedia {
    private final AssetFileDescriptor descriptor;
    private final ArrayList<String> options = new ArrayList<>();
    private final Map<Integer, String> meta = new HashMap<>();
    private Track track;
    private long duration = -1;
    private boolean parsed;

    public Media(LibVLC vlc, AssetFileDescriptor descriptor) { this.descriptor = descriptor; }

    public void addOption(String option) { options.add(option); }

    boolean hasOption(String option) { return options.contains(option); }

    public void parse(int flags) {
        if (parsed) return;
        parsed = true;
        try {
            // The stream is left open: closing it would close the descriptor, which its owner closes.
            FileInputStream input = new FileInputStream(descriptor.getFileDescriptor());
            long start = descriptor.getStartOffset(), length = descriptor.getLength() >= 0 ? descriptor.getLength() : input.getChannel().size() - start;
            input.getChannel().position(start);
            byte[] magic = new byte[4];
            boolean riff = input.read(magic) == 4 && new String(magic, StandardCharsets.ISO_8859_1).matches("RIFF|FORM|\\.snd");
            input.getChannel().position(start);
            // MP3 durations come only from the reader that is given the raw stream and its length.
            AudioFileFormat format = riff ? AudioSystem.getAudioFileFormat(new BufferedInputStream(input)) : new MpegAudioFileReader().getAudioFileFormat(input, length);
            Object microseconds = format.properties().get("duration");
            duration = microseconds instanceof Long ? (Long) microseconds / 1000 : format.getFrameLength() > 0 ? (long) (format.getFrameLength() * 1000d / format.getFormat().getFrameRate()) : -1;
            track = new AudioTrack(format.getFormat().getEncoding().toString(), format.getType().toString(), format.getFormat().getChannels(), (int) format.getFormat().getSampleRate());
            String[] keys = {"title", "album", "author"};
            int[] metas = {Meta.Title, Meta.Album, Meta.Artist};
            for (int i = 0; i < keys.length; i++) if (format.properties().get(keys[i]) instanceof String) meta.put(metas[i], (String) format.properties().get(keys[i]));
        } catch (Exception unreadable) { track = null; duration = -1; }
    }

    public String getMeta(int key) { return meta.get(key); }

    public int getTrackCount() { return track == null ? 0 : 1; }

    public Track getTrack(int index) { return index == 0 ? track : null; }

    public long getDuration() { return duration; }

    /** The descriptor belongs to the caller, so there is nothing to free. */
    public void release() {}
}
