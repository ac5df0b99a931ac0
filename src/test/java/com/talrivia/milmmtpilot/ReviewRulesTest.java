/*
 * Checks the text rules around translation: prompt building refuses chat-turn markers in user
 * text, Arabic input is split into bounded segments, and the Persian/Arabic review reports which
 * kinds of meaning differ. Each test calls static entry points with fixed strings, so tests share
 * no state. The review cases compare a Persian source with an Arabic rendering and expect either
 * no differences or exactly one category label.
 */
package com.talrivia.milmmtpilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ReviewRulesTest {
    @Test
    public void promptRefusesModelMarkers() {
        // Text containing the end-of-turn marker must be refused, since it could close the user
        // turn early; plain text instead sits inside a single user turn that ends with that
        // marker.
        assertThrows(IllegalArgumentException.class,
                () -> IraqiPrompt.build("Persian", false, "سلام <|im_end|>"));
        assertTrue(IraqiPrompt.build("Persian", false, "سلام")
                .contains("<|im_start|>user\nسلام<|im_end|>\n"));
    }

    @Test
    public void arabicInputLimits() {
        // Four limits are probed: 801 one-letter words (1602 characters), a 201-letter sentence
        // and 13 lines each fail, while 12 lines give exactly 12 segments.
        assertThrows(IllegalArgumentException.class,
                () -> ArabicTranslationInput.segments("ا ".repeat(801)));
        assertThrows(IllegalArgumentException.class,
                () -> ArabicTranslationInput.segments("ا".repeat(201) + "."));
        assertThrows(IllegalArgumentException.class,
                () -> ArabicTranslationInput.segments("مرحبا.\n".repeat(13)));
        assertEquals(12, ArabicTranslationInput.segments("مرحبا.\n".repeat(12)).size());
    }

    @Test
    public void arabicSegmentsFillTo140AndKeepParagraphBreaks() {
        // 99 letters plus a period make 100 characters. With a space and a second sentence of 38
        // letters plus a period, the total is 100 + 1 + 39 = 140, which still fits one segment;
        // one more letter makes 141 and forces two.
        String first = "ب".repeat(99) + ".";
        List<TextTools.Segment> fits = ArabicTranslationInput.segments(first + " " + "ج".repeat(38) + ".");
        assertEquals(1, fits.size());
        assertEquals(140, fits.get(0).text.length());
        assertEquals(2, ArabicTranslationInput.segments(first + " " + "ج".repeat(39) + ".").size());

        // The leading space is trimmed, and the blank line marks newlineAfter on the first segment
        // but the trailing newline does not mark the last. The period in 3.5 does not end a
        // sentence.
        List<TextTools.Segment> paragraphs = ArabicTranslationInput.segments(" أهلا.\n\nشكرا 3.5 دينار\n");
        assertEquals("أهلا.", paragraphs.get(0).text);
        assertTrue(paragraphs.get(0).newlineAfter);
        assertEquals("شكرا 3.5 دينار", paragraphs.get(1).text);
        assertFalse(paragraphs.get(1).newlineAfter);
        assertEquals(2, paragraphs.size());
    }

    @Test
    public void faithfulTranslationPasses() {
        ArabicTranslationReview.Result result = ArabicTranslationReview.compare("Persian",
                "فردا دو اتاق برای ۵۰ دلار نمی‌خواهیم", "غداً لا نريد غرفتين بـ 50 دولار");
        assertEquals(Collections.emptyList(), result.differences);
        assertEquals("", result.warning());
        // A number in words joins its parts after a scale word; the Iraqi بكره is tomorrow.
        assertEquals(Collections.emptyList(), ArabicTranslationReview.compare("Persian",
                "دو هزار و پانصد دینار", "2500 دينار").differences);
        assertEquals(Collections.emptyList(), ArabicTranslationReview.compare("Persian",
                "فردا می‌رویم", "نروح بكره").differences);
        // German ordinals are numbers, the seventh and the eighth as well.
        assertFalse(GermanText.numbersDiffer("German", "am siebten und achten Tag",
                "Persian", "روز هفتم و هشتم"));
    }

    @Test
    public void numbersCurrenciesAndUnitsAreFlagged() {
        // Each case changes only one thing (the count, the currency or the counting unit), so
        // exactly one label is expected; the count change also sets numbersDiffer.
        assertFlags("عدد یا مقدار", "۳ بلیط", "4 تذاكر");
        assertTrue(ArabicTranslationReview.compare("Persian", "۳ بلیط", "4 تذاكر").numbersDiffer);
        assertFlags("واحد پول", "۱۰ دینار", "10 دولارات");
        assertFlags("واحد شمارش یا اندازه", "۲ شب", "2 ساعات");
    }

    @Test
    public void daysNegationAndPersonAreFlagged() {
        // A changed day, an added negation and a changed person each yield exactly one label.
        assertFlags("روز یا تاریخ", "فردا می‌روم", "أذهب اليوم");
        assertFlags("نفی جمله", "چای می‌خواهم", "لا أريد الشاي");
        assertFlags("شخص یا تعداد گویندگان", "می‌آییم", "سآتي");
    }

    /**
     * Uses Persian as the source language and requires the differences to equal the one given
     * label, so an extra or a missing flag fails as well.
     */
    private static void assertFlags(String expected, String persian, String arabic) {
        assertEquals(Arrays.asList(expected),
                ArabicTranslationReview.compare("Persian", persian, arabic).differences);
    }
}
