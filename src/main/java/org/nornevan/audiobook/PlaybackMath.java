/*
 * Does position arithmetic for a book made of consecutive chapters, given each chapter's duration,
 * and provides the natural string order used to sort folders.
 */
package org.nornevan.audiobook;

/** Pure playback arithmetic. */
public final class PlaybackMath {
    public static long clamp(long ms, long duration) {
        // A negative duration counts as 0, so clamp(500, -1) returns 0.
        return Math.max(0, Math.min(Math.max(0, duration), ms));
    }

    /**
     * Returns {chapter, position}. With durations {1000, 2000, 3000}, chapter 1 at 500 and delta
     * -800 gives {0, 700}. Chapter 0 at 900 and delta 2500 gives {2, 400}. Going before the first
     * chapter clamps to 0, and an empty array gives {0, 0}.
     */
    public static long[] move(int chapter, long position, long delta, long[] durations) {
        if (durations.length == 0) return new long[]{0, 0};
        int index = Math.max(0, Math.min(durations.length - 1, chapter));
        long target = position + delta;
        // Seek backward across boundaries when starting near a chapter start.
        while (target < 0 && index > 0) { index--; target += durations[index]; }
        // Seek forward across boundaries; the final chapter clamps to its end.
        while (index < durations.length - 1 && target >= durations[index]) {
            target -= durations[index]; index++;
        }
        return new long[]{index, clamp(target, durations[index])};
    }

    /**
     * Adds the durations before the chapter to the position, which is not clamped; a chapter past
     * the end sums every duration.
     */
    public static long overall(int chapter, long position, long[] durations) {
        long total = 0;
        for (int i = 0; i < Math.min(chapter, durations.length); i++) total += Math.max(0, durations[i]);
        return total + position;
    }

    /** Case-insensitive natural ordering that compares digit runs by numeric value. */
    public static int naturalCompare(String a, String b) {
        int left = 0, right = 0;
        while (left < a.length() && right < b.length()) {
            char ca = a.charAt(left), cb = b.charAt(right);
            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                int el = left; while (el < a.length() && Character.isDigit(a.charAt(el))) el++;
                int er = right; while (er < b.length() && Character.isDigit(b.charAt(er))) er++;
                // Leading zeros are removed but one zero is kept, so "007" equals "7" and "000"
                // becomes "0". Digit runs are compared by length and then lexically, so long
                // numbers cannot overflow.
                String na = a.substring(left, el).replaceFirst("^0+(?!$)", "");
                String nb = b.substring(right, er).replaceFirst("^0+(?!$)", "");
                int c = Integer.compare(na.length(), nb.length());
                if (c == 0) c = na.compareTo(nb);
                if (c != 0) return c;
                left = el; right = er;
            } else {
                int c = Character.compare(Character.toLowerCase(ca), Character.toLowerCase(cb));
                if (c != 0) return c;
                left++; right++;
            }
        }
        // When one string is a prefix of the other, the shorter one sorts first.
        return Integer.compare(a.length() - left, b.length() - right);
    }
}
