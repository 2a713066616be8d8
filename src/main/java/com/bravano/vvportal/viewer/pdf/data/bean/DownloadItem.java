package com.bravano.vvportal.viewer.pdf.data.bean;

/** One file of a book's download: its type decides how it is fetched and installed. */
public class DownloadItem {

    public int id;
    public int bookId;
    /**
     * The page the file belongs to; a media book uses one page per lesson.
     */
    public int page;
    public int type;
    public String fileName;
    public long size;
    public int parentId;
    public int parentType;
}
