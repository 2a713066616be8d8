package com.bravano.vvportal.bean;

import java.io.Serializable;

/** A book as the server lists it and the book table keeps it. */
public class Book implements Serializable {

    /**
     * id is the book table's key, so saving a book with the same id replaces its row.
     */
    public int id;
    public String name;
    public String author;
    public String cover;
    public int type;
    public int version;

    public Book(int id, String name, String author, String cover, int type, int version) {
        this.id = id;
        this.name = name;
        this.author = author;
        this.cover = cover;
        this.type = type;
        this.version = version;
    }
}
