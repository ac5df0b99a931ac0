/*
 * Checks the TextTools helpers used to split text and compare numbers across languages. segments
 * splits at newlines and sentence ends within a length limit, numbers turns each number, time and
 * date into a canonical tagged string, and numbersDiffer compares those lists across two texts.
 */
package com.talrivia.milmmtpilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class TextToolsTest {
    private static List<String> texts(List<TextTools.Segment> segments) {
        List<String> texts = new ArrayList<>();
        for (TextTools.Segment segment : segments) texts.add(segment.text);
        return texts;
    }

    @Test
    public void segmentsSplitAtLinesAndSentencesButKeepAbbreviationsAndDecimals() {
        // With a limit of 40, "Dr." and "3.5" do not end sentences. Only the segment before the
        // newline has newlineAfter, and the last segment does not.
        List<TextTools.Segment> segments = TextTools.segments(
                "Line one is here.\nDr. Smith paid 3.5 dollars today. He left at noon! Then more words follow here.", 40);
        assertEquals(Arrays.asList("Line one is here.", "Dr. Smith paid 3.5 dollars today.",
                "He left at noon!", "Then more words follow here."), texts(segments));
        assertTrue(segments.get(0).newlineAfter);
        assertFalse(segments.get(1).newlineAfter);
        assertFalse(segments.get(3).newlineAfter);
    }

    @Test
    public void longSentenceSplitsWithinLimitButNotAfterANumber() {
        // The word boundary at the limit falls right after "20", so the split moves before it.
        assertEquals(Arrays.asList("Buy apples and also", "20 kg of rice now", "please"),
                texts(TextTools.segments("Buy apples and also 20 kg of rice now please", 22)));
    }

    @Test
    public void numbersAreCanonical() {
        // 08:30 loses its leading zero, −3.50 its trailing zero, and dot- or narrow-space-grouped
        // thousands join. A comma decimal becomes a dot and 0042 becomes 42, while 0770123456
        // keeps its zero. An en dash before 7 is a minus, but 3–5 gives two separate numbers.
        assertEquals(Arrays.asList("date:5/3/2024", "time:14:05", "time:8:30", "number:-3.5",
                        "number:1234567", "number:2.5", "number:1000", "number:42",
                        "number:0770123456", "number:-7", "number:3", "number:5"),
                TextTools.numbers("On 5/3/2024 at 14:05 or 08:30, -3.50 and 1.234.567 and 2,5 and "
                        + "1\u202f000 and 0042 and 0770123456, \u20137 and 3\u20135."));
    }

    @Test
    public void numbersDifferFindsChangesButNotReformatting() {
        // Numbers written with Persian and Arabic-Indic digits and their own separators compare
        // equal to the Latin forms. A changed room number or hour counts as a difference.
        assertFalse(TextTools.numbersDiffer(
                "\u067e\u0631\u062f\u0627\u062e\u062a \u06f1\u066c\u06f2\u06f5\u06f0 \u062f\u06cc\u0646\u0627\u0631 \u0633\u0627\u0639\u062a \u06f0\u06f8:\u06f3\u06f0",
                "paid 1,250 dinars at 8:30"));
        assertFalse(TextTools.numbersDiffer("\u0663\u066b\u0665 kg", "3.5 kg"));
        assertTrue(TextTools.numbersDiffer("room 12 at 8:30", "room 13 at 8:30"));
        assertTrue(TextTools.numbersDiffer("at 8:30", "at 9:30"));
    }
}
