/*
 * Parses LRC lyrics and SRT subtitles from book files and answers time lookups on the results.
 * loadLyrics and loadSubtitles each resolve the book file and pass it through
 * DecodeFileUtil.decodeFile with a key from DemoTool. They then read the decoded copy line by
 * line: LRC rows go through parseLine and parseTimestamp into a Lyrics object, and SRT blocks go
 * through parseSrt into a SubtitleCue list. Both loaders return null when the file is absent, when
 * decoding yields no path, or when anything throws. findLineIndex and findCue then map a playback
 * position in milliseconds to a lyric line or a cue.
 */
package com.bravano.vvportal.multimedia.parser;

import android.text.TextUtils;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.util.BookFileUtil;
import com.bravano.vvportal.viewer.lyric.LyricLine;
import com.bravano.vvportal.viewer.lyric.Lyrics;
import com.bravano.vvportal.viewer.pdf.util.DecodeFileUtil;
import com.bravano.vvportal.viewer.video.SubtitleCue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LyricsParser {

    /**
     * Returns the index of the line whose time range holds timeMs, with the list assumed sorted
     * ascending by time. Before the first line gives 0, after the last gives the last index, a
     * time exactly equal to a line's time gives that line, and an empty list falls through to 0.
     */
    public static int findLineIndex(int timeMs, final List<LyricLine> lyricLines) {
        final int length = lyricLines.size();
        // With line times 1000, 5000 and 9000 and a timeMs of 6000, index 0 fails both checks and
        // index 1 passes 5000 <= 6000 < 9000, so the result is 1. A timeMs of 9500 reaches the
        // last index and gives 2.
        for (int i = 0; i < length; i++) {
            final LyricLine item = lyricLines.get(i);
            if (timeMs >= item.time && i == length - 1) {
                return i;
            }

            if (i < length - 1) {
                if (timeMs < item.time && i == 0) {
                    return i;
                }
                if (timeMs >= item.time && timeMs < lyricLines.get(i + 1).time) {
                    return i;
                }

            }
        }
        return 0;
    }

    /**
     * Converts "mm:ss" or "mm:ss.x", ".xx" or ".xxx" into milliseconds. The fraction is read by its
     * digits, so "01:02.50" and "01:02.500" both give 62000 + 500 = 62500.
     */
    private static int parseTimestamp(String timestamp) {
        int time = 0;
        String[] mmssxx = timestamp.split(":");
        // Text without a ':' leaves mmssxx with one element, so reading mmssxx[1] throws;
        // parseLine only passes text its regex matched, which always contains a colon.
        int minute = Integer.parseInt(mmssxx[0]);
        int sec = 0;
        if (mmssxx[1].contains(".")) {
            String[] ssxx = mmssxx[1].split("\\.");
            sec = Integer.parseInt(ssxx[0]);
            // Padding with "00" and keeping three digits scales the fraction to milliseconds:
            // "00:07.05" becomes "0500", cut to "050", so 50 + 7000 gives 7050, and ".5" becomes
            // 500.
            time += Integer.parseInt((ssxx[1] + "00").substring(0, 3));
        } else {
            sec = Integer.parseInt(mmssxx[1]);
        }
        time += (minute * 60 + sec) * 1000;
        return time;
    }

    public static Lyrics loadLyrics(int bookId, String filePath) {
        BufferedReader reader = null;
        Lyrics lyrics = null;
        try {
            File file = BookFileUtil.getBookFile(bookId, filePath);
            if (file != null && file.exists()) {
                // decryption key codes (placeholder)
                String key = DemoTool.socialEIrelia(new int[]{0});
                // The reader opens the decoded copy at decodedPath, not the original file; a null
                // path skips reading and the method returns null.
                String decodedPath = DecodeFileUtil.decodeFile(bookId, file.getAbsolutePath(), key);
                if (decodedPath != null) {
                    reader = new BufferedReader(new FileReader(decodedPath));
                    lyrics = readLrc(reader, filePath);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    // Closing in finally releases the decoded file's reader even when parsing
                    // throws.
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (lyrics != null) {
            // A row with several timestamps adds all its lines at once, so the list is out of
            // order until this sort by LyricLine's natural ordering; findLineIndex relies on the
            // sorted list.
            Collections.sort(lyrics.lines);
        }
        return lyrics;
    }

    private static Lyrics readLrc(BufferedReader reader, String source) throws IOException {

        Lyrics lyrics = new Lyrics();
        lyrics.source = source;

        String line = null;
        // Every row goes through parseLine, which either fills a metadata field or appends one
        // LyricLine per timestamp.
        while ((line = reader.readLine()) != null) {
            parseLine(lyrics, line);
        }

        // Rows with no timestamp are added at time -1 only while untimed is still true, and once
        // any row carries a timestamp untimed is false, so those -1 lines are removed here; if
        // untimed stays true through the last row, they are kept.
        if (!lyrics.untimed) {
            ListIterator<LyricLine> it = lyrics.lines.listIterator();
            while (it.hasNext()) {
                // ListIterator.remove allows removing during the walk without a
                // ConcurrentModificationException.
                if (it.next().time < 0) {
                    it.remove();
                }
            }
        }

        return lyrics;
    }

    public static SubtitleCue findCue(List<SubtitleCue> cues, int position) {
        SubtitleCue target = null;
        if (cues != null)
            for (SubtitleCue cue : cues) {
                // Both ends are inclusive and the scan stops at the first hit, so when cues
                // overlap or share a boundary the earlier cue in list order wins; a null list or
                // no match gives null.
                if (position >= cue.startTime && position <= cue.endTime) {
                    target = cue;
                    break;
                }
            }
        return target;
    }


    /**
     * Builds cues from SRT blocks. A blank line, or the end of the file, ends a block and emits a
     * cue only if a time line and some text were seen. Index-only lines are skipped.
     */
    private static ArrayList<SubtitleCue> parseSrt(final BufferedReader reader) throws IOException {

        ArrayList<SubtitleCue> subtitles = new ArrayList<>();

        int startHour, startMinute, startSecond, startMillisecond, endHour, endMinute, endSecond, endMillisecond, startTime, endTime;
        // -1 means no time line has been seen in the current block; the blank-line check and the
        // end-of-file check both test startTime and endTime against it.
        startHour = startMinute = startSecond = startMillisecond = endHour = endMinute = endSecond = endMillisecond = startTime = endTime = -1;

        String line;
        // Milliseconds are read as written, not scaled: "00:01:02,500 --> 00:01:04,5" gives a
        // startTime of 60000 + 2000 + 500 = 62500 and an endTime of 60000 + 4000 + 5 = 64005.
        Pattern timePattern = Pattern.compile("^(\\d{1,3}):(\\d{1,2}):(\\d{1,2}),(\\d{1,3}) --> (\\d{1,3}):(\\d{1,2}):(\\d{1,2}),(\\d{1,3})$");
        StringBuilder textBuilder = new StringBuilder();

        // Get next line
        while ((line = reader.readLine()) != null) {
            // Match the time line
            Matcher timeMatcher = timePattern.matcher(line);
            // If is start time and end time line
            if (timeMatcher.find()) {
                // If found
                if (timeMatcher.groupCount() == 8) {
                    startHour = Integer.parseInt(timeMatcher.group(1));
                    startMinute = Integer.parseInt(timeMatcher.group(2));
                    startSecond = Integer.parseInt(timeMatcher.group(3));
                    startMillisecond = Integer.parseInt(timeMatcher.group(4));
                    startTime = 0;
                    startTime += startHour * 3600 * 1000;
                    startTime += startMinute * 60 * 1000;
                    startTime += startSecond * 1000;
                    startTime += startMillisecond;

                    endHour = Integer.parseInt(timeMatcher.group(5));
                    endMinute = Integer.parseInt(timeMatcher.group(6));
                    endSecond = Integer.parseInt(timeMatcher.group(7));
                    endMillisecond = Integer.parseInt(timeMatcher.group(8));
                    endTime = 0;
                    endTime += endHour * 3600 * 1000;
                    endTime += endMinute * 60 * 1000;
                    endTime += endSecond * 1000;
                    endTime += endMillisecond;
                }
            }
            // If is a index line
            else if (Pattern.matches("^\\d+$", line)) {

            } else {
                // If empty line
                if (TextUtils.isEmpty(line)) {
                    // A block that reaches a blank line without a time line, or with a time but no
                    // text, is discarded; text gathered before any time line is cleared below as
                    // well.
                    if (startTime != -1 && endTime != -1) {
                        if (textBuilder.length() > 0) {
                            // Delete last \n
                            textBuilder.deleteCharAt(textBuilder.length() - 1);
                            int len = subtitles.size();
                            // The cue id is the count of cues emitted so far, so ids run 0, 1, 2
                            // in output order whatever index numbers the file carries.
                            SubtitleCue subtitle = new SubtitleCue(len, startTime, endTime, textBuilder.toString());
                            subtitles.add(subtitle);
                        }
                    }
                    // Clear
                    if (textBuilder.length() > 0) {
                        textBuilder.delete(0, textBuilder.length());
                    }
                    // Resetting to -1 makes the next block need its own time line before it can
                    // emit a cue.
                    startHour = startMinute = startSecond = startMillisecond = endHour = endMinute = endSecond = endMillisecond = startTime = endTime = -1;
                } else {
                    // Lines of one block are joined by "\n"; only an empty string counts as blank,
                    // so a line of spaces is kept as text.
                    textBuilder.append(line).append("\n");
                }
            }
        }
        // Emits the last block when the file ends without a trailing blank line.
        if (startTime != -1 && endTime != -1 && textBuilder.length() > 0) {
            textBuilder.deleteCharAt(textBuilder.length() - 1);
            subtitles.add(new SubtitleCue(subtitles.size(), startTime, endTime, textBuilder.toString()));
        }

        return subtitles;
    }

    /**
     * Metadata tags take the text between the 4-character prefix and the last ']'. A line missing
     * ']' makes substring throw. The "[by:" tag names the file's author, which Lyrics doesn't keep.
     */
    private static void parseLine(Lyrics lyrics, String line) {
        if (line.startsWith("[ti:")) {
            lyrics.title = line.substring(4, line.lastIndexOf("]"));
        } else if (line.startsWith("[ar:")) {
            lyrics.artist = line.substring(4, line.lastIndexOf("]"));
        } else if (line.startsWith("[al:")) {
            lyrics.album = line.substring(4, line.lastIndexOf("]"));
        } else if (line.startsWith("[by:")) {
            // not kept
        } else {
            // The first alternative matches timestamps with a fraction such as [01:02.50], the
            // second matches plain [01:02]; m.group() returns the whole bracketed match, and its
            // brackets are stripped below.
            String regex = "\\[(\\d{1,3}:\\d{1,2}\\.\\d{1,3})\\]|\\[(\\d{1,3}:\\d{1,2})\\]";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(line);

            // Splitting on the timestamps leaves the text after the last one as the final element:
            // "[00:01.00][00:05.00]Hello" gives "", "", "Hello", so lines at 1000 and 5000 both
            // read Hello. For "[00:01]a[00:02]b" both lines read b. "[00:03]" alone splits into no
            // elements, because trailing empty strings are dropped, so the lyric is empty.
            String[] lyricString = p.split(line);
            if (lyricString.length >= 0) {
                String lyric;
                if (lyricString.length <= 0) {
                    lyric = "";
                } else {
                    lyric = lyricString[lyricString.length - 1].trim();
                }
                // Each timestamp on the row adds its own LyricLine, and all of them share the one
                // lyric.
                while (m.find()) {
                    lyrics.untimed = false;
                    String timestamp = m.group();
                    timestamp = timestamp.substring(1, timestamp.length() - 1);

                    int time = parseTimestamp(timestamp);
                    lyrics.lines.add(new LyricLine(lyric, time));
                }
                // A row with no timestamp, including an empty row, has the whole trimmed row as
                // its lyric and gets time -1; readLrc drops these lines later if any timestamp was
                // found.
                if (lyrics.untimed) {
                    lyrics.lines.add(new LyricLine(lyric, -1));
                }
            }
        }
    }

    public static ArrayList<SubtitleCue> loadSubtitles(int bookId, String filePath) {
        BufferedReader reader = null;
        ArrayList<SubtitleCue> subtitles = null;
        try {
            File file = BookFileUtil.getBookFile(bookId, filePath);
            if (file != null && file.exists()) {
                // decryption key codes (placeholder)
                String key = DemoTool.socialEIrelia(new int[]{0});
                String decodedPath = DecodeFileUtil.decodeFile(bookId, file.getAbsolutePath(), key);
                if (decodedPath != null) {
                    reader = new BufferedReader(new FileReader(decodedPath));
                    // Cues keep file order and are not sorted, so findCue reports the first
                    // matching cue in that order.
                    subtitles = parseSrt(reader);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return subtitles;
    }

}
