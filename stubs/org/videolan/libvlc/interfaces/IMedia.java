/*
 * Stand-in for the LibVLC Android engine's media interface: the meta keys and the track records
 * that the app reads.
 */
package org.videolan.libvlc.interfaces;

public interface IMedia {
    class Meta {
        public static final int Title = 0, Artist = 1, Genre = 2, Album = 4, TrackNumber = 5, Description = 6, Date = 8,
                Language = 11, Publisher = 13, EncodedBy = 14, ArtworkURL = 15, TrackTotal = 17, AlbumArtist = 23, DiscNumber = 24;
    }

    class Track {
        public static class Type { public static final int Audio = 0; }
        public final int type;
        public final String codec, description;
        public Track(int type, String codec, String description) { this.type = type; this.codec = codec; this.description = description; }
    }

    class AudioTrack extends Track {
        public final int channels, rate;
        public AudioTrack(String codec, String description, int channels, int rate) { super(Type.Audio, codec, description); this.channels = channels; this.rate = rate; }
    }
}
