package com.bravano.vvportal.viewer.course;

import java.io.Serializable;
import java.util.ArrayList;

/** A course: its id is the book's id. */
public class Course implements Serializable {

    public int id;
    public String title;
    /**
     * This is Serializable so a Course can travel in a Bundle, which means Lesson has to stay
     * Serializable too.
     */
    public ArrayList<Lesson> lessons;

    public Course(int id, String title, ArrayList<Lesson> lessons) {
        this.id = id;
        this.title = title;
        this.lessons = lessons;
    }
}
