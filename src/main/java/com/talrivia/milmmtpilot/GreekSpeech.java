package com.talrivia.milmmtpilot;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Greek number words and the split of a text into spoken parts with pauses between them. */
final class GreekSpeech {
    private static final String[] UNITS = {"μηδέν", "ένα", "δύο", "τρία", "τέσσερα", "πέντε",
            "έξι", "επτά", "οκτώ", "εννέα", "δέκα", "έντεκα", "δώδεκα", "δεκατρία",
            "δεκατέσσερα", "δεκαπέντε", "δεκαέξι", "δεκαεπτά", "δεκαοκτώ", "δεκαεννέα"};
    private static final String[] TENS = {"είκοσι", "τριάντα", "σαράντα", "πενήντα"};
    /** A run of sentence or clause marks with any closing quotes, and the space after it. */
    private static final Pattern BREAK = Pattern.compile("([.!?;…]+|[,:·\u0387])[»”\"')]*\\s*");
    private static final int SENTENCE_PAUSE_MS = 350, CLAUSE_PAUSE_MS = 150;

    static final class Part {
        final String text;
        final float speedScale;
        final int pauseMs;

        Part(String text, float speedScale, int pauseMs) {
            this.text = text;
            this.speedScale = speedScale;
            this.pauseMs = pauseMs;
        }
    }

    private GreekSpeech() {}

    /** Neuter forms for 0 to 59, for example 21 gives "είκοσι ένα". */
    static String integer(int value) {
        if (value < 20) return UNITS[value];
        String tens = TENS[value / 10 - 2];
        return value % 10 == 0 ? tens : tens + " " + UNITS[value % 10];
    }

    /**
     * Splits after sentence ends (".", "!", "?", Greek question mark ";", "…") and clause ends
     * (",", ":", "·"). A period between digits, as in "3.5", does not split.
     */
    static List<Part> plan(String text) {
        List<Part> parts = new ArrayList<>();
        Matcher match = BREAK.matcher(text);
        int start = 0;
        while (match.find()) {
            if (match.end() < text.length() && match.start() > 0 &&
                    Character.isDigit(text.charAt(match.start() - 1)) &&
                    Character.isDigit(text.charAt(match.end()))) continue;
            add(parts, text.substring(start, match.end()),
                    match.group(1).matches("[,:·\u0387]") ? CLAUSE_PAUSE_MS : SENTENCE_PAUSE_MS);
            start = match.end();
        }
        add(parts, text.substring(start), 0);
        if (!parts.isEmpty()) {
            Part last = parts.remove(parts.size() - 1);
            parts.add(new Part(last.text, last.speedScale, 0));
        }
        return parts;
    }

    private static void add(List<Part> parts, String piece, int pauseMs) {
        String trimmed = piece.trim();
        // Pieces of punctuation alone are dropped as well as blank ones.
        if (trimmed.codePoints().anyMatch(Character::isLetterOrDigit)) {
            parts.add(new Part(trimmed, 1f, pauseMs));
        }
    }
}
