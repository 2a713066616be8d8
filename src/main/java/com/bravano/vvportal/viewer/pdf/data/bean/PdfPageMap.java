package com.bravano.vvportal.viewer.pdf.data.bean;

import android.util.SparseArray;

/** A book's page map: each page's bounds by page number, the page count, file size and MD5. */
public class PdfPageMap {

    public SparseArray<PdfPageBounds> pageBounds;
    /**
     * The page count after capping: a three-page map read with a limit of 2 gives 2, and page 3
     * then has no bounds.
     */
    public int pageNum;
    public long filesize;
    public String md5;

    public PdfPageMap(SparseArray<PdfPageBounds> pageBounds, int pageNum, long filesize, String md5) {
        this.pageBounds = pageBounds;
        this.pageNum = pageNum;
        this.filesize = filesize;
        this.md5 = md5;
    }
}
