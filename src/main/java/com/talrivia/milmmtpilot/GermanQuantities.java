/*
 * Rewrites German or Persian number words as digits, then turns each number-plus-unit mass or
 * volume into a token counted in milligrams or millilitres. normalize() runs words() first, so
 * "zwei Kilo" becomes "2 Kilo" and then "mass_mg:2000000"; measurements() then pulls those tokens
 * back out. The static block fills the lookup maps once, and they feed both the German parser and
 * the Persian sequence pattern. For any other language only the digit-and-unit step applies.
 */
package com.talrivia.milmmtpilot;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class GermanQuantities {

    /**
     * Longer spellings come before their prefixes ("kilogramm" before "kilo", "gramm" before "g")
     * so the alternation takes the whole word. The Persian two-part units allow whitespace inside,
     * which normalize() removes before its switch.
     */
    private static final String MEASURE_UNIT = "milligramm|milliliter|kilogramm|gramm|liter|kilo|mg|ml|kg|g|l|میلی\\s*گرم|کیلو\\s*گرم|گرم|میلی\\s*لیتر|لیتر|کیلو";
    private static final Map<String, Integer> DE = new HashMap<>();
    private static final Map<String, Integer> FA = new HashMap<>();
    private static final Map<String, Integer> ORDINALS = new HashMap<>();
    private static final Pattern WORD = Pattern.compile("(?<![\\p{L}\\p{M}])[\\p{L}\\p{M}]+(?![\\p{L}\\p{M}])");
    /**
     * The lookbehind stops a number from matching when it is glued to a letter, digit or
     * separator. Group 1 is the signed number, with any mix of '.' and ',' groups, and group 2 is
     * the unit.
     */
    private static final Pattern MEASURE = Pattern.compile(
            "(?iu)(?<![\\p{L}\\p{N}.,])([-+]?[0-9]+(?:[.,][0-9]+)*)\\h*("
                    + MEASURE_UNIT + ")(?![\\p{L}\\p{M}])");
    /**
     * Anchored at the text that follows a match. Besides the mass and volume units it accepts
     * currency, clock and degree words, so "ein Euro" still gets a digit even though normalize()
     * converts only mass and volume.
     */
    private static final Pattern EXPLICIT_UNIT = Pattern.compile("(?iu)^\\h*(?:" + MEASURE_UNIT
            + "|euro|cent|یورو|سنت|Uhr|ساعت|درجه|grad)(?![\\p{L}\\p{M}])");
    private static final Pattern FA_SEQUENCE;
    static {
        String[] de = {"null", "eins", "zwei", "drei", "vier", "fünf", "sechs", "sieben", "acht", "neun",
                "zehn", "elf", "zwölf", "dreizehn", "vierzehn", "fünfzehn", "sechzehn", "siebzehn", "achtzehn", "neunzehn"};
        String[] fa = {"صفر", "یک", "دو", "سه", "چهار", "پنج", "شش", "هفت", "هشت", "نه", "ده", "یازده",
                "دوازده", "سیزده", "چهارده", "پانزده", "شانزده", "هفده", "هجده", "نوزده"};
        // Both arrays hold 20 entries whose index is their value, so one loop fills 0 to 19 for
        // each language.
        for (int i = 0; i < de.length; i++) { DE.put(de[i], i); FA.put(fa[i], i); }
        for (String s : new String[]{"ein", "eine", "einen", "einem", "einer", "eines"}) DE.put(s, 1);
        String[] de10 = {"zwanzig", "dreißig", "vierzig", "fünfzig", "sechzig", "siebzig", "achtzig", "neunzig"};
        String[] fa10 = {"بیست", "سی", "چهل", "پنجاه", "شصت", "هفتاد", "هشتاد", "نود"};
        String[] faHundreds = {"صد", "دویست", "سیصد", "چهارصد", "پانصد", "ششصد", "هفتصد", "هشتصد", "نهصد"};
        for (int i = 0; i < de10.length; i++) { DE.put(de10[i], (i + 2) * 10); FA.put(fa10[i], (i + 2) * 10); }
        // ASCII spellings without ß or umlauts, for text typed without them.
        DE.put("dreissig", 30); DE.put("funf", 5); DE.put("zwolf", 12); DE.put("funfzehn", 15); DE.put("funfzig", 50);
        for (int i = 0; i < faHundreds.length; i++) FA.put(faHundreds[i], (i + 1) * 100);
        FA.put("هزار", 1000);
        String[] ord = {"اول", "دوم", "سوم", "چهارم", "پنجم", "ششم", "هفتم", "هشتم", "نهم", "دهم",
                "یازدهم", "دوازدهم", "سیزدهم", "چهاردهم", "پانزدهم", "شانزدهم", "هفدهم", "هجدهم", "نوزدهم", "بیستم"};
        for (int i = 0; i < ord.length; i++) ORDINALS.put(ord[i], i + 1);
        ORDINALS.put("یکم", 1);
        Set<String> tokens = new HashSet<>(FA.keySet());
        tokens.addAll(ORDINALS.keySet());
        tokens.add("نیم");
        List<String> sorted = new ArrayList<>(tokens);
        // Sorting longest first means that where one token is a prefix of another, the longer one
        // is tried first.
        sorted.sort(Comparator.comparingInt(String::length).reversed());
        String group = "(?:" + String.join("|", sorted) + ")";
        // Matches a run of number tokens separated by horizontal space, with an optional "و"
        // between tokens, so a whole spoken number is handled as one match.
        FA_SEQUENCE = Pattern.compile("(?<![\\p{L}\\p{M}])" + group
                + "(?:\\h+(?:و\\h+)?" + group + ")*(?![\\p{L}\\p{M}])");
    }

    private GermanQuantities() {
    }

    /**
     * Parses lowercase compounds recursively, splitting first on "tausend", then "hundert", then
     * "und". Example: "zweitausenddreihundertvierzig" gives head 2 and tail "dreihundertvierzig"
     * (3*100+40=340), so 2*1000+340=2340. A bare "tausend" or "hundert" counts a head of 1.
     */
    private static Integer german(String text) {
        Integer out = DE.get(text);
        if (out != null) return out;
        int i = text.indexOf("tausend");
        if (i >= 0) {
            Integer head = i == 0 ? Integer.valueOf(1) : german(text.substring(0, i));
            Integer tail = text.endsWith("tausend") ? Integer.valueOf(0) : german(text.substring(i + 7));
            if (head != null && head > 0 && head < 1000 && tail != null && tail < 1000)
                return head * 1000 + tail;
            return null;
        }
        i = text.indexOf("hundert");
        if (i >= 0) {
            // The head is looked up directly rather than parsed, so only 1 to 9 hundreds are
            // accepted.
            Integer head = i == 0 ? Integer.valueOf(1) : DE.get(text.substring(0, i));
            Integer tail = text.endsWith("hundert") ? Integer.valueOf(0) : german(text.substring(i + 7));
            if (head != null && head > 0 && head < 10 && tail != null && tail < 100)
                return head * 100 + tail;
            return null;
        }
        i = text.indexOf("und");
        // Requiring i > 0 means a units word must precede "und", as in "einundzwanzig" = 1+20.
        if (i > 0) {
            Integer units = DE.get(text.substring(0, i));
            Integer tens = DE.get(text.substring(i + 3));
            if (units != null && units > 0 && units < 10 && tens != null && tens >= 20 && tens % 10 == 0)
                return units + tens;
        }
        return null;
    }

    /**
     * Suffixes are tried longest first, and a failed stem falls through to shorter ones. For
     * "ersten", "sten" leaves "er", which fails, and then "ten" leaves "ers", which returns 1.
     */
    private static Integer germanOrdinal(String text) {
        for (String suffix : new String[]{"sten", "ster", "stes", "stem", "ste", "ten", "ter", "tes", "tem", "te"}) {
            if (text.endsWith(suffix)) {
                String stem = text.substring(0, text.length() - suffix.length());
                if (stem.equals("ers")) return 1;
                if (stem.equals("drit")) return 3;
                if (stem.equals("sieb")) return 7;
                if (stem.equals("ach")) return 8;
                Integer value = german(stem);
                if (value != null) return value;
            }
        }
        return null;
    }

    /**
     * Replaces each number word, or each Persian number phrase, with its digits. Cases that read
     * as ordinary words (a bare value of 1, Persian 9 or one-half) are kept unless a unit follows.
     */
    private static String words(String language, String content) {
        boolean german = language.equals("German");
        if (!german && !language.equals("Persian"))
            return content;
        Pattern pattern = german ? WORD : FA_SEQUENCE;
        if (!german)
            content = content.replace('\u200c', ' ');
        Matcher matcher = pattern.matcher(content);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String word = matcher.group().toLowerCase(Locale.ROOT);
            boolean unitNext = EXPLICIT_UNIT.matcher(content.substring(matcher.end())).find();
            String replacement = null;
            if (german) {
                Integer value = german(word);
                // The whole word is replaced, so "dreimal" becomes "3" and the suffix disappears.
                if (value == null && word.endsWith("mal")) value = german(word.substring(0, word.length() - 3));
                boolean ordinal = false;
                if (value == null) {
                    value = germanOrdinal(word);
                    ordinal = value != null;
                }
                // A value of 1 is converted only before a unit or as an ordinal, so "eine Frage"
                // stays as words while "ein Gramm" becomes "1 Gramm". "halb" forms become 0.5 only
                // before a unit.
                if (value != null && (value != 1 || unitNext || ordinal)) replacement = value.toString();
                else if (word.matches("halb(?:e|en|em|er|es)?") && unitNext) replacement = "0.5";
            } else {
                String[] tokens = word.split("\\h+");
                BigDecimal value = persian(tokens);
                // Single tokens worth 9, 1 or one-half, which are converted only before a unit or
                // right after "ساعت".
                boolean solitary = tokens.length == 1 && (word.equals("نه") || word.equals("یک") || word.equals("نیم"));
                boolean clock = content.substring(0, matcher.start()).matches("(?s).*ساعت\\h*$");
                // The 9 word followed by "ساعت" and an hour value is left as written.
                boolean hourValue = word.equals("نه") && content.substring(matcher.end())
                        .matches("(?s)^\\h+ساعت\\h+(?:[0-9]|یک|دو|سه|چهار|پنج|شش|هفت|هشت|نه|ده|یازده|دوازده).*");
                if (value != null && !hourValue && (!solitary || unitNext || clock))
                    replacement = value.stripTrailingZeros().toPlainString();
                else if (value == null && tokens.length > 1) {
                    Matcher inner = WORD.matcher(matcher.group());
                    StringBuffer phrase = new StringBuffer();
                    while (inner.find()) {
                        Integer innerValue = FA.get(inner.group());
                        if (innerValue == null) innerValue = ORDINALS.get(inner.group());
                        if (innerValue != null && innerValue != 1 && !inner.group().equals("نه"))
                            inner.appendReplacement(phrase, innerValue.toString());
                    }
                    replacement = inner.appendTail(phrase).toString();
                }
            }
            if (replacement != null)
                matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        return matcher.appendTail(out).toString();
    }

    /**
     * Adds token values while requiring each one below the thousand mark to be smaller than the
     * one before it. Example: tokens for 300, و, 20, و, 5 give 300, then 320, then 325. A leading
     * 2 followed by 1000 and 500 gives 2000+500=2500. It returns null when any token is unknown or
     * out of order.
     */
    private static BigDecimal persian(String[] tokens) {
        int scale = 10000;
        int total = 0;
        int group = 0;
        boolean any = false, fraction = false;
        for (String token : tokens) {
            if (token.equals("و")) continue;
            // The half token must be the last one. Anything after it rejects the phrase.
            if (fraction) return null;
            if (token.equals("نیم")) {
                any = true;
                fraction = true;
                continue;
            }
            Integer value = FA.get(token);
            if (value == null) value = ORDINALS.get(token);
            if (value == null) return null;
            if (value == 1000) {
                // A bare 1000 token counts as one thousand, and the group collected so far becomes
                // its multiplier.
                if (group == 0) group = 1;
                total += group * 1000;
                group = 0;
                scale = 1000;
                any = true;
            } else {
                if (any && value >= scale) return null;
                // After a value under 20, only a thousand or a half may follow, so two
                // single-digit tokens such as 5 then 3 are rejected.
                if (any && scale < 20) return null;
                group += value;
                scale = value;
                any = true;
            }
        }
        return any ? BigDecimal.valueOf(total + group).add(fraction
                ? new BigDecimal("0.5") : BigDecimal.ZERO) : null;
    }

    /**
     * Example: German "1.500,5 g" drops the grouping dot to give "1500,5", then "1500.5" times
     * 1000 becomes "mass_mg:1500500". Outside German, "1.500 kg" reads as 1.5 kg and becomes
     * "mass_mg:1500000".
     */
    static String normalize(String language, String content) {
        content = words(language, content);
        Matcher matcher = MEASURE.matcher(content);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String value = matcher.group(1);
            String unit = matcher.group(2).toLowerCase(Locale.ROOT).replaceAll("\\s+", "");
            if (language.equals("German") && value.matches("[-+]?[0-9]{1,3}(?:\\.[0-9]{3})+(?:,[0-9]+)?"))
                value = value.replace(".", "");
            else if (value.chars().filter(c -> c == '.' || c == ',').count() > 1) continue;
            BigDecimal number;
            try {
                number = new BigDecimal(value.replace(',', '.'));
            } catch (NumberFormatException ignored) {
                continue;
            }
            int factor;
            String kind;
            switch (unit) {
                case "mg": case "میلیگرم": case "milligramm": {
                    factor = 1; kind = "mass_mg"; break;
                } case "g": case "گرم": case "gramm": {
                    factor = 1000; kind = "mass_mg"; break;
                } case "kg": case "کیلوگرم": case "kilogramm": {
                    factor = 1000000; kind = "mass_mg"; break;
                } case "کیلو": case "kilo": {
                    factor = 1000000; kind = "mass_mg"; break;
                } case "ml": case "میلیلیتر": case "milliliter": {
                    factor = 1; kind = "volume_ml"; break;
                } default: {
                    factor = 1000; kind = "volume_ml"; break;
                }
            }
            matcher.appendReplacement(out, kind + ":" + number.multiply(BigDecimal.valueOf(factor))
                    .stripTrailingZeros().toPlainString());
        }
        return matcher.appendTail(out).toString();
    }

    /**
     * Expects text from normalize(). It returns the tokens in the order they appear, each keeping
     * its sign and any decimal part.
     */
    static List<String> measurements(String text) {
        List<String> out = new ArrayList<>();
        Matcher matcher = Pattern.compile("(?:mass_mg|volume_ml):[-+]?[0-9]+(?:\\.[0-9]+)?").matcher(text);
        while (matcher.find()) out.add(matcher.group());
        return out;
    }
}
