/*
 * Prepares translation text for number comparison and for review warnings. comparable normalizes
 * each side before TextTools.numbersDiffer compares them. Digits become ASCII for every language,
 * and Turkish text also has spelled money amounts, dotted dates, "saat" clock times and "eksi"
 * turned into plain numeric forms. segments enforces the input length limit before splitting.
 */
package com.talrivia.milmmtpilot;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TurkishText {
    private TurkishText() {}
    static final int MAX_INPUT = 6_000;
    private static final Locale TURKISH = Locale.forLanguageTag("tr-TR");
    private static final Pattern TR_CONTEXT =
            Pattern.compile("(?iu)(?:\\b(?:lira|tl|eur|euro|usd)\\b|[₺€$])");
    private static final Pattern GROUPED =
            Pattern.compile("(?<![\\d.,:/])([1-9][0-9]{0,2}(?:\\.[0-9]{3})+)" +
                    "(?=,[0-9]+|\\h*(?:₺|€|\\$|(?iu:lira|tl|eur|euro|usd)\\b))");
    private static final Pattern TR_DATE = Pattern.compile(
            "(?<![0-9./])([0-3]?[0-9])\\.([01]?[0-9])\\.([0-9]{4})(?![0-9])");
    private static final Pattern TR_CLOCK = Pattern.compile(
            "(?iu)(\\bsaat\\h+)([01]?[0-9]|2[0-3])\\.([0-5][0-9])(?![0-9])");

    static List<TextTools.Segment> segments(String text) {
        // Over-long input throws rather than being cut short. The message states the limit itself,
        // so it must be kept in step with MAX_INPUT.
        if (text.length() > MAX_INPUT) {
            throw new IllegalArgumentException("Translation input too long; use at most 6000 characters");
        }
        return TextTools.segments(text, 200);
    }

    private static String comparable(String language, String text) {
        String normalized = TextTools.asciiDigits(
                TextTools.ungroupArabicDigits(text), '.').replace('\u2212', '-');
        if (!language.equals("Turkish")) {
            return normalized;
        }
        // Examples: "12.05.2024" becomes "12/05/2024" and "saat 9.30" becomes "saat 9:30". Money
        // words are converted first, so the later steps see digits.
        normalized = TR_DATE.matcher(TurkishNumbers.money(normalized))
                .replaceAll("$1/$2/$3");
        // "eksi" becomes a minus sign only when a digit follows it, as in "eksi 5".
        normalized = TR_CLOCK.matcher(normalized).replaceAll("$1$2:$3")
                .replaceAll("(?iu)\\beksi\\h+(?=[0-9])", "-");
        // Thousands dots are removed only when a currency word or sign appears somewhere in the
        // text.
        if (!TR_CONTEXT.matcher(normalized).find()) {
            return normalized;
        }
        // Example: "1.250.000 TL" becomes "1250000 TL" and "3.500,75" becomes "3500,75". A dotted
        // number followed by neither a decimal comma nor a currency is left alone.
        Matcher grouped = GROUPED.matcher(normalized);
        StringBuffer out = new StringBuffer();
        while (grouped.find()) {
            grouped.appendReplacement(out, grouped.group(1).replace(".", ""));
        }
        return grouped.appendTail(out).toString();
    }

    static boolean numbersDiffer(String sourceLanguage, String source,
                                 String targetLanguage, String target) {
        return TextTools.numbersDiffer(
                comparable(sourceLanguage, source), comparable(targetLanguage, target));
    }

    static String warning(String sourceLanguage, String source,
                          String targetLanguage, String target) {
        // The checks run in order and the first hit wins. An empty string means there is no
        // warning.
        if (TranslationReview.hasWrongScript(sourceLanguage, targetLanguage,
                source, target)) {
            return "زبان خروجی را بررسی کنید؛ متن ممکن است به زبان مقصد ترجمه نشده باشد.";
        }
        // Flags a word from only()'s list when the target contains one and the source does not.
        if (only(target) && !only(source)) {
            return "معنای «فقط» به ترجمه اضافه شده است؛ متن را بررسی کنید.";
        }
        return "";
    }

    private static boolean only(String text) {
        // The letter-and-mark lookarounds act as word boundaries that also hold for Arabic-script
        // words. The pattern is compiled on every call.
        return Pattern.compile("(?<![\\p{L}\\p{M}])" +
                "(?:sadece|yalnızca|فقط|تنها)(?![\\p{L}\\p{M}])").matcher(
                text.toLowerCase(TURKISH)).find();
    }

    /**
     * The Turkish locale maps "I" to "ı" and "İ" to "i", unlike the root locale.
     */
    static String lowerForReview(String text) { return text.toLowerCase(TURKISH); }
}
