/*
 * Checks LyricsParser against files that BookFiles.put writes encrypted for book 4. It covers LRC
 * lyrics with tags and time stamps, untimed lyrics, missing or undecryptable files, lookup of the
 * line for a time, and SRT subtitle parsing with cue lookup.
 */
package com.bravano.vvportal.multimedia.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravano.vvportal.BookFiles;
import com.bravano.vvportal.viewer.lyric.LyricLine;
import com.bravano.vvportal.viewer.lyric.Lyrics;
import com.bravano.vvportal.viewer.video.SubtitleCue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LyricsParserTest {

    /**
     * Flattens the lines to "time text;" so a whole result compares as one string.
     */
    private static String lines(Lyrics lyrics) {
        StringBuilder text = new StringBuilder();
        for (LyricLine line : lyrics.lines) {
            text.append(line.time).append(' ').append(line.text).append(';');
        }
        return text.toString();
    }

    @Test
    public void lyricsAreReadWithTagsAndSortedLines() throws Exception {
        // A line with two stamps yields two entries: 00:01.5 becomes 1500 ms and 01:09.500 becomes
        // 69500 ms. All entries come back sorted by time.
        BookFiles.put(4, "audio/song.lrc", "[ti:Song]\n[ar:Singer]\n[al:Album]\n[by:Maker]\n"
                + "[00:05.00]second\n[00:01.5][01:09.500]first and last\n", "0");

        Lyrics lyrics = LyricsParser.loadLyrics(4, "audio/song.lrc");

        assertEquals("Song Singer Album", lyrics.title + " " + lyrics.artist + " " + lyrics.album);
        assertEquals("audio/song.lrc", lyrics.source);
        assertEquals("1500 first and last;5000 second;69500 first and last;", lines(lyrics));
    }

    @Test
    public void untimedLyricsKeepTheirOrder() throws Exception {
        // Lines without stamps get time -1, set the untimed flag and keep their file order.
        BookFiles.put(4, "b.lrc", "zeta\nalpha\n", "0");
        Lyrics lyrics = LyricsParser.loadLyrics(4, "b.lrc");
        assertTrue(lyrics.untimed);
        assertEquals("-1 zeta;-1 alpha;", lines(lyrics));
    }

    @Test
    public void missingOrUnreadableFileGivesNull() throws Exception {
        assertNull(LyricsParser.loadLyrics(4, "none.lrc"));
        // Written with a key other than "0", so reading it back gives null, the same as a missing
        // file.
        BookFiles.put(4, "other.lrc", "[00:01]x\n", "another key");
        assertNull(LyricsParser.loadLyrics(4, "other.lrc"));
    }

    @Test
    public void lineIndexHoldsTheTime() {
        List<LyricLine> lines = Arrays.asList(new LyricLine("a", 1000), new LyricLine("b", 2000), new LyricLine("c", 3000));
        // The expected index is the last line starting at or before the time, or 0 before the
        // first line. For example, 2999 maps to 1 and 3000 to 2; an empty list gives 0.
        int[] times = {500, 1500, 2000, 2999, 3000, 9000};
        int[] expected = {0, 0, 1, 1, 2, 2};
        for (int i = 0; i < times.length; i++) {
            assertEquals("time " + times[i], expected[i], LyricsParser.findLineIndex(times[i], lines));
        }
        assertEquals(0, LyricsParser.findLineIndex(5, new ArrayList<>()));
    }

    @Test
    public void subtitlesAreReadUpToTheLastBlock() throws Exception {
        // The last block has no blank line after it, yet it is still parsed. 01:02:03,004 is
        // 3723004 ms.
        BookFiles.put(4, "video/a.srt", "1\n00:00:01,000 --> 00:00:02,500\nHello\nworld\n\n2\n01:02:03,004 --> 01:02:04,000\nBye", "0");

        ArrayList<SubtitleCue> cues = LyricsParser.loadSubtitles(4, "video/a.srt");

        assertEquals(2, cues.size());
        assertEquals("Hello\nworld", cues.get(0).text);
        assertEquals(2500, cues.get(0).endTime);
        assertEquals(1, cues.get(1).index);
        assertEquals(3723004, cues.get(1).startTime);
        assertEquals("Bye", cues.get(1).text);
        // Cue ends are inclusive: 2500 still finds the first cue. 3000 falls in the gap and finds
        // none, and a null list also gives null.
        assertEquals(cues.get(0), LyricsParser.findCue(cues, 2500));
        assertEquals(cues.get(1), LyricsParser.findCue(cues, 3723004));
        assertNull(LyricsParser.findCue(cues, 3000));
        assertNull(LyricsParser.findCue(null, 1000));
        assertNull(LyricsParser.loadSubtitles(4, "video/none.srt"));
    }
}
