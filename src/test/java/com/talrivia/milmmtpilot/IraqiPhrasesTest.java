package com.talrivia.milmmtpilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IraqiPhrasesTest {
    @Test
    public void keyFoldsLetterFormsMarksAndEndPunctuation() {
        // Arabic kaf and yeh, tanween, tatweel, a direction mark, extra spaces and "؟!".
        assertEquals("شکرا هوایة",
                IraqiPhrases.key("\u200fشكراً  هوـاية؟!"));
        assertEquals(IraqiPhrases.key("أني أحچي فارسي."), IraqiPhrases.key("أني أحچی فارسی"));
    }

    @Test
    public void knownDialectFindsIraqiWordsOnly() {
        assertTrue(IraqiPhrases.knownDialect("شلونك؟"));
        assertTrue(IraqiPhrases.knownDialect("هذا مو زين"));
        assertFalse(IraqiPhrases.knownDialect("مرحباً، كيف حالك؟"));
        // "مو" inside "موز" is not the dialect word.
        assertFalse(IraqiPhrases.knownDialect("أريد موز"));
    }
}
