/*
 * Flags translations for human review by matching folded source and target text against term lists
 * and boundary-anchored regular expressions. Both texts pass through fold first, so accents,
 * zero-width non-joiners and Arabic-versus-Persian letter variants do not hide a match, which is
 * why the German patterns are written without umlauts. Each check adds a Persian note when a term,
 * or its negation, appears on one side only. The notes are joined into one message, or an empty
 * string when no check fires, and a separate check reports output whose letters stay in the source
 * script.
 */
package com.talrivia.milmmtpilot;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Conservative local checks that flag translations for human review instead of guessing their meaning. */
final class TranslationReview {
    /**
     * Wraps the alternatives so a match cannot touch a letter or combining mark on either side;
     * for example "op" matches in "nach der op" but not inside "operation".
     */
    private static Pattern bounded(String alternatives) {
        return Pattern.compile("(?<![\\p{L}\\p{M}])(?:" + alternatives + ")(?![\\p{L}\\p{M}])");
    }

    private static final Pattern PENICILLIN = bounded(
            "penicillin|penizillin|پنیسیلین|پنسیلین");
    private static final Pattern ALLERGY_DE = bounded("allerg\\p{L}*");
    private static final Pattern ALLERGY_FA = bounded("آلرژی|الرژی|حساسیت");
    private static final Pattern NEGATIVE_ALLERGY_DE =
            bounded("nicht\\h+allergisch|kein(?:e|en|er)?\\h+allergie");
    private static final Pattern NEGATIVE_ALLERGY_FA =
            bounded("(?:الرژی|حساسیت)\\h+ندار\\p{L}*");

    private static final Pattern FASTING_DE = bounded("nuchtern");
    private static final Pattern FASTING_CONTEXT =
            bounded("essen|trinken|magen|blutabnahme|untersuchung|operation|op|arzt\\p{L}*");
    private static final Pattern FASTING_FA = bounded("ناشتا|معده خالی");
    private static final Pattern UNCONSCIOUS_FA = bounded("بیهوش\\p{L}*|از هوش");

    private static final Pattern REFERRAL_DE = bounded("uberweisung(?:sschein)?");
    private static final Pattern REFERRAL_CONTEXT =
            bounded("(?:haus|fach|kinder)?arzt\\p{L}*|praxis|klinik|krankenhaus");
    private static final Pattern REFERRAL_FA =
            bounded("معرفی\\s*نامه|برگه ارجاع|ارجاع");

    /**
     * The second alternative covers the separable verb, where "um" ends the clause: "steigen sie
     * in koln um" matches because up to 35 characters may sit between the verb and "um".
     */
    private static final Pattern TRANSFER_DE = bounded(
            "umsteigen|steigen\\s+.{0,35}\\bum");
    private static final Pattern TRANSFER_LOST_FA = bounded("پیاده");
    private static final Pattern TRANSFER_FA = bounded("عوض|تعویض|دیگری|دیگر");

    private static final Pattern DAY_AFTER_DE =
            bounded("ubermorgen|tag nach morgen");
    private static final Pattern DAY_BEFORE_DE =
            bounded("vorgestern|tag vor gestern");
    private static final Pattern DAY_AFTER_FA =
            bounded("پس\\s*فردا(?:ست)?|روز بعد از فردا(?:ست)?");
    private static final Pattern DAY_BEFORE_FA =
            bounded("پری\\s*روز|روز قبل از دیروز");

    /**
     * A word starts with a letter and may continue with marks and zero-width non-joiners, so a
     * Persian compound joined by U+200C counts as one word.
     */
    private static final Pattern WORDS =
            Pattern.compile("\\p{L}[\\p{L}\\p{M}\\u200C]*");

    private static boolean has(Pattern pattern, String text) {
        return pattern.matcher(text).find();
    }

