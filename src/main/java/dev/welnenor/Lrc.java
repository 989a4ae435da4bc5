/*
 * Parses LRC lyric text into time-sorted lines and finds which line is playing at a given second.
 */
package dev.welnenor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Lrc {
    public record Line(double seconds, String text) {}

    private static final Pattern STAMP = Pattern.compile("\\[(\\d+):(\\d{2})(?:[.:](\\d{1,3}))?]");

    public static List<Line> parse(String content) {
        List<Line> lines = new ArrayList<>();
        Matcher offset = Pattern.compile("\\[offset:([+-]?\\d+)]").matcher(content);
        // The first [offset:ms] tag moves every time earlier, e.g. [offset:500] subtracts 0.5 s.
        double extra = offset.find() ? Double.parseDouble(offset.group(1)) / 1000.0 : 0;
        for (String raw : content.split("\\R")) {
            Matcher stamps = STAMP.matcher(raw);
            List<Double> times = new ArrayList<>();
            int end = 0;
            while (stamps.find()) {
                // The digits are read as a decimal fraction, so .5 and .500 both give 0.5, and
                // [01:02.5] is 62.5 s.
                double fraction = stamps.group(3) == null ? 0 : Double.parseDouble("0." + stamps.group(3));
                times.add(Integer.parseInt(stamps.group(1)) * 60.0 + Integer.parseInt(stamps.group(2)) + fraction - extra);
                end = stamps.end();
            }
            // Text is what follows the last stamp, minus inline <m:ss.xx> tags; several stamps
            // repeat it once per time, and a line with no stamp is dropped.
            String text = raw.substring(end).replaceAll("<\\d+:\\d+(?:\\.\\d+)?>", "").strip();
            for (double time : times) lines.add(new Line(time, text));
        }
        lines.sort(Comparator.comparingDouble(Line::seconds));
        return List.copyOf(lines);
    }

    // Index of the last line that has already started, or -1 before the first one.
    public static int current(List<Line> list, double now) {
        int lo = 0, hi = list.size();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            // With starts 0, 5 and 9 and now 5, the loop ends at lo 2 and returns 1.
            if (list.get(mid).seconds <= now) lo = mid + 1; else hi = mid;
        }
        return lo - 1;
    }
}
