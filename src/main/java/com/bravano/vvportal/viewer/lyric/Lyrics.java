package com.bravano.vvportal.viewer.lyric;

import java.util.ArrayList;

/** The lyrics read from an LRC file: its tags and lines; untimed until a time tag is seen. */
public class Lyrics {

    public String source;
    public String title;
    public String artist;
    public String album;
    /**
     * Starts true; reading a time tag is what sets it false.
     */
    public boolean untimed = true;
    /**
     * Never null, so readers can loop over it without a check.
     */
    public ArrayList<LyricLine> lines = new ArrayList<>();
}
