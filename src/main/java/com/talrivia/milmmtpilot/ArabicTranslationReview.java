/*
 * Compares an original text with its translation and returns the kinds of detail on which they
 * disagree: number values, currency labels, number-and-unit pairs, relative-day words, whether a
 * negation form appears, and a 1-or-2 category read from COME_ACTOR verb forms. compare normalizes
 * both texts and has details turn each one into a Details by tokenizing and then applying
 * labelFor, dualFor, numberAt and decimal. It then runs days, NEGATION and comingActor directly on
 * the normalized strings. The lookup maps are filled once by the static block at the end of the
 * class; words, labels and dual normalize every key there, so lookups on normalized tokens can
 * match. Result holds the difference labels and builds the warning text from them.
 */
package com.talrivia.milmmtpilot;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stateless utility: its only state is the static lookup maps, which are written during class
 * initialization and only read afterwards.
 */
final class ArabicTranslationReview {
    /**
     * Tokens come in three kinds: a signed digit run that may be joined by the separators listed
     * in the character class, such as "1,500" or "10:30"; a run of letters; or any other single
     * non-space character. details and days first turn U+200C into a space, so it never joins
     * letter runs in practice.
     */
    private static final Pattern TOKEN = Pattern.compile("[-+]?[0-9]+(?:[.,:/\u066b\u066c][0-9]+)*|[\\p{L}\\u200c]+|[^\\s]");
    /**
     * Strips every combining mark plus one extra character, so spellings that differ only in such
     * marks compare equal after normalize.
     */
    private static final Pattern MARKS = Pattern.compile("[\\p{M}\\u0640]");

    /**
     * Group 1 holds the day phrase without the optional one-letter prefix, and days switches on
     * it. The lookarounds require a non-letter, or the text edge, on both sides, so a phrase
     * inside a longer word does not match.
     */
    private static final Pattern RELATIVE_DAY = Pattern.compile(
            "(?<!\\p{L})[\u0648\u0641]?(\u0627\u0648\u0644 \u0627\u0644\u0628\u0627\u0631\u062d[\u0647\u0629]|\u0642\u0628\u0644 \u0627\u0645\u0633|\u067e\u0631\u06cc ?\u0631\u0648\u0632|\u0639\u06af\u0628 (?:\u0628\u0627\u0686\u0631|\u0628\u0627\u062c\u0631)|\u0628\u0639\u062f \u063a\u062f\u0627?|\u067e\u0633 ?\u0641\u0631\u062f\u0627|\u0627\u0645\u0633|\u0628\u0627\u0644\u0627\u0645\u0633|\u0627\u0644\u0627\u0645\u0633|\u0627\u0645\u0628\u0627\u0631\u062d|\u0627\u0644\u0628\u0627\u0631\u062d\u0647|\u0627\u0644\u0628\u0627\u0631\u062d\u0629|\u0627\u0644\u0628\u0627\u0631\u062d|\u062f\u06cc\u0631\u0648\u0632|\u063a\u062f\u0627|\u0628\u06a9\u0631\u0647|\u0628\u0627\u0686\u0631|\u0628\u0627\u062c\u0631|\u0641\u0631\u062f\u0627|\u0627\u0644\u06cc\u0648\u0645|\u0627\u0645\u0631\u0648\u0632)(?!\\p{L})");

    /**
     * Only the presence of a match matters (compare calls find once per text), so the number of
     * negation forms in a text has no effect.
     */
    private static final Pattern NEGATION = Pattern.compile(
            "(?<!\\p{L})(?:[\u0648\u0641]?(?:\u0644\u0627|\u0644\u0645|\u0644\u0646|\u0644\u06cc\u0633(?:\u062a|\u0648\u0627|\u0646\u0627)?|\u0645\u0648|\u0645\u0627\u06a9\u0648|\u0628\u062f\u0648\u0646)|\u0645\u0627 (?:\u0627\u0631\u06cc\u062f|\u0646\u0631\u06cc\u062f|\u0639\u0646\u062f\u06cc|\u0639\u0646\u062f\u0646\u0627|\u0627\u06af\u062f\u0631|\u0646\u06af\u062f\u0631|\u062e\u0644\u0635\u0646\u0627|\u0627\u06a9\u062f\u0631|\u06a9\u0627\u0646|\u0635\u0627\u0631|\u0631\u0627\u062d|\u0627\u0634\u062a\u063a\u0644|\u0627\u062c\u06cc)|\u0646\u0647|\u0646\u06cc\u0633\u062a(?:\u0645|\u06cc|\u0646\u062f|\u06cc\u0645|\u06cc\u062f)?|\u0646\u0628\u0627\u06cc\u062f|\u0646\u0631\u0648(?:\u06cc\u062f|\u0645|\u06cc\u0645|\u0646\u062f)?|\u0646(?:\u062f\u0627\u0631|\u062e\u0648\u0627\u0647|\u062e\u0648\u0627\u0633\u062a|\u062a\u0648\u0627\u0646|\u0631\u0641\u062a|\u0634\u062f|\u0634\u0648|\u0628\u0648\u062f|\u06a9\u0631\u062f|\u0632\u062f|\u0645\u06cc\\u200c?[\\p{L}]+)[\\p{L}]*)(?!\\p{L})");

