/*
 * Returns an empty list for blank text, the whole text for a single word, and otherwise two halves
 * split at the word boundary with the lowest score. The score is the code-point length difference
 * between the halves, minus three when the left half ends in , ; : ! ? or an em dash.
 */
package dev.welnenor;

import java.util.Arrays;
import java.util.List;

/** Splits lyric text into two parts of similar length, preferring a break after punctuation. */
public final class PhraseSplit {
    public static List<String> split(String text) {
        String normalized = text.strip().replaceAll("\\s+", " ");
        if (normalized.isEmpty()) {
            return List.of();
        }
        String[] words = normalized.split(" ");
        if (words.length == 1) {
            return List.of(normalized);
        }

        int bestIndex = 1;
        double bestScore = Double.POSITIVE_INFINITY;
        for (int index = 1; index < words.length; index++) {
            String left = String.join(" ", Arrays.copyOfRange(words, 0, index));
            String right = String.join(" ", Arrays.copyOfRange(words, index, words.length));
            double score = Math.abs(left.codePointCount(0, left.length()) - right.codePointCount(0, right.length()));
            if (words[index - 1].matches(".*[,;:!?—]$")) {
                score -= 3;
            }
            // Strict less-than keeps the earliest boundary on ties: for "ab cd ef" both boundaries
            // score 3, so "ab" | "cd ef" wins.
            if (score < bestScore) {
                bestScore = score;
                bestIndex = index;
            }
        }
        return List.of(
                String.join(" ", Arrays.copyOfRange(words, 0, bestIndex)),
                String.join(" ", Arrays.copyOfRange(words, bestIndex, words.length))
        );
    }
}
