package com.bravano.vvportal.viewer.video;

/** A subtitle cue: its index, start and end in milliseconds, and its text. */
public class SubtitleCue {

    public int index;
    /**
     * Times are int milliseconds, which covers about 24 days of media.
     */
    public int startTime;
    public int endTime;
    public String text;

    public SubtitleCue(int index, int startTime, int endTime, String text) {
        this.index = index;
        this.startTime = startTime;
        this.endTime = endTime;
        this.text = text;
    }
}
