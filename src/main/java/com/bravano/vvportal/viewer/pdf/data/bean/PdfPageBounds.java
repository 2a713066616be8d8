package com.bravano.vvportal.viewer.pdf.data.bean;

/** One page's byte range in the whole PDF file, with the page's MD5. */
public class PdfPageBounds {

    public int page;
    /**
     * start and end are both inclusive: page 2 of a 300-byte file spans 100 to 199.
     */
    public long start;
    public long end;
    public String md5;

    public PdfPageBounds(int page, long start, long end, String md5) {
        this.page = page;
        this.start = start;
        this.end = end;
        this.md5 = md5;
    }
}
