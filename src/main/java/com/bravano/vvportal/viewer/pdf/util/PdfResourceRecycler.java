/*
 * Empties a list in place, and does nothing when it is null.
 */
package com.bravano.vvportal.viewer.pdf.util;

import java.util.List;

public class PdfResourceRecycler {

    public static void clear(List<?> list) {
        if (list != null) {
            list.clear();
        }
    }
}
