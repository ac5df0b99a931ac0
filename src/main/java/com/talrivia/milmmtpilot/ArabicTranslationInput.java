/*
 * Splits input text into a list of TextTools.Segment chunks for translation. The trimmed text is
 * cut at line breaks into paragraphs, each paragraph is cut at sentence-ending punctuation, and
 * the sentences are packed into chunks of about 140 characters. Input over 1,600 characters, any
 * sentence over 200 characters, or a result of more than 12 segments raises
 * IllegalArgumentException. Chunks that close a paragraph carry true, chunks cut inside a
 * paragraph carry false, and the last segment of the whole result is always rebuilt with false.
 */
package com.talrivia.milmmtpilot;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ArabicTranslationInput {
    private static final int MAX_INPUT = 1_600;
    private static final int MAX_SEGMENTS = 12;
    private static final int MAX_SENTENCE = 200;
    private static final int TARGET_SEGMENT = 140;
    /**
     * Matches a run of Latin or Arabic-script terminators or an ellipsis, then any closing quotes
     * or brackets, then horizontal spaces or tabs. The match end is where the next sentence
     * starts, so trailing spaces stay with the previous sentence and are trimmed away there.
     */
    private static final Pattern SENTENCE_BREAK = Pattern.compile("[.!?؟۔…]+[»”\\\"')]*[\\p{Zs}\\t]*");
    private static final Pattern PARAGRAPH = Pattern.compile("\\R");
    /**
     * Each row has three columns: an id, a language label and a sample text.
     */
    static final String[][] NEURAL_CHECKS = {
            {"FA-N01", "Persian", "\u0645\u0646 \u0686\u0627\u06cc \u0646\u0645\u06cc\u200c\u062e\u0648\u0627\u0647\u0645\u060c \u0641\u0642\u0637 \u0622\u0628 \u062e\u0646\u06a9 \u0645\u06cc\u200c\u062e\u0648\u0627\u0647\u0645."},
            {"FA-N02", "Persian", "\u0645\u0646 \u0635\u062f \u0647\u0632\u0627\u0631 \u062f\u06cc\u0646\u0627\u0631 \u062f\u0627\u062f\u0645 \u0648 \u0628\u0627\u06cc\u062f \u0628\u06cc\u0633\u062a \u0647\u0632\u0627\u0631 \u062f\u06cc\u0646\u0627\u0631 \u067e\u0633 \u0628\u06af\u06cc\u0631\u0645."},
            {"FA-N03", "Persian", "\u0645\u0627 \u062f\u06cc\u0631\u0648\u0632 \u0631\u0633\u06cc\u062f\u06cc\u0645 \u0648 \u067e\u0633\u200c\u0641\u0631\u062f\u0627 \u0628\u0631\u0645\u06cc\u200c\u06af\u0631\u062f\u06cc\u0645."},
            {"FA-N04", "Persian", "\u0628\u0631\u0627\u06cc \u0633\u0647 \u0646\u0641\u0631 \u062f\u0648 \u0627\u062a\u0627\u0642 \u0645\u06cc\u200c\u062e\u0648\u0627\u0647\u06cc\u0645."},
            {"AR-N01", "Arabic", "\u0644\u0627 \u0623\u0631\u064a\u062f \u0627\u0644\u0634\u0627\u064a\u060c \u0623\u0631\u064a\u062f \u0645\u0627\u0621\u064b \u0628\u0627\u0631\u062f\u0627\u064b \u0641\u0642\u0637."},
            {"AR-N02", "Arabic", "\u062f\u0641\u0639\u062a \u0645\u0626\u0629 \u0623\u0644\u0641 \u062f\u064a\u0646\u0627\u0631 \u0648\u064a\u062c\u0628 \u0623\u0646 \u0623\u0633\u062a\u0631\u062f \u0639\u0634\u0631\u064a\u0646 \u0623\u0644\u0641 \u062f\u064a\u0646\u0627\u0631."},
            {"AR-N03", "Arabic", "\u0648\u0635\u0644\u0646\u0627 \u0623\u0645\u0633 \u0648\u0633\u0646\u0639\u0648\u062f \u0628\u0639\u062f \u063a\u062f."},
            {"AR-N04", "Arabic", "\u062f\u0631\u062c\u0629 \u0627\u0644\u062d\u0631\u0627\u0631\u0629 \u0646\u0627\u0642\u0635 \u0665 \u062f\u0631\u062c\u0627\u062a."}
    };

    private ArabicTranslationInput() {
    }

    static List<TextTools.Segment> segments(String text) {
        // The limit applies to the raw length, so surrounding whitespace and line breaks count
        // toward the 1,600 characters.
        if (text.length() > MAX_INPUT) throw new IllegalArgumentException("Arabic input too long");
        List<TextTools.Segment> output = new ArrayList<>();
        for (String paragraph : PARAGRAPH.split(text.trim())) {
            paragraph = paragraph.trim();
            if (!paragraph.isEmpty()) appendParagraph(paragraph, output);
        }
        // The count is checked only after every paragraph is split, so one long paragraph can push
        // the total past 12.
        if (output.size() > MAX_SEGMENTS) throw new IllegalArgumentException("Arabic input too long");
        if (!output.isEmpty()) {
            // For a single paragraph "A. B.", appendParagraph adds one segment flagged true, and
            // this step replaces it with the same text flagged false.
            TextTools.Segment last = output.remove(output.size() - 1);
            output.add(new TextTools.Segment(last.text, false));
        }
        return output;
    }

    private static void appendParagraph(String paragraph, List<TextTools.Segment> output) {
        Matcher matcher = SENTENCE_BREAK.matcher(paragraph);
        StringBuilder chunk = new StringBuilder();
        int start = 0;
        while (matcher.find()) {
            // A '.' that does not end a sentence is skipped without moving start, so its text
            // joins the next sentence; in "3.5 kg." the first period is followed by a digit and is
            // skipped. Only the first character of the match is tested.
            if (paragraph.charAt(matcher.start()) == '.' &&
                    !periodEndsSentence(paragraph, matcher.start())) continue;
            appendSentence(paragraph.substring(start, matcher.end()).trim(), chunk, output);
            start = matcher.end();
        }
        // Adds the tail after the last accepted break, or the whole paragraph when there was no
        // break.
        appendSentence(paragraph.substring(start).trim(), chunk, output);
        if (chunk.length() > 0) output.add(new TextTools.Segment(chunk.toString(), true));
    }

    /**
     * Returns false when the next character is a digit or letter, or when a digit precedes the
     * period and TextTools.abbreviationBefore is true. Otherwise it returns true unless the
     * preceding character is Latin script and abbreviationBefore is true.
     */
    private static boolean periodEndsSentence(String paragraph, int periodIndex) {
        int next = periodIndex + 1;
        if (next < paragraph.length() && Character.isDigit(paragraph.charAt(next))) return false;
        if (next < paragraph.length() &&
                Character.isLetter(paragraph.charAt(next))) return false;
        if (periodIndex > 0 && Character.isDigit(paragraph.charAt(periodIndex - 1)) &&
                TextTools.abbreviationBefore(paragraph, periodIndex)) return false;
        return periodIndex == 0 || Character.UnicodeScript.of(
                paragraph.charAt(periodIndex - 1)) != Character.UnicodeScript.LATIN ||
                !TextTools.abbreviationBefore(paragraph, periodIndex);
    }

    /**
     * Rejects a sentence over 200 characters, and flushes the current chunk with flag false when
     * adding a space plus the sentence would pass 140. With a 100-character chunk and a
     * 50-character sentence, 100 + 1 + 50 = 151, so the chunk is emitted and the sentence starts a
     * new one. A lone sentence of up to 200 characters can still form a chunk longer than 140.
     */
    private static void appendSentence(String sentence, StringBuilder chunk,
                                       List<TextTools.Segment> output) {
        if (sentence.isEmpty()) return;
        if (sentence.length() > MAX_SENTENCE) {
            throw new IllegalArgumentException("Arabic sentence too long");
        }
        if (chunk.length() > 0 && chunk.length() + 1 + sentence.length() > TARGET_SEGMENT) {
            output.add(new TextTools.Segment(chunk.toString(), false));
            chunk.setLength(0);
        }
        if (chunk.length() > 0) chunk.append(' ');
        chunk.append(sentence);
    }
}
