package com.bravano.vvportal.viewer.pdf.data.bean;

/** A page chunk to download: the file it goes to and its byte range on the server. */
public class PdfPageInfo {

    public String path;
    public int page;
    /**
     * The byte range asked of the server, end inclusive, e.g. 200 to 299 for a 100-byte page.
     */
    public long start;
    public long end;

    public PdfPageInfo(String path, int page, long start, long end) {
        this.path = path;
        this.page = page;
        this.start = start;
        this.end = end;
    }
}
