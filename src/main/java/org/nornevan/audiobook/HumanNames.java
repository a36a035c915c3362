/*
 * Turns raw file names, URIs and player labels into display names, returning "" for anything that
 * is only a transport reference or a generic label; first returns the first value that survives
 * cleaning.
 */
package org.nornevan.audiobook;

import java.net.URLDecoder;

public final class HumanNames {
    private HumanNames() {}

    /** Returns a normalized display label, or an empty string for transport metadata. */
    public static String clean(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        // Up to three decoding rounds undo repeated percent-encoding, so "%2541" becomes "%41" and
        // then "A". Each "+" is escaped first so it stays a literal plus. The loop stops early
        // when decoding changes nothing or throws on a malformed escape.
        for (int i = 0; i < 3 && s.indexOf('%') >= 0; i++) {
            try {
                String decoded = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
                if (decoded.equals(s)) break;
                s = decoded;
            } catch (Exception ignored) { break; }
        }
        s = s.replaceAll("[\\p{Cntrl}]", "").trim();

        if (s.matches("(?i)^(?:content|file|imem|fd|vlc)://.*") ||
            s.matches("(?i)^/proc/(?:self|[0-9]+)/fd/.*")) return "";

        // The flag is taken before the prefix is stripped, so a remainder such as "3" or "/12"
        // left after "fd:" is rejected.
        boolean transportLabel = s.matches("(?i)^(?:item|imem|fd|vlc)\\s*:.*");
        s = s.replaceFirst("(?i)^(?:(?:item|imem|fd|vlc)\\s*:\\s*)+", "").trim();
        if (transportLabel && s.matches("[/\\\\0-9:#_-]+")) return "";
        if (s.isEmpty() || s.matches("(?i)^(?:item|imem|fd|vlc)(?:[\\s:#/_-].*)?") ||
            s.matches("(?i)^(?:content|file):.*")) return "";

        // Only the last path segment is kept, after trailing slashes are removed: "a\b\c.mp3/"
        // gives "c.mp3".
        s = s.replace('\\', '/').replaceAll("/+$", "");
        int slash = s.lastIndexOf('/');
        if (slash >= 0) s = s.substring(slash + 1).trim();
        if (s.isEmpty() || s.matches("(?i)(?:item|imem|fd|vlc|unknown|null|untitled)")) return "";
        // A bare "Part 3" or "Chapter 12" counts as generic, so callers fall back to their own
        // naming.
        if (s.matches("(?i)(?:part|chapter)\\s+[0-9]+")) return "";
        return s;
    }

    public static String first(String... values) {
        for (String value : values) {
            String clean = clean(value);
            if (!clean.isEmpty()) return clean;
        }
        return "";
    }
}
