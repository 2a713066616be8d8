package com.bravano.vvportal.viewer.pdf.data.bean;

/** Where a PDF or picture book's parts live in its folder, and its download modes (page counts). */
public class PdfBookInfo {

    public int bookId;
    public String zipDir;
    public String mapDir;
    public String contentDir;
    public String renderDir;
    /**
     * The name of the book's key file; renderPage refuses every page while it is absent.
     */
    public String authFileName;
    public String mainMapName;
    public String pageMapName;
    public String catalogName;
    public int oldDownloadMode;
    public int newDownloadMode;
    public int pageCount;
}
