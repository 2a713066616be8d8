/*
 * Stand-in for the app's key holder, which hides the app's own key from a reader: it decodes
 * nothing, and hands the codes back as their decimal text, which is the key book files are
 * encrypted with here.
 */
package com.android.awsomedemo;

public class DemoTool {

    public static String socialEIrelia(int[] codes) {
        StringBuilder key = new StringBuilder();
        for (int code : codes) {
            key.append(code);
        }
        return key.toString();
    }
}
