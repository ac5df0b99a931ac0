/*
 * Prepares text for a translation model and checks its output. forModel normalizes letter forms,
 * segments cuts long input into line- and sentence-aware chunks within a character limit, and join
 * stitches per-segment outputs back together with the original line breaks. numbers maps
 * Arabic-Indic digits to ASCII and extracts times, dates and numbers in a canonical form, so
 * numbersDiffer can compare a source with its translation. Split points avoid abbreviation periods
 * and positions just after a digit.
 */
package com.talrivia.milmmtpilot;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TextTools {
    /**
     * A sentence ends at one or more terminators, including Arabic question mark, Arabic full stop
     * and ellipsis, plus optional closing quotes or brackets, and only where whitespace or the end
     * of the text follows, so the period in "3.5" never matches.
     */
    private static final Pattern SENTENCE_END = Pattern.compile("[.!?\u061f\u06d4\u2026]+[\u00bb\u201d\"')\\]]*(?=\\s|$)");
    /**
     * Matches times (h:mm or h:mm:ss), slash dates of two or three parts, and numbers with '.' or
     * ',' parts or space-like thousand groups. A sign is taken only when no letter or digit
     * precedes it, even across one space, so in "10-5" and "3 - 2" the hyphen is not a sign.
     */
    private static final Pattern NUMBER = Pattern.compile("(?<!\\p{N})(?:\\d{1,2}:\\d{2}(?::\\d{2})?(?!\\d)"
            + "|\\d{1,4}/\\d{1,2}(?:/\\d{1,4})?(?!\\d)"
            + "|(?:(?<![\\p{L}\\p{N}]\\h?)[-+])?\\d+(?:[.,]\\d+|[\\u00a0\\u2009\\u202f]\\d{3}(?!\\d))*)");
    // Arabic thousands separator between digit groups of three.
    private static final Pattern ARABIC_GROUP_MARK =
            Pattern.compile("(?<=[0-9\\u0660-\\u0669\\u06F0-\\u06F9])\\u066C(?=[0-9\\u0660-\\u0669\\u06F0-\\u06F9]{3}(?![0-9\\u0660-\\u0669\\u06F0-\\u06F9]))");
    private static final Pattern DECIMAL = Pattern.compile("[-+]?\\d+\\.\\d+");

    private TextTools() {}

    // Normalizes Persian letter forms (Arabic yeh and kaf) for the model.
    static String forModel(String language, String text) {
        if (language.equals("Persian")) {
            return text.replace('\u064a', '\u06cc').replace('\u0643', '\u06a9');
        }
        // Persian text skips NFC normalization and Arabic text is returned unchanged; every other
        // language is NFC-normalized.
        return language.equals("Arabic") ? text : Normalizer.normalize(text, Normalizer.Form.NFC);
    }

    static final class Segment {
        final String text;
        final boolean newlineAfter;

        Segment(String text, boolean newlineAfter) {
            this.text = text;
            this.newlineAfter = newlineAfter;
        }

        /**
         * True when the text has no letters at all, e.g. "12:30" or an empty segment.
         */
        boolean passThrough() {
            return text.codePoints().noneMatch(Character::isLetter);
        }
    }

    // Splits text into segments of at most the given length, preferring sentence boundaries.
    static List<Segment> segments(String source, int limit) {
        if (limit < 16) throw new IllegalArgumentException("Segment limit too small");
        String text = source.trim();
        List<Segment> result = new ArrayList<>();
        // Short input stays as a single segment even if it contains line breaks, and an empty
        // source yields one empty segment.
        if (text.length() <= limit) {
            result.add(new Segment(text, false));
            return result;
        }
        // Lines are handled separately and blank lines are dropped, so several blank lines come
        // back from join as one newline.
        for (String line : text.split("\\R")) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) continue;
            List<String> sentences = new ArrayList<>();
            Matcher m = SENTENCE_END.matcher(trimmed);
            int first = 0;
            while (m.find()) {
                // Do not end a sentence at an abbreviation's period.
                if (abbreviationBefore(trimmed, m.start())) continue;
                sentences.add(trimmed.substring(first, m.end()).trim());
                first = m.end();
            }
            // Text after the last terminator becomes a final sentence.
            if (first < trimmed.length()) sentences.add(trimmed.substring(first).trim());
            StringBuilder current = new StringBuilder();
            List<String> sentencePieces = new ArrayList<>();
            for (String sentence : sentences) {
                // An over-long sentence is cut at the last whitespace at or before index limit, so
                // each piece fits. A prefix ending in a digit or in an abbreviation period moves
                // the cut back to an earlier plain space. If no such space exists, lastIndexOf
                // gives -1 and the input is rejected.
                while (sentence.length() > limit) {
                    int split = limit;
                    while (split > 0 && !Character.isWhitespace(sentence.charAt(split))) split--;
                    while (split > 0 && unsafeBoundary(sentence.substring(0, split))) {
                        split--;
                        split = sentence.lastIndexOf(' ', split);
                    }
                    if (split <= 0) {
                        throw new IllegalArgumentException("Translation input token too long; add spaces or shorten it");
                    }
                    sentencePieces.add(sentence.substring(0, split).trim());
                    sentence = sentence.substring(split).trim();
                }
                if (!sentence.isEmpty()) sentencePieces.add(sentence);
            }
            for (String piece : sentencePieces) {
                if (piece.isEmpty()) continue;
                // Pieces are packed greedily with one space between them. With limit 20, "Hello
                // there." (12) and "Bye now." (8) need 21 characters, so they become two segments.
                if (current.length() > 0 && current.length() + 1 + piece.length() > limit) {
                    result.add(new Segment(current.toString(), false));
                    current.setLength(0);
                }
                if (current.length() > 0) current.append(' ');
                current.append(piece);
            }
            // Only the last segment of a line is marked newlineAfter; segments flushed mid-line
            // are not.
            if (current.length() > 0) result.add(new Segment(current.toString(), true));
        }
        // The final segment is unmarked so it never claims a following line break.
        if (!result.isEmpty()) {
            Segment last = result.remove(result.size() - 1);
            result.add(new Segment(last.text, false));
        }
        return result;
    }

    private static boolean unsafeBoundary(String prefix) {
        String p = prefix.trim();
        // A period that ends an abbreviation is not a safe split point.
        if (p.endsWith(".") && abbreviationBefore(p, p.length() - 1)) return true;
        // A cut right after a digit is refused, so splitting just after "1" in "1 000" moves back
        // to an earlier space.
        return p.matches("(?s).*\\p{N}");
    }

    /**
     * Takes the whitespace-delimited word before the period and strips its leading punctuation.
     * The period counts as an abbreviation if that word is all digits ("3."), already contains a
     * period ("e.g."), or is one to three letters ("(Dr." gives "Dr").
     */
    static boolean abbreviationBefore(String text, int period) {
        if (text.charAt(period) != '.') return false;
        int start = period;
        while (start > 0 && !Character.isWhitespace(text.charAt(start - 1))) start--;
        String word = text.substring(start, period).replaceAll("^[^\\p{L}\\p{N}]+", "");
        if (word.isEmpty()) return false;
        if (word.chars().allMatch(Character::isDigit)) return true;
        if (word.indexOf('.') >= 0) return true;
        return word.codePointCount(0, word.length()) <= 3 && word.codePoints().allMatch(Character::isLetter);
    }

    // Rejoins translated segments, restoring line breaks after segments that ended a line.
    static String join(List<Segment> segments, List<String> outputs) {
        // Output i is joined to output i+1 with a newline or a space, chosen by segment i, so
        // segments must cover every output except the last.
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < outputs.size(); i++) {
            joined.append(outputs.get(i).trim());
            if (i < outputs.size() - 1) joined.append(segments.get(i).newlineAfter ? '\n' : ' ');
        }
        return joined.toString();
    }

    static String ungroupArabicDigits(String text) {
        return ARABIC_GROUP_MARK.matcher(text).replaceAll("");
    }

    // Extracts times, dates and numbers in a canonical form for comparison.
    static List<String> numbers(String text) {
        // Arabic group marks are removed first, then Arabic-Indic digits become ASCII and Unicode
        // minus and dash variants become '-', so signs compare equal across scripts.
        String normalized = asciiDigits(ungroupArabicDigits(text), '.')
                .replace('\u2212', '-').replaceAll("[\\u2010-\\u2013\\ufe63\\uff0d]", "-");
        List<String> values = new ArrayList<>();
        Matcher matcher = NUMBER.matcher(normalized);
        while (matcher.find()) {
            // Space-like thousand separators are dropped, so "1 000" becomes 1000.
            String raw = matcher.group().replaceAll("[\\u00a0\\u2009\\u202f]", "");
            String value;
            if (raw.indexOf(':') >= 0) {
                // A leading zero is dropped from the hour: "09:30" becomes time:9:30.
                value = "time:" + raw.replaceFirst("^0(?=\\d)", "");
            } else if (raw.indexOf('/') >= 0) {
                value = "date:" + raw;
            } else {
                String canonical;
                // Dot-grouped thousands with a comma decimal ("1.234,5" becomes 1234.5), or two or
                // more dot groups ("1.234.567"). A single "1.234" falls through and stays the
                // decimal 1.234.
                if (raw.matches("[-+]?\\d{1,3}(?:\\.\\d{3})+,\\d+|[-+]?\\d{1,3}(?:\\.\\d{3}){2,}")) {
                    canonical = raw.replace(".", "").replace(',', '.');
                } else if (raw.matches("[-+]?\\d{1,3}(?:,\\d{3})+(?:\\.\\d+)?")) {
                    canonical = raw.replace(",", "");
                } else {
                    // Otherwise a comma is read as a decimal point: "3,5" becomes 3.5.
                    canonical = raw.replace(',', '.');
                }
                // Drop trailing zeros without using scientific notation.
                if (canonical.startsWith("+")) canonical = canonical.substring(1);
                // Decimals lose trailing zeros ("2.50" gives 2.5, "2.00" gives 2). Integers of six
                // or more digits are kept verbatim, and shorter ones lose leading zeros ("-007"
                // gives -7).
                canonical = DECIMAL.matcher(canonical).matches()
                        ? new BigDecimal(canonical).stripTrailingZeros().toPlainString()
                        : (canonical.matches("-?\\d{6,}") ? canonical : canonical.replaceFirst("^(-?)0+(?=\\d)", "$1"));
                value = "number:" + canonical;
            }
            values.add(value);
        }
        return values;
    }

    static boolean numbersDiffer(String source, String target) {
        // Compares ordered lists, so the same numbers in a different order or count still count as
        // differing.
        return !numbers(source).equals(numbers(target));
    }

    // Converts Arabic-Indic and extended Arabic-Indic digits and separators to ASCII.
    static String asciiDigits(String value, char decimalSeparator) {
        StringBuilder result = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= '\u06f0' && c <= '\u06f9') c = (char) ('0' + (c - '\u06f0'));
            else if (c >= '\u0660' && c <= '\u0669') c = (char) ('0' + (c - '\u0660'));
            else if (c == '\u066b') c = decimalSeparator;
            else if (c == '\u066c') c = (decimalSeparator == ',') ? '.' : ',';
            result.append(c);
        }
        return result.toString();
    }
}
