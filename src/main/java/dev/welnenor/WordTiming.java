/*
 * Splits a timed lyric line's duration among its words. The duration runs from the line's start to
 * the next later-starting line, or four seconds if there is none. On the last line it runs to
 * songEnd if that is later, and it is never more than twelve seconds. Each word gets a share
 * proportional to its count of letters and digits, with a minimum of two. at returns the word sung
 * at a given time, and visibleCount returns how many words are revealed.
 */
package dev.welnenor;

import java.util.List;

public final class WordTiming {
    public record Word(String text, double start, double end, int index, int count) {
        public float progress(double time) {
            // Fraction of the word already sung, from 0 to 1; the 0.01 floor keeps a zero-length
            // word from dividing by zero.
            return (float) Math.clamp((time - start) / Math.max(0.01, end - start), 0, 1);
        }
    }

    public static Word at(List<Lrc.Line> lines, int index, double time, double songEnd) {
        Lrc.Line line = lines.get(index);
        String[] words = line.text().strip().split("\\s+");
        double end = lines.subList(index + 1, lines.size()).stream()
                .filter(next -> next.seconds() > line.seconds())
                .mapToDouble(Lrc.Line::seconds)
                .findFirst()
                .orElse(line.seconds() + 4);
        if (index == lines.size() - 1 && songEnd > line.seconds()) {
            end = songEnd;
        }
        end = Math.min(end, line.seconds() + 12);
        double totalWeight = 0;
        for (String word : words) {
            totalWeight += weight(word);
        }
        double start = line.seconds();
        for (int i = 0; i < words.length; i++) {
            // Example: a line at 10 s ending at 14 s with "la" (weight 2) and "hello" (weight 5)
            // has a total of 7, so "la" ends at 10 + 4·2/7 ≈ 11.14 and "hello" ends at 14.
            double wordEnd = start + (end - line.seconds()) * weight(words[i]) / totalWeight;
            if (time < wordEnd || i == words.length - 1) {
                return new Word(words[i], start, wordEnd, i, words.length);
            }
            start = wordEnd;
        }
        throw new IllegalStateException("Missing word");
    }

    /** Returns how many words of the line are shown at this time, at least one for non-blank text. */
    public static int visibleCount(List<Lrc.Line> lines, int index, double time, double songEnd) {
        Lrc.Line line = lines.get(index);
        if (line.text().isBlank()) {
            return 0;
        }
        double end = lines.subList(index + 1, lines.size()).stream()
                .filter(next -> next.seconds() > line.seconds())
                .mapToDouble(Lrc.Line::seconds)
                .findFirst()
                .orElse(line.seconds() + 4);
        if (index == lines.size() - 1 && songEnd > line.seconds()) {
            end = songEnd;
        }
        end = Math.min(end, line.seconds() + 12);
        double duration = Math.max(0.01, end - line.seconds());
        // Reserves up to 0.35 s, or a quarter of very short lines, so every word is shown before
        // the line ends; for a 4 s line, progress reaches 1 at 3.65 s.
        double cleanup = Math.min(0.35, duration * 0.25);
        double progress = Math.clamp((time - line.seconds()) / Math.max(0.01, duration - cleanup), 0, 1);
        String[] words = line.text().strip().split("\\s+");
        double total = 0;
        for (String word : words) {
            total += weight(word);
        }
        double revealed = 0;
        for (int i = 0; i < words.length; i++) {
            // Word i appears once progress reaches the cumulative weight of the words before it;
            // the first word counts as visible from the start.
            if (progress < revealed / total) {
                return Math.max(1, i);
            }
            revealed += weight(words[i]);
        }
        return words.length;
    }

    private static int weight(String word) {
        return Math.max(2, (int) word.codePoints().filter(Character::isLetterOrDigit).count());
    }
}
