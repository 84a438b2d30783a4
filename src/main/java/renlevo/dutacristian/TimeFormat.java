package renlevo.dutacristian;

import java.util.Locale;

/** Formats playback times. */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** Milliseconds as "m:ss", e.g. 61500 as "1:01"; a negative time (none) as "0:00". */
    public static String formatTime(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
