package com.bravano.vvportal.viewer.course;

import java.io.Serializable;

/** A lesson of a course; its number is the book page its media belongs to. */
public class Lesson implements Serializable {

    /**
     * Playlist rows are found by this number; when two lessons share one, only the first is found.
     */
    public int number;
    public String title;
    /** The download state: 0 none, 1 downloading, 2 stopped, 3 done, 4 waiting, 5 error. */
    public int status;
    /**
     * Set by PlaylistHelper, which then redraws the lesson's row.
     */
    public int progress;

    public Lesson(int number, String title) {
        this.number = number;
        this.title = title;
    }
}
