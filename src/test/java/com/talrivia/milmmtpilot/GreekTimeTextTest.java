/*
 * Checks that GreekTimeText.format turns a spoken Greek time after "στις" into HH:MM digits and
 * keeps the punctuation around it.
 */
package com.talrivia.milmmtpilot;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GreekTimeTextTest {
    @Test
    public void rewritesClockTimes() {
        assertEquals("Έλα στις 03:05.", GreekTimeText.format("Έλα στις τρεις και πέντε."));
        assertEquals("στις 21:48", GreekTimeText.format("στις είκοσι μία και σαράντα οκτώ"));
        assertEquals("Στις 08:13, ναι", GreekTimeText.format("Στις οχτώ και δεκατρία, ναι"));
    }

    @Test
    public void leavesOtherTextAlone() {
        // Each text breaks one condition: a word right after the minutes, an hour of sixty, a
        // comma inside the time, or no leading στις.
        String[] texts = {"στις τρεις και πέντε φίλοι", "στις εξήντα και πέντε.",
                "στις τρεις, και πέντε.", "τρεις και πέντε."};
        for (String text : texts) assertEquals(text, GreekTimeText.format(text));
    }
}
