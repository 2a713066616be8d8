package com.bravano.vvportal.common;

/** Book app types: 0 PDF, 1 picture book, 2 audio, 3 video. */
public class BookTypeUtil {

    /** Audio and video books download their lessons' media. */
    public static boolean isMediaApp(int appType) {
        // PDF (0), picture books (1) and any other type give false.
        return appType == 2 || appType == 3;
    }
}
