package com.bravano.vvportal.viewer.pdf.util;

public class PdfVerifier {

    /** Books from data version 2 on keep their catalog in the zip folder (the new path). */
    public static boolean isNewPath(int version, int type) {
        // The type argument does not change the result; version 0 or 1 means the old path.
        return version >= 2;
    }
}
