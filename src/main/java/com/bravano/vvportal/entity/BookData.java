package com.bravano.vvportal.entity;

import java.io.Serializable;

/** A book's data version and type. */
public class BookData implements Serializable {

    /**
     * Plain holder; both fields are public and can change after construction.
     */
    public int version;
    public int type;

    public BookData(int version, int type) {
        this.version = version;
        this.type = type;
    }
}
