package com.bravano.vvportal.viewer.pdf.util;

import java.io.File;

public class DecodeFileUtil {

    /** The extract folder's path ending in a separator, for file names to be appended to. */
    public static String getFileHash(File folder) {
        return folder.getAbsolutePath() + File.separator;
    }
}
