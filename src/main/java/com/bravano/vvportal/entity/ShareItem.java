package com.bravano.vvportal.entity;

import java.io.Serializable;

/** Something the pay dialog can share: its name and link. */
public class ShareItem implements Serializable {

    /**
     * Serializable because PayDialogFragment stores ShareItem values in its arguments Bundle.
     */
    public String name;
    public String url;

    public ShareItem(String name, String url) {
        this.name = name;
        this.url = url;
    }
}
