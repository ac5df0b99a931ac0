/*
 * Rewrites German and Persian spoken-style times, Euro amounts and one Persian phrase into a fixed
 * written form, and builds a separate comparison form to check whether two texts carry the same
 * numbers. forModel gives the display form: it converts quarter and half-hour phrases, and for
 * German it leaves those next to a day-period word untouched, then turns dotted clocks and
 * Euro/Cent pairs into numeric text. comparable starts from that output, reruns the clock steps
 * without the day-period guard, applies evening and night words as 24-hour shifts, and normalizes
 * dates and grouped amounts. numbersDiffer compares two such forms.
 */
package com.talrivia.milmmtpilot;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class GermanText {
    private GermanText(){}

    /**
     * Matches an H:MM or HH:MM clock that touches no other digit or colon; group 1 is the hour and
     * group 2 the minutes, and the evening patterns built from it rely on that numbering.
     */
    private static final String CLOCK="(?<![0-9:])([0-9]{1,2}):([0-5][0-9])(?![0-9:])";
    private static final String DIGITS="0-9٠-٩۰-۹";
    /**
     * With the guard on, a German half or quarter phrase sitting directly next to one of these
     * day-period phrases is skipped.
     */
    private static final String GERMAN_DAY_PERIOD="(?:nachts|morgens|vormittags|mittags|nachmittags|abends|(?:heute|morgen|gestern)\\h+(?:Abend|Nacht|Morgen|Nachmittag|Vormittag)|am\\h+(?:Abend|Morgen|Nachmittag|Vormittag)|in\\h+der\\h+Nacht|nach\\h+Mitternacht|morgen\\h+früh)";
    private static final String GERMAN_EVENING="(?:abends|nachmittags|am\\h+Abend|am\\h+Nachmittag)";
    private static final String GERMAN_NIGHT="(?:nachts|in\\h+der\\h+Nacht|nach\\h+Mitternacht)";
    /**
     * Word-to-hour tables built by hours; their keys are also joined into the hour alternation of
     * the half and quarter patterns.
     */
    private static final Map<String,Integer> PERSIAN_HOURS=hours("یک دو سه چهار پنج شش هفت هشت نه ده یازده دوازده");
    private static final Map<String,Integer> GERMAN_HOURS=hours("eins zwei drei vier fünf sechs sieben acht neun zehn elf zwölf");
    private static final Pattern PERSIAN_HALF=Pattern.compile("(?<![\\p{L}\\p{M}])ساعت\\h+"+
            "([0-9٠-٩۰-۹]{1,2}|"+String.join("|",PERSIAN_HOURS.keySet())+")"+
            "\\h+و\\h+نیم(?![\\p{L}\\p{M}\\p{N}\\u200c]|\\h+(?:دقیقه|ثانیه|ساعت))");
    /**
     * Group 1 keeps the preposition, group 2 is the hour and group 3 an optional trailing Uhr; the
     * lookahead rejects an hour followed by a letter, a digit or a decimal part such as .5.
     */
    private static final Pattern GERMAN_HALF=Pattern.compile("(?iu)\\b((?:um|gegen|ab|bis|vor|nach|ist)\\h+)halb\\h+"+
            "([0-9٠-٩۰-۹]{1,2}|"+String.join("|",GERMAN_HOURS.keySet())+")"+
            "(?![\\p{L}\\p{M}\\p{N}]|[.,:][0-9])(\\h+Uhr\\b)?");
    private static final Pattern GERMAN_QUARTER=Pattern.compile("(?iu)\\b((?:um|gegen|ab|bis|ist)\\h+)Viertel\\h+(vor|nach)\\h+"+
            "([0-9٠-٩۰-۹]{1,2}|"+String.join("|",GERMAN_HOURS.keySet())+")"+
            "(?![\\p{L}\\p{M}\\p{N}])(\\h+Uhr\\b)?");
    private static final Pattern PERSIAN_QUARTER=Pattern.compile("(?<![\\p{L}\\p{M}])ساعت\\h+"+
            "([0-9٠-٩۰-۹]{1,2}|"+String.join("|",PERSIAN_HOURS.keySet())+")"+
            "\\h+و\\h+ربع(?![\\p{L}\\p{M}])");
    private static final Pattern PERSIAN_BEFORE_QUARTER=Pattern.compile(
            "(?<![\\p{L}\\p{M}])ساعت\\h+(?:یک\\h+)?ربع\\h+به\\h+"+
            "([0-9٠-٩۰-۹]{1,2}|"+String.join("|",PERSIAN_HOURS.keySet())+")"+
            "(?![\\p{L}\\p{M}\\p{N}])");
    /**
     * Anchored at $, so a search in a region that ends at a match start finds only a period phrase
     * directly before that match.
     */
    private static final Pattern GERMAN_PERIOD_BEFORE=Pattern.compile(
            "(?iu)\\b(?:"+GERMAN_DAY_PERIOD+")\\b\\h*$");
    /**
     * Used with lookingAt from a match end, so only a period phrase directly after the match
     * counts.
     */
    private static final Pattern GERMAN_PERIOD_AFTER=Pattern.compile(
            "(?iu)\\h+(?:"+GERMAN_DAY_PERIOD+")\\b");
    private static final Pattern PERSIAN_ALLERGY=Pattern.compile(
            "((?<![\\p{L}\\p{M}])به\\h+پنی(?:\\u200c|\\h+)?سیلین\\h+)حساسیت"
                    +"(?=\\h+(?:ن?دار(?:م|ید|د|ند|یم|ی))(?![\\p{L}\\p{M}]))");
    /**
     * Dotted clock before Uhr, hours 0-23: 14.30 Uhr becomes 14:30 Uhr, and the lookbehind keeps
     * it from firing inside longer numbers.
     */
    private static final Pattern GERMAN_DOT_CLOCK=Pattern.compile("(?i)(?<![0-9.,\\-:])([01]?[0-9]|2[0-3])\\.([0-5][0-9])(?=\\h+Uhr\\b)");
    private static final Pattern PERSIAN_EVENING_CLOCK=Pattern.compile(CLOCK+"(?:\\h+دقیقه)?\\h+(عصر|شب)(?![\\p{L}\\p{M}])");
    private static final Pattern GERMAN_EVENING_AFTER=Pattern.compile(
            "(?iu)"+CLOCK+"(?:\\h+Uhr)?\\h+"+GERMAN_EVENING+"\\b");
    private static final Pattern GERMAN_EVENING_BEFORE=Pattern.compile(
            "(?iu)\\b"+GERMAN_EVENING+"\\h+(?:um\\h+)?"+CLOCK);
    private static final Pattern GERMAN_NIGHT_AFTER=Pattern.compile(
            "(?iu)(?<![0-9:])12:([0-5][0-9])(?![0-9:])(?:\\h+Uhr)?\\h+"+GERMAN_NIGHT+"\\b");
    private static final Pattern GERMAN_NIGHT_BEFORE=Pattern.compile(
            "(?iu)\\b"+GERMAN_NIGHT+"\\h+(?:(?:um|gegen|ab|bis|vor|nach)\\h+)?12:([0-5][0-9])(?![0-9:])");
    /**
     * Leading zeros sit outside the groups, so 03.04.2024 here and 03/04/2024 in SLASH_DATE both
     * rewrite to 3/4/2024.
     */
    private static final Pattern GERMAN_DOT_DATE=Pattern.compile("(?<![0-9./])0?([1-9]|[12][0-9]|3[01])\\.0?([1-9]|1[0-2])\\.([0-9]{4})(?![0-9/]|\\.[0-9])");
    private static final Pattern SLASH_DATE=Pattern.compile("(?<![0-9./])0?([1-9]|[12][0-9]|3[01])/0?([1-9]|1[0-2])/([0-9]{4})(?![0-9/]|\\.[0-9])");
    /**
     * A thousands-grouped number followed by a comma decimal or Euro; comparable deletes its dots,
     * so 1.250,50 becomes 1250,50.
     */
    private static final Pattern GERMAN_GROUPED_AMOUNT=Pattern.compile("(?iu)(?<![0-9.,:/])([1-9][0-9]{0,2}(?:\\.[0-9]{3})+)(?=,[0-9]+(?![0-9,:/]|\\.[0-9])|\\h*(?:Euro\\b|€))");
    /**
     * Group 1 is the euros; the cents come from group 2 (before Cent, optionally after und) or
     * from group 3 (two bare digits that end the clause).
     */
    private static final Pattern GERMAN_CENTS=Pattern.compile("(?iu)(?<![0-9.,:/])([0-9]+)\\h+Euro\\h+(?:(?:und\\h+)?([0-9]{1,2})\\h+Cent\\b|([0-9]{2})(?=\\h*(?:$|[!?;]|[.,](?![0-9]))))");
    private static final Pattern PERSIAN_CENTS=Pattern.compile("(?<![0-9.,:/])([0-9]+)\\h+یورو\\h+(?:و\\h+)?([0-9]{1,2})\\h+سنت(?![\\p{L}\\p{M}])");

    /**
     * Maps each space-separated word to its 1-based position, so the first word gives 1 and the
     * twelfth gives 12.
     */
    private static Map<String,Integer> hours(String words){
        Map<String,Integer> values=new HashMap<>();
        String[] names=words.split(" ");
        for(int index=0;index<names.length;index++)values.put(names[index],index+1);
        return values;
    }

    /**
     * Any model other than Persian or German gets the text back unchanged.
     */
    static String forModel(String model,String text){
        if(model.equals("Persian")){
            String clock=quarterClock(
                    quarterClock(text,PERSIAN_QUARTER,PERSIAN_HOURS,false),
                    PERSIAN_BEFORE_QUARTER,PERSIAN_HOURS,false);
            clock=halfClock(clock,PERSIAN_HALF,PERSIAN_HOURS,true,false);
            // Replaces the word after the penicillin phrase and keeps the prefix from group 1; the
            // verb is only matched in a lookahead, so it stays as written.
            return PERSIAN_ALLERGY.matcher(clock).replaceAll("$1آلرژی");
        }
        if(!model.equals("German"))return text;
        String clock=quarterClock(text,GERMAN_QUARTER,GERMAN_HOURS,true);
        clock=halfClock(clock,GERMAN_HALF,GERMAN_HOURS,false,true);
        clock=GERMAN_DOT_CLOCK.matcher(clock).replaceAll("$1:$2");
        return cents(clock,GERMAN_CENTS,",","Euro");
    }

    private static String halfClock(String text,Pattern pattern,Map<String,Integer> hours,boolean persian,
                                    boolean germanNumericClock){
        Matcher match=pattern.matcher(text);
        StringBuffer output=new StringBuffer();
        while(match.find()){
            // A skipped match is not lost: the next appendReplacement or appendTail copies its
            // text unchanged.
            if(germanNumericClock&&
                    (GERMAN_PERIOD_BEFORE.matcher(text).region(0,match.start()).find()||
                            GERMAN_PERIOD_AFTER.matcher(text).region(match.end(),text.length()).lookingAt()))
                continue;
            // Persian patterns hold the hour in group 1 and German ones in group 2; lowercasing
            // lets a capitalized Zwölf find its table entry.
            String hourText=match.group(persian?1:2).toLowerCase(Locale.ROOT);
            String digitHour=TextTools.asciiDigits(hourText,'.');
            Integer hour=hours.get(hourText);
            // A word missing from the table falls back to a numeric hour when the digit helper's
            // result starts with a digit.
            if(hour==null&&Character.isDigit(digitHour.charAt(0)))hour=Integer.valueOf(digitHour);
            // German accepts 1-12 and Persian 1-23; anything else, including 0, is left as spoken.
            if(hour==null||hour<1||hour>(persian?23:12))continue;
            String replacement;
            if(persian){
                // Persian keeps the stated hour, so hour 8 gives 8:30 before the digit shift.
                String digits=hour+":30";
                StringBuilder persianTime=new StringBuilder("ساعت ");
                // shift ASCII digits to Extended Arabic-Indic digits
                for(char value:digits.toCharArray())persianTime.append(value==':'?':':(char)(value+1728));
                replacement=persianTime.toString();
            }else{
                // German halb counts toward the next hour: halb drei is 2:30, and halb eins wraps
                // to 12:30.
                int displayedHour=hour==1?12:hour-1;
                String suffix=match.group(3)==null?"":match.group(3);
                replacement=match.group(1)+displayedHour+":30"+suffix;
            }
            // quoteReplacement stops a $ or backslash in the kept preposition from being read as a
            // group reference.
            match.appendReplacement(output,Matcher.quoteReplacement(replacement));
        }
        return match.appendTail(output).toString();
    }

    private static String quarterClock(String text,Pattern pattern,Map<String,Integer> hours,
                                       boolean germanNumericClock){
        // The pattern's identity decides German versus Persian handling, so only the quarter
        // constants fit here.
        boolean german=pattern==GERMAN_QUARTER;
        Matcher match=pattern.matcher(text);
        StringBuffer output=new StringBuffer();
        while(match.find()){
            if(german&&germanNumericClock&&
                    (GERMAN_PERIOD_BEFORE.matcher(text).region(0,match.start()).find()||
                            GERMAN_PERIOD_AFTER.matcher(text).region(match.end(),text.length()).lookingAt()))
                continue;
            String hourText=match.group(german?3:1).toLowerCase(Locale.ROOT);
            String digitHour=TextTools.asciiDigits(hourText,'.');
            Integer hour=hours.get(hourText);
            if(hour==null&&Character.isDigit(digitHour.charAt(0)))hour=Integer.valueOf(digitHour);
            // Unlike halfClock, 0 is accepted; German caps the hour at 12 and Persian at 23.
            if(hour==null||hour<0||hour>(german?12:23))continue;
            boolean subtractQuarter=pattern==PERSIAN_BEFORE_QUARTER||
                    (german&&match.group(2).equalsIgnoreCase("vor"));
            // Before-quarter forms go back an hour: Viertel vor 3 gives 2:45, vor 1 gives 12:45
            // and vor 0 gives 23:45, while Viertel nach 3 stays 3:15.
            if(subtractQuarter)hour=hour==1?12:hour==0?23:hour-1;
            String clock=hour+(subtractQuarter?":45":":15");
            String replacement;
            if(german){
                String suffix=match.group(4)==null?"":match.group(4);
                replacement=match.group(1)+clock+suffix;
            }else{
                StringBuilder persianTime=new StringBuilder("ساعت ");
                // shift ASCII digits to Extended Arabic-Indic digits
                for(char value:clock.toCharArray())persianTime.append(value==':'?':':(char)(value+1728));
                replacement=persianTime.toString();
            }
            match.appendReplacement(output,Matcher.quoteReplacement(replacement));
        }
        return match.appendTail(output).toString();
    }

    /**
     * A one-digit cent value is zero-padded, so with a comma separator 5 Euro und 3 Cent becomes
     * 5,03 Euro.
     */
    private static String cents(String text,Pattern pattern,String decimal,String unit){
        Matcher match=pattern.matcher(text);
        StringBuffer output=new StringBuffer();
        while(match.find()){
            String cents=match.group(match.group(2)==null?3:2);
            match.appendReplacement(output,Matcher.quoteReplacement(match.group(1)+decimal+
                    (cents.length()==1?"0":"")+cents+" "+unit));
        }
        return match.appendTail(output).toString();
    }

    /**
     * When an evening word sits next to the clock, an hour of 1-12 moves 12 later. The whole match
     * is replaced, so 8:15 Uhr abends becomes 20:15 and the words are dropped.
     */
    private static String eveningClock(String text,Pattern pattern){
        Matcher match=pattern.matcher(text);
        StringBuffer output=new StringBuffer();
        while(match.find()){
            int hour=Integer.parseInt(match.group(1));
            if(hour<1||hour>12)continue;
            int converted=hour+12;
            // 12 stays 12, except that with the Persian night word it becomes 0, so 12:10 turns
            // into 0:10.
            if(hour==12)converted=pattern==PERSIAN_EVENING_CLOCK&&"شب".equals(match.group(3))?0:12;
            match.appendReplacement(output,converted+":"+match.group(2));
        }
        return match.appendTail(output).toString();
    }

    /**
     * Builds a number-only view that drops wording; in this class only numbersDiffer consumes it.
     */
    private static String comparable(String model,String text){
        String base=TextTools.asciiDigits(TextTools.ungroupArabicDigits(forModel(model,text)),'.');
        String converted;
        if(model.equals("German")){
            // This second pass runs with the day-period guard off, so phrases forModel skipped are
            // converted and the evening rules can then shift them: um halb acht abends becomes um
            // 7:30 abends and then um 19:30.
            String clock=halfClock(quarterClock(base,GERMAN_QUARTER,GERMAN_HOURS,false),
                    GERMAN_HALF,GERMAN_HOURS,false,false);
            clock=GERMAN_DOT_CLOCK.matcher(clock).replaceAll("$1:$2");
            clock=eveningClock(eveningClock(clock,GERMAN_EVENING_BEFORE),GERMAN_EVENING_AFTER);
            // A 12:MM next to a night word becomes 00:MM; the night word and any preposition
            // between them are removed.
            clock=GERMAN_NIGHT_BEFORE.matcher(clock).replaceAll("00:$1");
            clock=GERMAN_NIGHT_AFTER.matcher(clock).replaceAll("00:$1");
            String dateForm=GERMAN_DOT_DATE.matcher(clock).replaceAll("$1/$2/$3");
            Matcher grouped=GERMAN_GROUPED_AMOUNT.matcher(dateForm);
            StringBuffer plainAmounts=new StringBuffer();
            while(grouped.find())grouped.appendReplacement(plainAmounts,
                    grouped.group(1).replace(".",""));
            converted=grouped.appendTail(plainAmounts).toString();
        }
        else converted=cents(eveningClock(base,PERSIAN_EVENING_CLOCK),
                PERSIAN_CENTS,".","یورو");
        String dates=SLASH_DATE.matcher(converted).replaceAll("$1/$2/$3");
        dates=GermanQuantities.normalize(model,dates);
        // A final cents pass with a dot separator catches any Euro/Cent pairs that are still left.
        return cents(dates,model.equals("German")?GERMAN_CENTS:PERSIAN_CENTS,
                ".",model.equals("German")?"Euro":"یورو");
    }

    /**
     * Source and target name the models for generated and expected; the result is true when the
     * extracted numbers differ or the measurement results are unequal.
     */
    static boolean numbersDiffer(String source,String generated,String target,String expected){
        String first=comparable(source,generated);
        String second=comparable(target,expected);
        return TextTools.numbersDiffer(first,second)||
                !GermanQuantities.measurements(first).equals(GermanQuantities.measurements(second));
    }
}
