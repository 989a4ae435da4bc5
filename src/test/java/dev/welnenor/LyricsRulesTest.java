/*
 * Checks the static timing and layout helpers on fixed inputs: LRC parsing, the current line,
 * phrase splits, each word's share of its line, word reveal counts and the glow kernel's taps.
 */
package dev.welnenor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The timing and layout rules the HUD rests on. */
class LyricsRulesTest {
    @Test
    void lrcParsesStampsOffsetAndInlineTimingsInTimeOrder() {
        // 00:01.5 and 00:05.00 less the 0.5 s offset give 1.0 and 4.5, and 01:02.05 gives 61.55;
        // the ti tag gives no line and the inline stamp leaves the text.
        List<Lrc.Line> lines = Lrc.parse("""
                [ti:Song]
                [offset:+500]
                [00:05.00][00:01.5]Twice <00:01.80>said
                [01:02.05]Later""");
        // A positive offset shows the lyrics earlier.
        assertEquals(List.of(new Lrc.Line(1.0, "Twice said"), new Lrc.Line(4.5, "Twice said"),
                new Lrc.Line(61.55, "Later")), lines);
    }

    @Test
    void lrcCurrentIsTheLastStartedLine() {
        List<Lrc.Line> lines = List.of(new Lrc.Line(0, "a"), new Lrc.Line(5, "b"), new Lrc.Line(10, "c"));
        // A start equal to the time counts as started, as 5 shows; before the first start, or with
        // no lines, the result is -1.
        assertEquals(-1, Lrc.current(lines, -0.1));
        assertEquals(1, Lrc.current(lines, 5));
        assertEquals(2, Lrc.current(lines, 99));
        assertEquals(-1, Lrc.current(List.of(), 3));
    }

    @Test
    void phraseSplitPrefersPunctuationThenEvenHalves() {
        assertEquals(List.of(), PhraseSplit.split("  "));
        assertEquals(List.of("Один"), PhraseSplit.split(" Один "));
        assertEquals(List.of("aa bb", "cc dd"), PhraseSplit.split("aa  bb cc dd"));
        assertEquals(List.of("aaa,", "bb cc dd"), PhraseSplit.split("aaa, bb cc dd"));
    }

    @Test
    void wordTimingSharesTheLineByWordWeight() {
        List<Lrc.Line> lines = List.of(new Lrc.Line(0, "ab, abcdefghi"), new Lrc.Line(5.5, "next"));
        // The weights here are 2 and 9, the letter counts, so the 5.5 s line gives ab, 1 s and the
        // rest 4.5 s; at 3.25 s the second word is (3.25 - 1) / 4.5 = 0.5 done.
        assertEquals(new WordTiming.Word("ab,", 0, 1, 0, 2), WordTiming.at(lines, 0, 0.5, 0));
        assertEquals(new WordTiming.Word("abcdefghi", 1, 5.5, 1, 2), WordTiming.at(lines, 0, 3, 0));
        assertEquals(0.5f, WordTiming.at(lines, 0, 3.25, 0).progress(3.25));
        // The last line runs to the song's end, at most 12 s.
        assertEquals(new WordTiming.Word("next", 5.5, 17.5, 0, 1), WordTiming.at(lines, 1, 6, 60));
    }

    @Test
    void visibleCountRevealsWordsAheadOfTheLineEnd() {
        List<Lrc.Line> lines = List.of(new Lrc.Line(0, "one two three four"), new Lrc.Line(2, " "));
        // Weights 3, 3, 5 and 4 over the 2 s line put word starts at 0, 0.4, 0.8 and about 1.47 s;
        // the blank line has no words.
        assertEquals(1, WordTiming.visibleCount(lines, 0, 0, 0));
        assertEquals(2, WordTiming.visibleCount(lines, 0, 0.5, 0));
        assertEquals(4, WordTiming.visibleCount(lines, 0, 1.65, 0));
        assertEquals(0, WordTiming.visibleCount(lines, 1, 3, 0));
    }

    @Test
    void glowKernelHasFourFadingRingsOfTwelve() {
        // Taps run ring by ring, twelve to a ring, so index 36 opens the fourth ring at radius 6.5
        // on the x axis and index 15 lies on the second, at radius 2.5.
        assertEquals(48, GlowKernel.TAPS.size());
        assertEquals(new GlowKernel.Tap(1, 0, 0.12f), GlowKernel.TAPS.getFirst());
        assertEquals(new GlowKernel.Tap(6.5f, 0, 0.016f), GlowKernel.TAPS.get(36));
        assertEquals(2.5, Math.hypot(GlowKernel.TAPS.get(15).x(), GlowKernel.TAPS.get(15).y()), 1e-5);
    }
}
