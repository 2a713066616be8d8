/*
 * Checks that EpubSettings reports fixed defaults (brightness 68, font size 24, page colour
 * #f6f5f1, night mode off) until its setters run, and afterwards returns the written values.
 */
package com.bravano.vvportal.ui.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EpubSettingsTest {

    @Test
    public void defaultsUntilWrittenThenStoredValues() {
        assertEquals(68, EpubSettings.getBrightness());
        assertEquals(24, EpubSettings.getFontSize());
        assertEquals("#f6f5f1", EpubSettings.getPageColor());
        assertFalse(EpubSettings.isNightMode());

        // Defaults must be asserted before this point, because after any setter runs the getters
        // return stored values.
        EpubSettings.setBrightness(40);
        EpubSettings.setFontSize(30);
        EpubSettings.setPageColor("#000000");
        EpubSettings.setNightMode(true);

        assertEquals(40, EpubSettings.getBrightness());
        assertEquals(30, EpubSettings.getFontSize());
        assertEquals("#000000", EpubSettings.getPageColor());
        assertTrue(EpubSettings.isNightMode());
    }
}
