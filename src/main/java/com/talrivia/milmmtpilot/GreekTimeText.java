/*
 * Rewrites the phrase στις hour και minute into HH:MM. The input is split into letter and digit
 * tokens, each compared by a key that lowercases in the Greek locale, strips diacritics and folds
 * final sigma. The hour and minute tables map generated number words, plain digits and zero-padded
 * digits, and a number may span two tokens. A phrase is replaced only when its tokens are
 * separated by whitespace alone and it is followed by end of text or punctuation.
 */
package com.talrivia.milmmtpilot;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Rewrites spoken Greek clock times ("στις ... και ...") as HH:MM digits. */
final class GreekTimeText {
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{M}]+|[0-9]+");
    /**
     * HOURS covers 0 to 23 and MINUTES covers 0 to 59.
     */
    private static final Map<String, Integer> HOURS = numbers(23);
    private static final Map<String, Integer> MINUTES = numbers(59);
    static {
        // Extra word forms accepted for these hours. Two-word entries use a single space, matching
        // how number joins a token pair.
        String[] words = {"μία", "τρεις", "τέσσερις", "δεκατρείς",
                "δεκατέσσερις", "είκοσι μία", "είκοσι τρεις"};
        int[] hours = {1, 3, 4, 13, 14, 21, 23};
        for (int i = 0; i < words.length; ++i) {
            HOURS.put(key(words[i]), hours[i]);
        }
    }

    private static Map<String, Integer> numbers(int maximum) {
        Map<String, Integer> values = new HashMap<>();
        for (int value = 0; value <= maximum; ++value) {
            values.put(key(GreekSpeech.integer(value)), value);
            values.put(Integer.toString(value), value);
            values.put(String.format(Locale.ROOT, "%02d", value), value);
        }
        // Extra spellings for 8 and 18, present in both tables.
        values.put(key("οχτώ"), 8);
        values.put(key("δεκαοχτώ"), 18);
        return values;
    }

    private static String key(String value) {
        // For example, τέσσερις becomes τεσσερισ: the accent is split off by NFD and removed, then
        // ς becomes σ.
        return Normalizer.normalize(value.toLowerCase(Locale.forLanguageTag("el")),
                Normalizer.Form.NFD).replaceAll("\\p{M}+", "").replace('ς', 'σ');
    }

    private static final class Token {
        final String key; final int start, end;
        Token(Matcher match) { key = GreekTimeText.key(match.group()); start = match.start(); end = match.end(); }
    }

    private static final class Number {
        final int value, next;
        Number(int value, int next) { this.value = value; this.next = next; }
    }

    private static boolean space(String text, int start, int end) {
        // False for an empty gap, so touching tokens such as a word followed directly by digits
        // never match. trim removes only characters up to U+0020, so a non-breaking space also
        // fails.
        return start < end && text.substring(start, end).trim().isEmpty();
    }

    /**
     * Tries the two-token form first so that a compound such as είκοσι μία reads as 21 rather than
     * stopping at 20.
     */
    private static Number number(String text, List<Token> tokens, int index,
                                 Map<String, Integer> values) {
        if (index >= tokens.size()) return null;
        Token first = tokens.get(index);
        if (index + 1 < tokens.size()) {
            Token second = tokens.get(index + 1);
            Integer pair = values.get(first.key + " " + second.key);
            if (pair != null && space(text, first.end, second.start)) {
                return new Number(pair, index + 2);
            }
        }
        Integer single = values.get(first.key);
        return single == null ? null : new Number(single, index + 1);
    }

    static String format(String input) {
        List<Token> tokens = new ArrayList<>();
        Matcher match = WORD.matcher(input);
        while (match.find()) tokens.add(new Token(match));
        StringBuilder output = new StringBuilder();
        int copied = 0;
        for (int i = 0; i < tokens.size(); ++i) {
            Token marker = tokens.get(i);
            if (!marker.key.equals(key("στις")) || i + 1 >= tokens.size() ||
                    !space(input, marker.end, tokens.get(i + 1).start)) continue;
            Number hour = number(input, tokens, i + 1, HOURS);
            if (hour == null || hour.next >= tokens.size() ||
                    !tokens.get(hour.next).key.equals(key("και")) ||
                    !space(input, tokens.get(hour.next - 1).end,
                            tokens.get(hour.next).start)) continue;
            Number minute = number(input, tokens, hour.next + 1, MINUTES);
            if (minute == null || !space(input, tokens.get(hour.next).end,
                    tokens.get(hour.next + 1).start)) continue;
            int end = tokens.get(minute.next - 1).end;
            String suffix = input.substring(end).trim();
            // For example, "στις 9 και 05." ends in "." and becomes "στις 09:05.", while "στις 9
            // και 05 λεπτά" is left unchanged.
            if (!suffix.isEmpty() && ",.;!?»”\"".indexOf(suffix.charAt(0)) < 0) continue;
            output.append(input, copied, tokens.get(i + 1).start)
                    .append(String.format(Locale.ROOT, "%02d:%02d", hour.value, minute.value));
            // Moves i to the last minute token so the loop's increment resumes after the replaced
            // phrase.
            copied = end; i = minute.next - 1;
        }
        return output.append(input, copied, input.length()).toString();
    }

    private GreekTimeText() {
    }
}
