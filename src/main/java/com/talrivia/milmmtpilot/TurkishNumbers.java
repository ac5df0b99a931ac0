/*
 * Rewrites spelled-out Turkish money amounts as digits so they can be compared with numeric text.
 * money finds each run of number words that stands right before a currency word or sign, splits
 * off a leading "eksi" and an optional "virgül"/"nokta" fraction, and converts the parts through
 * cardinal and fraction. cardinal peels off "milyon" and "bin" groups in falling order and hands
 * each group's multiplier, and the tail, to underThousand. Runs that do not parse are left as
 * written.
 */
package com.talrivia.milmmtpilot;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TurkishNumbers {
    private TurkishNumbers() {}
    private static final String WORD =
            "(?:sıfır|bir|iki|üç|dört|beş|altı|yedi|sekiz|dokuz|on|yirmi|otuz|kırk|" +
            "elli|altmış|yetmiş|seksen|doksan|yüz|bin|milyon)";
    private static final Locale TR = Locale.forLanguageTag("tr-TR");
    private static final List<String> ONES = List.of("sıfır", "bir", "iki", "üç", "dört",
            "beş", "altı", "yedi", "sekiz", "dokuz");
    private static final List<String> TENS = List.of("sıfır", "on", "yirmi", "otuz", "kırk",
            "elli", "altmış", "yetmiş", "seksen", "doksan");
    /**
     * The currency word sits in a lookahead, so only the number words are replaced: "eksi yüz
     * yirmi beş lira" becomes "-125 lira". The leading lookbehind stops a match from starting
     * inside a word, and at most 16 integer words and 6 fraction words are taken.
     */
    private static final Pattern MONEY = Pattern.compile(
            "(?iu)(?<![\\p{L}\\p{M}])((?:eksi\\h+)?" + WORD + "(?:\\h+" + WORD + "){0,15})" +
            "(?:\\h+(?:virgül|nokta)\\h+(" + WORD +
            "(?:\\h+" + WORD + "){0,5}))?" +
            "(?=\\h+(?:" +
            "lira(?:dır|ya|yı|dan|nın|sı)?|kuruş|euro|avro|dolar|tl|₺|€|\\$" +
            ")(?![\\p{L}\\p{M}]))");

    static String money(String text) {
        Matcher m = MONEY.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            // The Turkish locale is used for lowercasing so that "İKİ" becomes "iki" and matches
            // the word lists.
            String phrase = m.group(1).toLowerCase(TR);
            boolean minus = phrase.startsWith("eksi ");
            if (minus) {
                phrase = phrase.substring(5);
            }
            Long value = cardinal(phrase);
            String fraction = m.group(2) == null ? null :
                    fraction(m.group(2).toLowerCase(TR));
            // When a parse fails, appendReplacement is skipped, so the original words are copied
            // through by the next append or by appendTail. A failed fraction keeps the whole
            // amount as text. For example, "on iki virgül beş lira" becomes "12,5 lira".
            if (value != null && (m.group(2) == null || fraction != null)) {
                m.appendReplacement(out, Matcher.quoteReplacement(
                        (minus ? "-" : "") + value
                                + (fraction == null ? "" : "," + fraction)));
            }
        }
        m.appendTail(out);
        return out.toString();
    }

    /** Digits read one by one (at most six), or a two-digit number; null otherwise. */
    private static String fraction(String words) {
        // Examples: "beş sıfır" gives "50", "sıfır beş" keeps its leading zero as "05", and "kırk
        // iki" falls back to cardinal and gives "42". "yüz" is rejected because 100 is out of
        // range.
        StringBuilder digits = new StringBuilder();
        for (String word : words.split("\\h+")) {
            int digit = ONES.indexOf(word);
            if (digit < 0) {
                // The whole phrase is reparsed, not just the remaining words, so "bir kırk" is
                // judged as one number, which underThousand rejects.
                Long value = cardinal(words);
                return value != null && value >= 10 && value <= 99 ?
                        value.toString() : null;
            }
            digits.append(digit);
        }
        return digits.length() > 6 ? null : digits.toString();
    }

    /** Null means the run is not a coherent number below one billion. */
    static Long cardinal(String phrase) {
        // An empty phrase splits into a single empty word, which underThousand rejects, so the
        // result is null.
        List<String> words = new ArrayList<>(List.of(phrase.toLowerCase(TR).trim().split("\\h+")));
        long total = 0;
        // previous holds the last scale used, and each new scale must be strictly smaller, so "bin
        // bin" and "bin milyon" both return null.
        int previous = Integer.MAX_VALUE;
        while (!words.isEmpty()) {
            int scaleIndex = -1;
            int scale = 0;
            // Only the first scale word is located, and the words before it form its multiplier.
            for (int i = 0; i < words.size(); i++) {
                int candidate = words.get(i).equals("milyon") ? 1_000_000 :
                        words.get(i).equals("bin") ? 1_000 : 0;
                if (candidate > 0) {
                    scaleIndex = i;
                    scale = candidate;
                    break;
                }
            }
            if (scaleIndex < 0) {
                Integer rest = underThousand(words);
                return rest == null ? null : total + rest;
            }
            if (scale >= previous) {
                return null;
            }
            // A bare leading "bin" counts as one thousand, while a bare "milyon" is rejected.
            Integer multiplier = scaleIndex == 0 ? (scale == 1_000 ? 1 : null) :
                    underThousand(words.subList(0, scaleIndex));
            // A zero multiplier, as in "sıfır bin", makes the whole phrase invalid.
            if (multiplier == null || multiplier == 0) {
                return null;
            }
            // Example: "iki milyon üç yüz bin beş" adds 2×1,000,000, then 300×1,000, then the tail
            // 5, giving 2,300,005. The largest accepted value is 999,999,999.
            total += (long) multiplier * scale;
            // The next pass searches only after the scale just used. An empty tail ends the loop
            // with the running total, so "iki bin" gives 2000.
            words = new ArrayList<>(words.subList(scaleIndex + 1, words.size()));
            previous = scale;
        }
        return total;
    }

    /** Null means the phrase is not one coherent number below one thousand. */
    private static Integer underThousand(List<String> words) {
        if (words.isEmpty()) {
            return null;
        }
        // Reads an optional hundreds part, then either a lone ones word or a tens word with an
        // optional nonzero ones word. Any words left over make the result null.
        int index = 0;
        int value = 0;
        // Plain "yüz" is one hundred. A multiplier before "yüz" must be iki to dokuz, so "bir yüz"
        // ends up null.
        if (words.get(0).equals("yüz")) {
            value = 100;
            index = 1;
        } else if (words.size() >= 2 && ONES.indexOf(words.get(0)) >= 2 &&
                words.get(1).equals("yüz")) {
            value = ONES.indexOf(words.get(0)) * 100;
            index = 2;
        }
        if (index == words.size()) {
            return value;
        }
        int one = ONES.indexOf(words.get(index));
        if (one >= 0) {
            // A ones word must come last, and "sıfır" is allowed only on its own, so "yüz sıfır"
            // is null while "sıfır" gives 0.
            return index + 1 == words.size() && (value == 0 || one > 0) ?
                    value + one : null;
        }
        int tens = TENS.indexOf(words.get(index));
        // Index 0 of TENS is "sıfır", so it is excluded here too, and unknown words give -1.
        if (tens <= 0) {
            return null;
        }
        value += tens * 10;
        if (++index == words.size()) {
            return value;
        }
        one = ONES.indexOf(words.get(index));
        // Example: "dört yüz kırk iki" gives 400, plus 40, plus 2, which is 442.
        return one > 0 && index + 1 == words.size() ? value + one : null;
    }
}
