/*
 * Carries one message's id, title, text, time and read flag; MessageDao stores read as 1 or 0, and
 * being Serializable it can travel in an Intent or Bundle.
 */
package com.bravano.vvportal.bean;

import java.io.Serializable;

/** A personal or group message sent to a user. */
public class Message implements Serializable {

    public int id;
    public String title;
    public String content;
    public long time;
    public boolean read;

    public Message(int id, String title, String content, long time, boolean read) {
        this.id = id;
        this.title = title;
        this.content = content;
        this.time = time;
        this.read = read;
    }
}
