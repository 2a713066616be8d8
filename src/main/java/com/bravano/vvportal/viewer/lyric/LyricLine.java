package com.bravano.vvportal.viewer.lyric;

/** A line of lyrics and the time it starts at, in milliseconds (-1 for an untimed line). */
public class LyricLine implements Comparable<LyricLine> {

    public String text;
    public int time;

    public LyricLine(String text, int time) {
        this.text = text;
        this.time = time;
    }

    @Override
    public int compareTo(LyricLine other) {
        // Sorting puts untimed lines (-1) before every timed one; a stable sort keeps lines with
        // equal times in their order.
        return Integer.compare(time, other.time);
    }
}