    /**
     * comingActor uses the first whole match and returns 0 when a second match follows.
     */
    private static final Pattern COME_ACTOR = Pattern.compile(
            "(?<!\\p{L})(?:\u0645\u06cc\\u200c?\u0627\u06cc(?:\u0645|\u06cc\u0645)|\u062e\u0648\u0627\u0647\u0645 \u0627\u0645\u062f|\u062e\u0648\u0627\u0647\u06cc\u0645 \u0627\u0645\u062f|\u0633\u0627\u062a\u06cc|\u0633\u0646\u0627\u062a\u06cc|\u0633\u0627\u062c\u06cc|\u0633\u0646\u062c\u06cc|\u0627\u062c\u06cc|\u0646\u062c\u06cc|\u0633\u0648\u0641 (?:\u0627\u062a\u06cc|\u0646\u0627\u062a\u06cc))(?!\\p{L})");

    /**
     * Normalized number word mapped to its value; filled by words in the static block.
     */
    private static final Map<String, Integer> NUMBER_WORDS = new HashMap<>();
    /**
     * Normalized currency word mapped to a label such as "dinar"; filled by labels.
     */
    private static final Map<String, String> CURRENCIES = new HashMap<>();
    /**
     * Normalized unit word mapped to a label such as "room"; dual forms are added here as well, so
     * dualFor can require a unit label first.
     */
    private static final Map<String, String> UNITS = new HashMap<>();
    /**
     * Normalized dual unit forms, each mapped to 2; used only as a membership set by dualFor.
     */
    private static final Map<String, Integer> DUALS = new HashMap<>();

    private ArabicTranslationReview() {}

    /**
     * Outcome of compare: numbersDiffer repeats whether the number check failed, and differences
     * holds the labels of the failed checks in a fixed order.
     */
    static final class Result {
        final boolean numbersDiffer;
        final List<String> differences;

        Result(boolean numbersDiffer, List<String> differences) {
            this.numbersDiffer = numbersDiffer;
            // Wraps the list in an unmodifiable view, so callers of Result cannot change it;
            // compare keeps no other reference to it.
            this.differences = Collections.unmodifiableList(differences);
        }

        /**
         * Returns the empty string when nothing differs; otherwise it returns a fixed prefix, then
         * the labels joined by a separator, then a period.
         */
        String warning() {
            return differences.isEmpty()
                    ? ""
                    : "\u0627\u06cc\u0646 \u0645\u0648\u0627\u0631\u062f \u0631\u0627 \u0628\u0627 \u0645\u062a\u0646 \u0627\u0635\u0644\u06cc \u0645\u0642\u0627\u06cc\u0633\u0647 \u06a9\u0646\u06cc\u062f: " + String.join("\u060c ", differences) + ".";
        }
    }

    /**
     * source selects which text may use prefixed number words. Each check below adds at most one
     * label, so the list holds up to six entries, in check order.
     */
    static Result compare(String source, String original, String translation) {
        String originalNorm = normalize(original);
        String translationNorm = normalize(translation);
        // Exactly one of the two calls below gets true: the original when source is "Arabic", the
        // translation otherwise.
        boolean arabicIsOriginal = source.equals("Arabic");
        Details originalDetails = details(originalNorm, arabicIsOriginal);
        Details translationDetails = details(translationNorm, !arabicIsOriginal);

        // When every number on both sides is tied to a unit and the number-and-unit pairs match
        // regardless of order, the number and unit checks are both skipped. For example,
        // "2:room","3:night" against "3:night","2:room" raises neither label, even though the
        // number lists differ in order.
        boolean unitQuantitiesMatch = sameDistinctUnitQuantities(originalDetails, translationDetails);
        boolean numbersDiffer = !unitQuantitiesMatch
                && !originalDetails.numbers.equals(translationDetails.numbers);
        List<String> differences = new ArrayList<>();
        if (numbersDiffer) {
            differences.add("\u0639\u062f\u062f \u06cc\u0627 \u0645\u0642\u062f\u0627\u0631");
        }
        // Currency lists are compared in order and with repeats, so the same currency mentioned
        // twice on one side and once on the other is flagged.
        if (!originalDetails.currencies.equals(translationDetails.currencies)) {
            differences.add("\u0648\u0627\u062d\u062f \u067e\u0648\u0644");
        }
        if (!unitQuantitiesMatch && !originalDetails.units.equals(translationDetails.units)) {
            differences.add("\u0648\u0627\u062d\u062f \u0634\u0645\u0627\u0631\u0634 \u06cc\u0627 \u0627\u0646\u062f\u0627\u0632\u0647");
        }
        // Relative-day offsets are compared as ordered lists, so reordering or repeating a day
        // word counts as a difference.
        if (!days(originalNorm).equals(days(translationNorm))) {
            differences.add("\u0631\u0648\u0632 \u06cc\u0627 \u062a\u0627\u0631\u06cc\u062e");
        }
        if (NEGATION.matcher(originalNorm).find() != NEGATION.matcher(translationNorm).find()) {
            differences.add("\u0646\u0641\u06cc \u062c\u0645\u0644\u0647");
        }
        int originalActor = comingActor(originalNorm);
        int translationActor = comingActor(translationNorm);
        // A zero on either side means no form or an ambiguous one; then no difference is reported.
        if (originalActor != 0 && translationActor != 0 && originalActor != translationActor) {
            differences.add("\u0634\u062e\u0635 \u06cc\u0627 \u062a\u0639\u062f\u0627\u062f \u06af\u0648\u06cc\u0646\u062f\u06af\u0627\u0646");
        }
        return new Result(numbersDiffer, differences);
    }

