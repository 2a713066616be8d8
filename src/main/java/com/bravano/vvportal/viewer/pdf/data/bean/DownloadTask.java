package com.bravano.vvportal.viewer.pdf.data.bean;

/** A book's download: its status (DownloadManager.STATUS_*) and progress in percent. */
public class DownloadTask {

    public int bookId;
    public int bookType;
    public int appType;
    public int category;
    /**
     * Holds one of DownloadManager's STATUS_* codes. progress runs from 0 to 100.
     */
    public int status;
    public int progress;
    public boolean forceDownload;
    public String identifier;
    public String companyIdentifier;
    public int ownerId;
}
