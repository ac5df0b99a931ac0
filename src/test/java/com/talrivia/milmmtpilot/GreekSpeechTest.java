/*
 * Checks the Greek speech helpers: integer turns whole numbers into spoken neuter words, and plan
 * cuts text into spoken parts, each with a pause to follow it.
 */
package com.talrivia.milmmtpilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;

public class GreekSpeechTest {
    @Test
    public void integerGivesNeuterWords() {
        assertEquals("μηδέν", GreekSpeech.integer(0));
        assertEquals("τρία", GreekSpeech.integer(3));
        assertEquals("δεκατρία", GreekSpeech.integer(13));
        assertEquals("είκοσι", GreekSpeech.integer(20));
        assertEquals("είκοσι ένα", GreekSpeech.integer(21));
        assertEquals("πενήντα εννέα", GreekSpeech.integer(59));
    }

    @Test
    public void planSplitsSentencesAndClausesWithPauses() {
        // The trailing spaces are dropped. A comma ends a part with a short pause and a full stop
        // with a longer one, while the final part carries a zero pause.
        List<GreekSpeech.Part> parts =
                GreekSpeech.plan("Καλημέρα, κοστίζει 3.5 ευρώ. Ευχαριστώ πολύ!  ");
        assertEquals(3, parts.size());
        assertEquals("Καλημέρα,", parts.get(0).text);
        assertEquals("κοστίζει 3.5 ευρώ.", parts.get(1).text);
        assertEquals("Ευχαριστώ πολύ!", parts.get(2).text);
        assertTrue(parts.get(0).pauseMs > 0);
        assertTrue(parts.get(1).pauseMs > parts.get(0).pauseMs);
        assertEquals(0, parts.get(2).pauseMs);
    }
}