    /**
     * True only when each side has exactly one unit entry per number, both sides have the same
     * count, no unit label repeats on the original side, and each translation entry equals the
     * original entry for the same unit label.
     */
    private static boolean sameDistinctUnitQuantities(Details original, Details translation) {
        // Any number without a unit makes the counts differ here, which falls back to the ordered
        // list comparisons in compare.
        if (original.numbers.size() != original.units.size()
                || translation.numbers.size() != translation.units.size()
                || original.units.size() != translation.units.size()) {
            return false;
        }
        Map<String, String> remaining = new HashMap<>();
        for (String value : original.units) {
            // Takes the text after the last colon, because the value itself may contain colons:
            // "10:30:hour" gives "hour".
            String unit = value.substring(value.lastIndexOf(':') + 1);
            // A repeated unit label on the original side makes a one-to-one pairing ambiguous, so
            // the method returns false.
            if (remaining.put(unit, value) != null) {
                return false;
            }
        }
        for (String value : translation.units) {
            String unit = value.substring(value.lastIndexOf(':') + 1);
            // remove also makes a second translation entry with the same unit label fail, because
            // it finds nothing left.
            if (!value.equals(remaining.remove(unit))) {
                return false;
            }
        }
        return remaining.isEmpty();
    }

    /**
     * NFC composition first, so composed and decomposed input strip to the same letters before the
     * single-character replacements.
     */
    private static String normalize(String text) {
        String value = Normalizer.normalize(text, Normalizer.Form.NFC);
        value = MARKS.matcher(value).replaceAll("");
        // Folds several letter variants into one form each and turns U+2212 into an ASCII hyphen,
        // so TOKEN's sign and the number parsers see '-'.
        value = value.replace('\u0623', '\u0627').replace('\u0625', '\u0627').replace('\u0622', '\u0627').replace('\u0671', '\u0627')
                .replace('\u064a', '\u06cc').replace('\u0649', '\u06cc').replace('\u0643', '\u06a9').replace('\u2212', '-');
        StringBuilder out = new StringBuilder(value.length());
        // Character.digit maps any Unicode decimal digit to its value, so every script's digits
        // become ASCII; for example U+0663 becomes '3'.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            int digit = Character.digit(c, 10);
            out.append(digit >= 0 ? (char) ('0' + digit) : c);
        }
        return out.toString();
    }

    /**
     * Registers each space-separated form under value; a form registered twice keeps the last
     * value.
     */
    private static void words(int value, String set) {
        for (String word : set.split(" ")) NUMBER_WORDS.put(normalize(word), value);
    }

    private static void labels(Map<String, String> target, String value, String words) {
        for (String word : words.split(" ")) target.put(normalize(word), value);
    }

    /**
     * Adds the forms both as unit words and as dual markers, so dualFor can find them.
     */
    private static void dual(String unit, String words) {
        labels(UNITS, unit, words);
        for (String word : words.split(" ")) DUALS.put(normalize(word), 2);
    }

    /**
     * When allowPrefixedNumberWords is false, single number words must match NUMBER_WORDS exactly;
     * prefix stripping through labelFor applies to the permitted side only.
     */
    private static Details details(String text, boolean allowPrefixedNumberWords) {
        List<String> tokens = new ArrayList<>();
        // U+200C becomes a space first, so a word joined by it splits into two tokens.
        Matcher m = TOKEN.matcher(text.replace('\u200c', ' '));
        while (m.find()) tokens.add(m.group());
        Details d = new Details();
        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.get(i);
            // The currency check runs on every token that the loop visits, including a unit token
            // right after a number, because the loop resumes at parsed.next.
            String currency = labelFor(CURRENCIES, token);
            if (currency != null) d.currencies.add(currency);
            // A dual unit word carries its own count, so it adds "2" to numbers and "2:label" to
            // units. This keeps the two lists the same length for sameDistinctUnitQuantities.
            if (dualFor(token) != null) {
                d.numbers.add("2");
                d.units.add("2:" + labelFor(UNITS, token));
                continue;
            }
            Parsed parsed = numberAt(tokens, i, allowPrefixedNumberWords);
            if (parsed != null) {
                d.numbers.add(parsed.value);
                // A number at the end of the text looks up "", which has no unit label.
                String next = parsed.next < tokens.size() ? tokens.get(parsed.next) : "";
                String unit = labelFor(UNITS, next);
                // A dual unit after a number is not paired here; the next iteration records it as
                // its own 2.
                if (unit != null && dualFor(next) == null) d.units.add(parsed.value + ":" + unit);
                // Setting i to parsed.next - 1 makes the loop's i++ land on the first token after
                // the number, which skips the consumed number words.
                i = parsed.next - 1;
            }
        }
        return d;
    }

    /**
     * Lookup order: the token itself, then the token without the two-letter prefix checked here,
     * then the token without one of the four single-letter prefixes and, after that, without the
     * two-letter prefix as well.
     */
    private static <T> T labelFor(Map<String, T> labels, String token) {
        T direct = labels.get(token);
        // Tokens of one or two characters are never stripped, so a short word cannot shrink to an
        // empty or one-letter key.
        if (direct != null || token.length() < 3) return direct;
        if (token.startsWith("\u0627\u0644")) {
            T definite = labels.get(token.substring(2));
            if (definite != null) return definite;
        }
        // Only one single-letter prefix is removed, and the result is returned even when it is
        // null, so later rules are not tried.
        if ("\u0648\u0641\u0628\u0644".indexOf(token.charAt(0)) >= 0) {
            String withoutPrefix = token.substring(1);
            if (withoutPrefix.startsWith("\u0627\u0644")) withoutPrefix = withoutPrefix.substring(2);
            return labels.get(withoutPrefix);
        }
        return null;
    }

    /**
     * Returns 2 for a dual unit form and null otherwise; compare and details only test it for
     * null.
     */
    private static Integer dualFor(String token) {
        if (labelFor(UNITS, token) == null) return null;
        // The one-character strip here accepts any first character, unlike labelFor, which accepts
        // only its four.
        if (DUALS.containsKey(token)
                || (token.length() > 2 && DUALS.containsKey(token.substring(1)))
                || (token.startsWith("\u0627\u0644") && DUALS.containsKey(token.substring(2)))) {
            return 2;
        }
        return null;
    }

    /**
     * Parses one number starting at tokens[start] and returns its plain-string value and the index
     * after the last consumed token, or null when no number starts there.
     */
    private static Parsed numberAt(List<String> tokens, int start, boolean allowPrefixedNumberWords) {
        int i = start;
        // The three marker words set negative only when a token follows them; i is incremented
        // either way, so a marker at the end returns null on the next check.
        boolean negative = switch (tokens.get(i)) {
            case "\u0633\u0627\u0644\u0628", "\u0646\u0627\u0642\u0635", "\u0645\u0646\u0641\u06cc" -> ++i < tokens.size();
            default -> false;
        };
        if (i >= tokens.size()) return null;
        String numberToken = tokens.get(i);
        // The Persian word for nine also means "no"; only count it before a unit, currency or number word.
        if (numberToken.equals("\u0646\u0647")) {
            int following = i + 1;
            if (following >= tokens.size() || (labelFor(UNITS, tokens.get(following)) == null
                    && labelFor(CURRENCIES, tokens.get(following)) == null
                    && !numberFollower(tokens.get(following)))) return null;
        }
        // Digit tokens are tried first; word lookup is only reached when decimal rejects the
        // token.
        BigDecimal current = decimal(numberToken);
        if (current == null) {
            Integer singleWord = allowPrefixedNumberWords
                    ? labelFor(NUMBER_WORDS, numberToken)
                    : NUMBER_WORDS.get(numberToken);
            if (singleWord != null) current = BigDecimal.valueOf(singleWord);
        }
        if (current == null) {
            // Digit groups joined only by ':' or '/' (such as "10:30" or "3/4") are kept as raw
            // text and compared literally.
            if (numberToken.matches("[-+]?[0-9]+(?:[:/][0-9]+)+")) return new Parsed(numberToken, i + 1);
            return null;
        }
        // total collects finished multiplier groups, and current holds the group being built; the
        // result is total + current.
        BigDecimal total = BigDecimal.ZERO;
        i++;
        int first = i;
        while (i < tokens.size()) {
            // The conjunction may stand alone as a token or be attached to the next word. In the
            // first case lookahead skips over it; in the second the word is looked up without its
            // first character.
            boolean conjunction = tokens.get(i).equals("\u0648");
            int lookahead = conjunction ? i + 1 : i;
            if (lookahead >= tokens.size()) break;
            String next = tokens.get(lookahead);
            boolean attachedConjunction = !conjunction && next.startsWith("\u0648")
                    && NUMBER_WORDS.containsKey(next.substring(1));
            Integer value = NUMBER_WORDS.get(attachedConjunction ? next.substring(1) : next);
            if (value == null) break;
            boolean conjunctive = conjunction || attachedConjunction;
            // Only the three exact multipliers scale the current group; 2,000 and 2,000,000 are
            // treated as ordinary values. For example, words for 3 and 1,000 give total 3000 and
            // current 0.
            if (value == 1_000 || value == 1_000_000 || value == 1_000_000_000) {
                // Once the current group has reached 1,000, a joined multiplier starts a new
                // number instead of multiplying again.
                if (conjunctive && current.abs().compareTo(BigDecimal.valueOf(1_000)) >= 0) break;
                total = total.add(current.multiply(BigDecimal.valueOf(value)));
                current = BigDecimal.ZERO;
            } else if (conjunctive) {
                // Ends the number when a joined value cannot extend it. Traced cases: 3 and 5
                // stops (3 ≤ 5, 5 < 20); 5 and 20 gives 25; 20 and 5 gives 25; 20 and 30 stops (20
                // ≥ 10); 2000 and 5 gives 2005; 0 and 5 stops.
                if ((current.signum() == 0 && total.signum() == 0)
                        || (current.signum() != 0 && current.abs().compareTo(BigDecimal.valueOf(value)) <= 0
                        && (current.abs().compareTo(BigDecimal.TEN) >= 0
                        || value < 20 || value >= 100))) break;
                current = current.add(BigDecimal.valueOf(value));
            } else if (i == first && value == 10 && current.signum() > 0
                    && current.compareTo(BigDecimal.TEN) < 0
                    && !numberToken.matches("[0-9]+")) {
                // A 10 right after a one-word value of 1 to 9 forms a teen: words for 3 then 10
                // give 13. A digit token such as "3" followed by the word for 10 stops instead.
                current = current.add(BigDecimal.TEN);
            } else {
                break;
            }
            // Moves past the value word, and past the conjunction when it stood alone.
            i = lookahead + 1;
        }
        total = total.add(current);
        // Negation only flips positive totals, so an already negative digit token is not flipped
        // back.
        if (negative && total.signum() > 0) total = total.negate();
        // stripTrailingZeros plus toPlainString makes "2.50" and "2.5" both give "2.5", and "100"
        // stays "100" rather than "1E+2".
        return new Parsed(total.stripTrailingZeros().toPlainString(), i);
    }

    /**
     * Lists the tokens that make the word for nine count as a number: the conjunction that
     * numberAt checks and the first word registered for 1,000, 1,000,000 and 1,000,000,000.
     */
    private static boolean numberFollower(String token) {
        return switch (token) {
            case "\u0645\u06cc\u0644\u06cc\u0627\u0631\u062f", "\u0648", "\u0647\u0632\u0627\u0631", "\u0645\u06cc\u0644\u06cc\u0648\u0646" -> true;
            default -> false;
        };
    }

    /**
     * Returns null for anything other than a sign, a leading digit, and digits mixed with the
     * listed separators; "10:30" is rejected here.
     */
    private static BigDecimal decimal(String token) {
        if (!token.matches("[-+]?[0-9][0-9.,\u066b\u066c]*")) return null;
        // U+066C is removed and U+066B becomes '.', before the comma and dot patterns are tested.
        String value = token.replace("\u066c", "").replace('\u066b', '.');
        // Separators are read by shape: "1,234.5" and "1.234,5" both give 1234.5, "2,5" gives 2.5,
        // and "1.234" gives 1.234.
        if (value.matches("[-+]?[0-9]{1,3}(?:,[0-9]{3})+(?:\\.[0-9]+)?"))
            value = value.replace(",", "");
        else if (value.matches("[-+]?[0-9]{1,3}(?:\\.[0-9]{3})+,[0-9]+"))
            value = value.replace(".", "").replace(',', '.');
        else value = value.replace(',', '.');
        // A shape that passes the first pattern but is not a decimal, such as "1.2.3", throws here
        // and gives null.
        try {
            return new BigDecimal(value);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Returns one offset for each RELATIVE_DAY match, in text order.
     */
    private static List<Integer> days(String text) {
        List<Integer> days = new ArrayList<>();
        Matcher matcher = RELATIVE_DAY.matcher(text.replace('\u200c', ' '));
        while (matcher.find()) {
            // The listed forms map to 0, -1, -2 and 2; all other alternatives of RELATIVE_DAY fall
            // to 1.
            days.add(switch (matcher.group(1)) {
                case "\u0627\u0645\u0631\u0648\u0632", "\u0627\u0644\u06cc\u0648\u0645" -> 0;
                case "\u0627\u0644\u0628\u0627\u0631\u062d", "\u0627\u0645\u0628\u0627\u0631\u062d", "\u0628\u0627\u0644\u0627\u0645\u0633", "\u0627\u0645\u0633", "\u0627\u0644\u0627\u0645\u0633", "\u062f\u06cc\u0631\u0648\u0632",
                     "\u0627\u0644\u0628\u0627\u0631\u062d\u0629", "\u0627\u0644\u0628\u0627\u0631\u062d\u0647" -> -1;
                case "\u0642\u0628\u0644 \u0627\u0645\u0633", "\u0627\u0648\u0644 \u0627\u0644\u0628\u0627\u0631\u062d\u0629", "\u0627\u0648\u0644 \u0627\u0644\u0628\u0627\u0631\u062d\u0647", "\u067e\u0631\u06cc \u0631\u0648\u0632",
                     "\u067e\u0631\u06cc\u0631\u0648\u0632" -> -2;
                case "\u0628\u0639\u062f \u063a\u062f\u0627", "\u0628\u0639\u062f \u063a\u062f", "\u067e\u0633 \u0641\u0631\u062f\u0627", "\u067e\u0633\u0641\u0631\u062f\u0627", "\u0639\u06af\u0628 \u0628\u0627\u062c\u0631",
                     "\u0639\u06af\u0628 \u0628\u0627\u0686\u0631" -> 2;
                default -> 1;
            });
        }
        return days;
    }

    /**
     * Returns 2 for the forms listed in the switch, 1 for other COME_ACTOR matches, and 0 for no
     * match.
     */
    private static int comingActor(String text) {
        Matcher matcher = COME_ACTOR.matcher(text);
        if (!matcher.find()) return 0;
        String token = matcher.group();
        int actor = switch (token) {
            case "\u0633\u0648\u0641 \u0646\u0627\u062a\u06cc", "\u0646\u062c\u06cc", "\u0633\u0646\u062c\u06cc", "\u0645\u06cc\u200c\u0627\u06cc\u06cc\u0645", "\u062e\u0648\u0627\u0647\u06cc\u0645 \u0627\u0645\u062f", "\u0645\u06cc\u0627\u06cc\u06cc\u0645", "\u0633\u0646\u0627\u062a\u06cc" ->
                    2;
            default -> 1;
        };
        // A second match of any form makes the text ambiguous, so it yields 0 even when both
        // matches agree.
        return matcher.find() ? 0 : actor;
    }

    /**
     * value is the plain-string number; next is the index of the first token that numberAt did not
     * consume.
     */
    private static final class Parsed {
        final String value;
        final int next;

        Parsed(String value, int next) {
            this.value = value;
            this.next = next;
        }
    }

    /**
     * numbers holds plain-string values in text order, currencies holds labels, and units holds
     * "value:label" pairs for numbers followed by a non-dual unit word, plus one "2:label" per
     * dual word.
     */
    private static final class Details {
        final List<String> numbers = new ArrayList<>();
        final List<String> currencies = new ArrayList<>();
        final List<String> units = new ArrayList<>();
    }

    static {
        // This block runs after the field initializers above it, so MARKS already exists when
        // normalize is called here. Moving it above those fields would leave them null during
        // initialization.
        words(0, "\u0635\u0641\u0631");
        words(1, "\u06cc\u06a9 \u06cc\u0647 \u0648\u0627\u062d\u062f \u0648\u0627\u062d\u062f\u0629 \u0648\u062d\u062f\u0647 \u0627\u062d\u062f \u0627\u062d\u062f\u06cc \u0627\u062d\u062f\u0647");
        words(2, "\u062f\u0648 \u0627\u062b\u0646\u0627\u0646 \u0627\u062b\u0646\u06cc\u0646 \u0627\u062b\u0646\u062a\u0627\u0646 \u0627\u062b\u0646\u062a\u06cc\u0646 \u0627\u062b\u0646\u0627 \u0627\u062b\u0646\u06cc \u0627\u062b\u0646\u062a\u0627 \u0627\u062b\u0646\u062a\u06cc \u0627\u062b\u0646\u06cc\u0646");
        words(3, "\u0633\u0647 \u062b\u0644\u0627\u062b \u062b\u0644\u0627\u062b\u0629 \u062b\u0644\u0627\u062b\u0647");
        words(4, "\u0686\u0647\u0627\u0631 \u0627\u0631\u0628\u0639 \u0627\u0631\u0628\u0639\u0647 \u0627\u0631\u0628\u0639\u0629");
        words(5, "\u067e\u0646\u062c \u062e\u0645\u0633 \u062e\u0645\u0633\u0647 \u062e\u0645\u0633\u0629");
        words(6, "\u0634\u0634 \u0633\u062a \u0633\u062a\u0647 \u0633\u062a\u0629");
        words(7, "\u0647\u0641\u062a \u0633\u0628\u0639 \u0633\u0628\u0639\u0647 \u0633\u0628\u0639\u0629");
        words(8, "\u0647\u0634\u062a \u062b\u0645\u0627\u0646 \u062b\u0645\u0627\u0646\u06cc \u062b\u0645\u0627\u0646\u06cc\u0647 \u062b\u0645\u0627\u0646\u06cc\u0629");
        words(9, "\u0646\u0647 \u062a\u0633\u0639 \u062a\u0633\u0639\u0647 \u062a\u0633\u0639\u0629");
        words(10, "\u062f\u0647 \u0639\u0634\u0631 \u0639\u0634\u0631\u0629 \u0639\u0634\u0631\u0647");
        words(11, "\u06cc\u0627\u0632\u062f\u0647");
        words(12, "\u062f\u0648\u0627\u0632\u062f\u0647");
        words(13, "\u0633\u06cc\u0632\u062f\u0647");
        words(14, "\u0686\u0647\u0627\u0631\u062f\u0647");
        words(15, "\u067e\u0627\u0646\u0632\u062f\u0647 \u067e\u0648\u0646\u0632\u062f\u0647");
        words(16, "\u0634\u0627\u0646\u0632\u062f\u0647");
        words(17, "\u0647\u0641\u062f\u0647");
        words(18, "\u0647\u062c\u062f\u0647 \u0647\u06cc\u062c\u062f\u0647");
        words(19, "\u0646\u0648\u0632\u062f\u0647");
        words(20, "\u0628\u06cc\u0633\u062a \u0639\u0634\u0631\u0648\u0646 \u0639\u0634\u0631\u06cc\u0646");
        words(30, "\u0633\u06cc \u062b\u0644\u0627\u062b\u0648\u0646 \u062b\u0644\u0627\u062b\u06cc\u0646");
        words(40, "\u0686\u0647\u0644 \u0627\u0631\u0628\u0639\u0648\u0646 \u0627\u0631\u0628\u0639\u06cc\u0646");
        words(50, "\u067e\u0646\u062c\u0627\u0647 \u062e\u0645\u0633\u0648\u0646 \u062e\u0645\u0633\u06cc\u0646");
        words(60, "\u0634\u0635\u062a \u0633\u062a\u0648\u0646 \u0633\u062a\u06cc\u0646");
        words(70, "\u0647\u0641\u062a\u0627\u062f \u0633\u0628\u0639\u0648\u0646 \u0633\u0628\u0639\u06cc\u0646");
        words(80, "\u0647\u0634\u062a\u0627\u062f \u062b\u0645\u0627\u0646\u0648\u0646 \u062b\u0645\u0627\u0646\u06cc\u0646");
        words(90, "\u0646\u0648\u062f \u062a\u0633\u0639\u0648\u0646 \u062a\u0633\u0639\u06cc\u0646");
        words(100, "\u0635\u062f \u0645\u0626\u0629 \u0645\u0627\u0626\u0647 \u0645\u0627\u06cc\u0629 \u0645\u0627\u06cc\u0647");
        words(200, "\u062f\u0648\u06cc\u0633\u062a \u0645\u0626\u062a\u0627\u0646 \u0645\u0626\u062a\u06cc\u0646 \u0645\u0627\u062a\u0627\u0646 \u0645\u0627\u062a\u06cc\u0646 \u0645\u0627\u0626\u062a\u0627\u0646 \u0645\u0627\u0626\u062a\u06cc\u0646");
        words(300, "\u0633\u06cc\u0635\u062f \u062b\u0644\u0627\u062b\u0645\u0626\u0629 \u062b\u0644\u0627\u062b\u0645\u0627\u0626\u0647");
        words(400, "\u0686\u0647\u0627\u0631\u0635\u062f \u0627\u0631\u0628\u0639\u0645\u0626\u0629 \u0627\u0631\u0628\u0639\u0645\u0627\u0626\u0647");
        words(500, "\u067e\u0627\u0646\u0635\u062f \u062e\u0645\u0633\u0645\u0626\u0629 \u062e\u0645\u0633\u0645\u0627\u0626\u0647");
        words(600, "\u0634\u0634\u0635\u062f \u0633\u062a\u0645\u0626\u0629 \u0633\u062a\u0645\u0627\u0626\u0647");
        words(700, "\u0647\u0641\u062a\u0635\u062f \u0633\u0628\u0639\u0645\u0626\u0629 \u0633\u0628\u0639\u0645\u0627\u0626\u0647");
        words(800, "\u0647\u0634\u062a\u0635\u062f \u062b\u0645\u0627\u0646\u0645\u0626\u0629 \u062b\u0645\u0627\u0646\u0645\u0627\u0626\u0647");
        words(900, "\u0646\u0647\u0635\u062f \u062a\u0633\u0639\u0645\u0626\u0629 \u062a\u0633\u0639\u0645\u0627\u0626\u0647");
        // These three values must match the multiplier test in numberAt; the 2,000 forms below do
        // not scale a preceding value.
        words(1_000, "\u0647\u0632\u0627\u0631 \u0627\u0644\u0641 \u0627\u0644\u0627\u0641");
        words(2_000, "\u0627\u0644\u0641\u0627\u0646 \u0627\u0644\u0641\u06cc\u0646");
        words(1_000_000, "\u0645\u06cc\u0644\u06cc\u0648\u0646 \u0645\u0644\u06cc\u0648\u0646 \u0645\u0644\u0627\u06cc\u06cc\u0646");
        words(2_000_000, "\u0645\u0644\u06cc\u0648\u0646\u0627\u0646 \u0645\u0644\u06cc\u0648\u0646\u06cc\u0646");
        words(1_000_000_000, "\u0645\u06cc\u0644\u06cc\u0627\u0631\u062f \u0645\u0644\u06cc\u0627\u0631 \u0645\u0644\u06cc\u0627\u0631\u0627\u062a \u0628\u0644\u06cc\u0646");

        // Currency words get English labels, so both languages produce the same label for the same
        // currency.
        labels(CURRENCIES, "dinar", "\u062f\u06cc\u0646\u0627\u0631 \u062f\u06cc\u0646\u0627\u0631\u0627 \u062f\u0646\u0627\u0646\u06cc\u0631 \u0627\u0644\u062f\u06cc\u0646\u0627\u0631 \u0627\u0644\u062f\u0646\u0627\u0646\u06cc\u0631");
        labels(CURRENCIES, "toman", "\u062a\u0648\u0645\u0627\u0646 \u062a\u0648\u0645\u0646 \u0627\u0644\u062a\u0648\u0645\u0627\u0646");
        labels(CURRENCIES, "rial", "\u0631\u06cc\u0627\u0644 \u0631\u06cc\u0627\u0644\u0627 \u0627\u0644\u0631\u06cc\u0627\u0644");
        labels(CURRENCIES, "dollar", "\u062f\u0644\u0627\u0631 \u062f\u0648\u0644\u0627\u0631 \u062f\u0648\u0644\u0627\u0631\u0627 \u062f\u0648\u0644\u0627\u0631\u0627\u062a \u0627\u0644\u062f\u0648\u0644\u0627\u0631");
        labels(CURRENCIES, "euro", "\u06cc\u0648\u0631\u0648 \u0627\u0644\u06cc\u0648\u0631\u0648");

        // Unit words from both languages share one English label per unit, which makes the
        // value:unit pairs comparable across texts.
        labels(UNITS, "room", "\u0627\u062a\u0627\u0642 \u0627\u062a\u0627\u0642\u0647\u0627 \u0627\u0637\u0627\u0642 \u063a\u0631\u0641\u0647 \u063a\u0631\u0641\u0629 \u063a\u0631\u0641 \u0627\u0644\u063a\u0631\u0641");
        labels(UNITS, "people", "\u0646\u0641\u0631 \u0646\u0641\u0631\u0627\u062a \u0634\u062e\u0635 \u0627\u0634\u062e\u0627\u0635 \u0627\u0634\u062e\u0627\u0635\u0627 \u0627\u0634\u062e\u0627\u0635\u06cc");
        labels(UNITS, "hour", "\u0633\u0627\u0639\u062a \u0633\u0627\u0639\u062a\u0647 \u0633\u0627\u0639\u0629 \u0633\u0627\u0639\u0627\u062a");
        labels(UNITS, "minute", "\u062f\u0642\u06cc\u0642\u0647 \u062f\u0642\u06cc\u0642\u0629 \u062f\u0642\u0627\u06cc\u0642 \u062f\u0642\u0627\u0626\u0642 \u062f\u0642\u0627\u064a\u0642");
        labels(UNITS, "night", "\u0634\u0628 \u0634\u0628\u0647\u0627 \u0644\u06cc\u0644 \u0644\u06cc\u0644\u0647 \u0644\u06cc\u0644\u0629 \u0644\u06cc\u0627\u0644\u06cc");
        labels(UNITS, "day", "\u0631\u0648\u0632 \u0631\u0648\u0632\u0647\u0627 \u06cc\u0648\u0645 \u06cc\u0648\u0645\u0627 \u0627\u06cc\u0627\u0645");
        labels(UNITS, "degree", "\u062f\u0631\u062c\u0647 \u062f\u0631\u062c\u0629 \u062f\u0631\u062c\u0627\u062a");
        labels(UNITS, "kilogram", "\u06a9\u06cc\u0644\u0648 \u06a9\u06cc\u0644\u0648\u06af\u0631\u0645 \u06a9\u06cc\u0644\u0648\u063a\u0631\u0627\u0645 \u06a9\u06cc\u0644\u0648\u063a\u0631\u0627\u0645\u0627\u062a");
        labels(UNITS, "milligram", "\u0645\u06cc\u0644\u06cc\u06af\u0631\u0645 \u0645\u0644\u06cc\u063a\u0631\u0627\u0645 \u0645\u0644\u06cc\u062c\u0631\u0627\u0645");
        // dual runs after the plain unit lists and reuses the same labels, so a dual word and a
        // number plus unit word produce equal "2:label" entries.
        dual("room", "\u063a\u0631\u0641\u062a\u0627\u0646 \u063a\u0631\u0641\u062a\u06cc\u0646");
        dual("people", "\u0634\u062e\u0635\u0627\u0646 \u0634\u062e\u0635\u06cc\u0646 \u0646\u0641\u0631\u06cc\u0646");
        dual("hour", "\u0633\u0627\u0639\u062a\u0627\u0646 \u0633\u0627\u0639\u062a\u06cc\u0646");
        dual("minute", "\u062f\u0642\u06cc\u0642\u062a\u0627\u0646 \u062f\u0642\u06cc\u0642\u062a\u06cc\u0646");
        dual("night", "\u0644\u06cc\u0644\u062a\u0627\u0646 \u0644\u06cc\u0644\u062a\u06cc\u0646");
        dual("day", "\u06cc\u0648\u0645\u0627\u0646 \u06cc\u0648\u0645\u06cc\u0646");
    }
}
