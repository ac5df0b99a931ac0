/*
 * Provides the helpers for speech output. pitch estimates a speaker's pitch from audio, and female
 * uses that estimate when the mode is "auto". spokenText normalizes German text for speaking.
 * chunks cuts text into pieces of about 100 characters at natural break points.
 */
package com.talrivia.milmmtpilot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

final class VoiceStyle {
    /**
     * A period after a number, a single letter or one of these abbreviations, as in "Dr." or "3.",
     * does not count as a sentence end.
     */
    private static final Pattern ABBREVIATION_OR_ORDINAL = Pattern.compile(
            "(?iu)(?<!\\p{L})(?:\\p{Nd}+|\\p{L}|Dr|Prof|Dipl|ca|bzw|ggf|Nr|vgl|Abb|Abs|Art)\\.$");

    /**
     * Expects interleaved left/right samples at 8 kHz. Returns the estimated pitch in Hz, or 0
     * when the audio is too short, too quiet, unvoiced or unsteady.
     */
    static double pitch(float[] resampledLeftRight) {
        int rate = 8_000;
        // 320 samples per channel is 40 ms. Frames start every 320 array entries, which is 20 ms
        // of stereo, so neighbouring frames overlap by half.
        int frameSamples = rate * 40 / 1_000;
        if (resampledLeftRight.length < frameSamples * 2) return 0;
        List<Double> voiced = new ArrayList<>();
        // This is the count of complete 640-entry frames. For example, 32,000 entries (2 s) give
        // (32,000 − 640) / 320 + 1 = 99 frames.
        int frames = Math.max(
                0, (resampledLeftRight.length - frameSamples * 2) / frameSamples + 1);
        // Analysis is capped at about 120 frames by skipping. For example, 1,000 frames give a
        // stride of 9, so 112 frames are analysed.
        int stride = Math.max(1, (frames + 119) / 120);
        // Lags from 20 to 114 samples cover roughly 400 Hz down to 70 Hz.
        int minLag = rate / 400;
        int maxLag = rate / 70;
        double[] mono = new double[frameSamples];
        double[] prefix = new double[frameSamples + 1];
        double[] correlation = new double[maxLag + 1];
        for (int frame = 0; frame < frames; frame += stride) {
            double sum = 0;
            for (int i = 0; i < frameSamples; i++) {
                int source = frame * frameSamples + i * 2;
                mono[i] = (resampledLeftRight[source] +
                        resampledLeftRight[source + 1]) * 0.5;
                sum += mono[i];
            }
            double mean = sum / frameSamples;
            for (int i = 0; i < frameSamples; i++) {
                mono[i] -= mean;
                // prefix[k] holds the energy of the first k centred samples, so the energy of each
                // overlap takes constant time.
                prefix[i + 1] = prefix[i] + mono[i] * mono[i];
            }
            // A mean square below 25e-6, which is an RMS below 0.005, counts as silence.
            if (prefix[frameSamples] / frameSamples < 25e-6) continue;
            double best = -1;
            for (int lag = minLag; lag <= maxLag; lag++) {
                int overlap = frameSamples - lag;
                double left = prefix[overlap];
                double right = prefix[frameSamples] - prefix[lag];
                double product = 0;
                for (int i = 0; i < overlap; i++) product += mono[i] * mono[i + lag];
                // This is the normalized correlation of the frame with itself shifted by lag, in
                // the range −1 to 1. The floor avoids division by zero.
                correlation[lag] = product / Math.sqrt(Math.max(1e-20, left * right));
                best = Math.max(best, correlation[lag]);
            }
            if (best < .78) continue;
            // Takes the first local peak within 5% of the best, not the best itself, so a multiple
            // of the true period does not halve the estimate. For example, a peak at lag 40 gives
            // 8000 / 40 = 200 Hz.
            for (int lag = minLag + 1; lag < maxLag; lag++) {
                if (correlation[lag] >= Math.max(.78, best * .95) &&
                        correlation[lag] >= correlation[lag - 1] &&
                        correlation[lag] > correlation[lag + 1]) {
                    voiced.add((double) rate / lag);
                    break;
                }
            }
        }
        // At least 8 voiced frames are needed. The median is the upper middle value for even
        // counts, and at least 65% of the estimates must lie within 20% of it.
        if (voiced.size() < 8) return 0;
        Collections.sort(voiced);
        double median = voiced.get(voiced.size() / 2);
        long stable = voiced.stream().filter(
                value -> Math.abs(value - median) < median * .2).count();
        return stable >= voiced.size() * .65 ? median : 0;
    }

    static boolean female(String mode, double pitchHz) {
        // && binds tighter than ||, so "female" always wins. In "auto" mode, an unknown pitch of 0
        // means not female.
        return mode.equals("female") || mode.equals("auto") && pitchHz >= 190;
    }

    /** For German, converts digits to ASCII and normalizes minus and question marks;
     *  other languages are spoken unchanged. */
    static String spokenText(String text, String targetLanguage) {
        if (!targetLanguage.equals("German")) {
            return text;
        }
        // The U+2212 minus sign, the U+061F Arabic question mark and the U+FF1F fullwidth question
        // mark become their ASCII forms.
        return TextTools.asciiDigits(text, ',').replace('\u2212', '-')
                .replace('\u061F', '?').replace('\uFF1F', '?');
    }

    /**
     * Each cut falls at whitespace between index 35 and 100, so most pieces are at most 100
     * characters long.
     */
    static List<String> chunks(String text) {
        List<String> out = new ArrayList<>();
        String remaining = text.trim();
        while (!remaining.isEmpty()) {
            if (remaining.length() <= 100) { out.add(remaining); break; }
            int sentence = -1, weak = -1, space = -1;
            for (int i = 35; i <= 100; i++) {
                if (!Character.isWhitespace(remaining.charAt(i))) continue;
                int end = i;
                // Closing quotes and brackets are stepped over, so endings such as ".)" or ".”"
                // still count as a sentence end.
                while (end > 0 && "\"'\u00AB\u00BB\u201D\u2019\u201C)]}".indexOf(
                        remaining.charAt(end - 1)) >= 0) end--;
                if (end == 0) continue;
                char last = remaining.charAt(end - 1);
                // A period after an abbreviation or a number skips this position entirely, so it
                // is not even kept as a fallback space.
                if (last == '.' && ABBREVIATION_OR_ORDINAL.matcher(
                        remaining.substring(0, end)).find()) continue;
                if (".\u2026!?\u061F\u037E".indexOf(last) >= 0) { sentence = i; break; }
                if (weak < 0 && ",\u060C;\u061B\u0387\u00B7".indexOf(last) >= 0) weak = i;
                space = i;
            }
            // Prefer a sentence end, then the first clause break, then the last space.
            int cut = sentence >= 0 ? sentence : weak >= 0 ? weak : space;
            // With no whitespace in that range, the cut moves to the first space at or after index
            // 100, or takes the whole rest, so such a chunk can exceed 100 characters.
            if (cut < 0) { cut = remaining.indexOf(' ', 100); if (cut < 0) cut = remaining.length(); }
            out.add(remaining.substring(0, cut).trim());
            remaining = remaining.substring(cut).trim();
        }
        return out;
    }
}