    /**
     * Lowercases before NFD so that decomposed accents can be stripped as marks; U+064A and U+0643
     * are rewritten to U+06CC and U+06A9 so text typed with either letter set compares equal.
     */
    private static String fold(String text) {
        return Normalizer.normalize(text.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .replace("\u200c", "")
                .replace('\u064A', '\u06CC')
                .replace('\u0643', '\u06A9');
    }

    /**
     * Plain substring test against already folded text; each needle is folded here too, so callers
     * can pass accented or Arabic-form needles.
     */
    private static boolean any(String text, String... needles) {
        for (String needle : needles) if (text.contains(fold(needle))) return true;
        return false;
    }

    /**
     * Unlike any, the needle must not be flanked by letters, so it counts only as a whole word; a
     * pattern is compiled for every needle on every call.
     */
    private static boolean word(String text, String... needles) {
        for (String needle : needles) {
            Pattern pattern = Pattern.compile("(?<!\\p{L})" + Pattern.quote(fold(needle)) + "(?!\\p{L})");
            if (pattern.matcher(text).find()) return true;
        }
        return false;
    }

    /** Checks on source and target text that do not depend on the language pair. */
    static String warning(String source, String target) {
        String src = fold(source), dst = fold(target);
        List<String> notes = new ArrayList<>();
        // Fires only when the translation has the word and the source lacks it; the same word on
        // both sides adds nothing.
        if (word(dst, "μόνο", "فقط", "تنها") && !word(src, "μόνο", "فقط", "تنها")) {
            notes.add("معنای «فقط» به ترجمه اضافه شده است");
        }
        if (any(dst, "Κελσίου", "سلسیوس", "سانتیگراد") && !any(src, "Κελσίου", "سلسیوس", "سانتیگراد", "celsius", "°c")) {
            notes.add("واحد دما در متن اصلی مشخص نیست");
        }
        boolean penicillinSource = any(src, "پنیسیلین", "پنیکیلین", "πενικιλίνη", "πενσιλίνη", "penicillin");
        if (penicillinSource && !any(dst, "پنیسیلین", "πενικιλίνη", "penicillin")) {
            notes.add("نام پنی‌سیلین در ترجمه نیاز به بررسی دارد");
        }
        // Depends on penicillinSource, so an allergy mentioned without the drug is never checked.
        if (penicillinSource && any(src, "حساسیت", "آلرژی", "αλλεργ") && !any(dst, "آلرژی", "αλλεργ")) {
            notes.add("اصطلاح آلرژی با معنای دقیق حفظ نشده است");
        }
        // An empty string, not null, means that no check fired.
        return notes.isEmpty() ? "" : "نیاز به بررسی: " + String.join("؛ ", notes)
                + ". متن و اصطلاحات را با فرد مسلط بررسی کنید.";
    }

    /** Safety-first German↔Persian heuristics. Absence of a warning is not safety clearance. */
    static String warningGerman(String source, String sourceText, String targetText) {
        String original = fold(sourceText);
        String translated = fold(targetText);
        // Whichever side is not German is treated as Persian, so the negation and day checks
        // compare the same pair in either direction.
        String german = source.equals("German") ? original : translated;
        String persian = source.equals("German") ? translated : original;
        List<String> notes = new ArrayList<>();

        if (has(PENICILLIN, original)) {
            if (!has(PENICILLIN, translated)) {
                notes.add("نام پنی‌سیلین در ترجمه نیاز به بررسی دارد");
            }
            Pattern allergySource = source.equals("German") ? ALLERGY_DE : ALLERGY_FA;
            Pattern allergyTarget = source.equals("German") ? ALLERGY_FA : ALLERGY_DE;
            if (has(allergySource, original)) {
                if (!has(allergyTarget, translated)) {
                    notes.add("معنای آلرژی در ترجمه نیاز به بررسی دارد");
                } else if (has(NEGATIVE_ALLERGY_DE, german) != has(NEGATIVE_ALLERGY_FA, persian)) {
                    notes.add("مثبت یا منفی بودن عبارت آلرژی را بررسی کنید");
                }
            }
        }

        // This check and the next two run only for German source text and also need a context
        // word, so "nuchtern" alone is not checked; the fasting note also fires when
        // UNCONSCIOUS_FA appears, even if a fasting term is present.
        if (source.equals("German") && has(FASTING_DE, original) && has(FASTING_CONTEXT, original)
                && (!has(FASTING_FA, translated) || has(UNCONSCIOUS_FA, translated))) {
            notes.add("معنای ناشتا بودن را بررسی کنید");
        }

        if (source.equals("German") && has(REFERRAL_DE, original) && has(REFERRAL_CONTEXT, original)
                && !has(REFERRAL_FA, translated)) {
            notes.add("معنای معرفی‌نامهٔ پزشکی را بررسی کنید");
        }

        // Flags only when the translation uses TRANSFER_LOST_FA yet has none of the TRANSFER_FA
        // words.
        if (source.equals("German") && has(TRANSFER_DE, original) && has(TRANSFER_LOST_FA, translated)
                && !has(TRANSFER_FA, translated)) {
            notes.add("معنای تعویض وسیلهٔ نقلیه را بررسی کنید");
        }

        // Presence is compared rather than counted: German "ubermorgen" with no Persian match sets
        // afterChanged, while a match on both sides sets nothing.
        boolean afterChanged = has(DAY_AFTER_DE, german) != has(DAY_AFTER_FA, persian);
        boolean beforeChanged = has(DAY_BEFORE_DE, german) != has(DAY_BEFORE_FA, persian);
        if (afterChanged || beforeChanged) {
            notes.add("روز یا تاریخ را بررسی کنید");
        }
        return notes.isEmpty() ? "" : "نیاز به بررسی: " + String.join("؛ ", notes) + ".";
    }

    /** Detects a result without target-script letters that has at least two words in the source script. */
    static boolean hasWrongScript(String source, String target, String original, String result) {
        Character.UnicodeScript expected = script(source);
        Character.UnicodeScript actual = script(target);
        // Same-script pairs and languages missing from script are never reported.
        if (expected == actual || expected == null || actual == null) return false;
        // A single target-script letter in the result clears it, and an original with no
        // expected-script letters cannot be judged.
        if (lettersIn(actual, result) || !lettersIn(expected, original)) return false;
        Matcher words = WORDS.matcher(result);
        int wrong = 0;
        while (words.find()) {
            // Counting stops at the second such word: for German to Persian, the output "Guten
            // Tag" returns true, while a lone "OK" returns false.
            if (lettersIn(expected, words.group()) && ++wrong >= 2) return true;
        }
        return false;
    }

    private static Character.UnicodeScript script(String language) {
        return switch (language) {
            case "German", "English", "Turkish" -> Character.UnicodeScript.LATIN;
            case "Greek" -> Character.UnicodeScript.GREEK;
            case "Persian", "Arabic" -> Character.UnicodeScript.ARABIC;
            default -> null;
        };
    }
    private static boolean lettersIn(Character.UnicodeScript script, String text) {
        // Only letters are tested, so digits and punctuation neither match nor block a match.
        return text.codePoints()
                .anyMatch(c -> Character.isLetter(c) && Character.UnicodeScript.of(c) == script);
    }
}
