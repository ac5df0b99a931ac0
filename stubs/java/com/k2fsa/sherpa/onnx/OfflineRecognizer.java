/*
 * Stand-in for the sherpa-onnx OfflineRecognizer class (transducer or Whisper recognition). The
 * encoder file holds an espeak-ng voice ("voice fa"), the largest accepted match distance
 * ("max-distance 4") and the phrases the model knows ("phrase ..."). Each phrase is spoken once by
 * espeak-ng; decode() compares the utterance with every rendering by dynamic time warping over
 * mean-normalised log band energies and gives the closest phrase, or "" when the audio is silent
 * or no phrase lies within max-distance. The decoder, joiner and token files must be readable.
 */
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OfflineRecognizer {
    private static final int RATE = 16_000;
    /** 25 ms frames every 10 ms; DFT bins are 40 Hz apart. */
    private static final int FRAME = 400;
    private static final int HOP = 160;
    /** Bins 3 to 99 (120 Hz to 4 kHz) grouped into 16 mel-spaced bands. */
    private static final int LOW_BIN = 3;
    private static final int HIGH_BIN = 100;
    private static final int BANDS = 16;
    /** Frames quieter than this, or 40 dB below the loudest frame, are trimmed from both ends. */
    private static final double SILENCE_DB = -55;
    private static final double[][] COS = new double[HIGH_BIN][FRAME];
    private static final double[][] SIN = new double[HIGH_BIN][FRAME];
    private static final int[] BAND_OF_BIN = new int[HIGH_BIN];
    /** Renderings by encoder file text, so a reloaded model does not speak its phrases again. */
    private static final Map<String, float[][][]> RENDERINGS = new ConcurrentHashMap<>();

    static {
        for (int bin = LOW_BIN; bin < HIGH_BIN; bin++) {
            for (int n = 0; n < FRAME; n++) {
                // Hann window folded into the DFT tables.
                double hann = 0.5 - 0.5 * Math.cos(2 * Math.PI * n / (FRAME - 1));
                COS[bin][n] = hann * Math.cos(2 * Math.PI * bin * n / FRAME);
                SIN[bin][n] = hann * Math.sin(2 * Math.PI * bin * n / FRAME);
            }
            double low = mel(LOW_BIN * 40.0), high = mel(HIGH_BIN * 40.0);
            BAND_OF_BIN[bin] = Math.min(BANDS - 1,
                    (int) ((mel(bin * 40.0) - low) / (high - low) * BANDS));
        }
    }

    private final List<String> phrases;
    private final float[][][] renderings;
    private final double maxDistance;
    private boolean released;

    public OfflineRecognizer(AssetManager assetManager, OfflineRecognizerConfig config) {
        OfflineModelConfig model = config.modelConfig;
        boolean whisper = !model.whisper.encoder.isEmpty();
        String encoder = whisper ? model.whisper.encoder : model.transducer.encoder;
        StandIn.lines(whisper ? model.whisper.decoder : model.transducer.decoder);
        if (!whisper) StandIn.lines(model.transducer.joiner);
        StandIn.checkTokens(model.tokens);
        List<String> lines = StandIn.lines(encoder);
        String voice = StandIn.value(lines, "voice", encoder);
        maxDistance = Double.parseDouble(StandIn.value(lines, "max-distance", encoder));
        phrases = StandIn.values(lines, "phrase");
        renderings = RENDERINGS.computeIfAbsent(String.join("\n", lines), key -> {
            float[][][] spoken = new float[phrases.size()][][];
            for (int i = 0; i < spoken.length; i++) {
                int[] rate = new int[1];
                float[] samples = StandIn.speak(voice, 175, phrases.get(i), rate);
                spoken[i] = features(samples, rate[0]);
            }
            return spoken;
        });
    }

    public OfflineStream createStream() {
        return new OfflineStream();
    }

    public void decode(OfflineStream stream) {
        if (released) throw new IllegalStateException("OfflineRecognizer released");
        float[][] heard = features(stream.samples, stream.sampleRate);
        stream.text = "";
        double best = maxDistance;
        for (int i = 0; i < renderings.length && heard.length > 0; i++) {
            double distance = distance(heard, renderings[i]);
            if (distance <= best) {
                best = distance;
                stream.text = phrases.get(i);
            }
        }
    }

    public OfflineRecognizerResult getResult(OfflineStream stream) {
        return new OfflineRecognizerResult(stream.text);
    }

    public void release() {
        released = true;
    }

    private static double mel(double hertz) {
        return 2595 * Math.log10(1 + hertz / 700);
    }

    /** Per-frame band levels in dB minus each band's mean, silence trimmed; empty when silent. */
    private static float[][] features(float[] input, int rate) {
        float[] audio = input;
        if (rate != RATE) {
            // Linear interpolation; the bands stop at 4 kHz, well below either Nyquist limit.
            audio = new float[(int) ((long) input.length * RATE / rate)];
            for (int i = 0; i < audio.length; i++) {
                double position = (double) i * rate / RATE;
                int index = (int) position;
                float next = index + 1 < input.length ? input[index + 1] : input[index];
                audio[i] = (float) (input[index] + (next - input[index]) * (position - index));
            }
        }
        int frames = audio.length < FRAME ? 0 : (audio.length - FRAME) / HOP + 1;
        float[][] bands = new float[frames][BANDS];
        double[] level = new double[frames];
        double peak = Double.NEGATIVE_INFINITY;
        for (int f = 0; f < frames; f++) {
            double energy = 0;
            for (int n = 0; n < FRAME; n++) energy += audio[f * HOP + n] * audio[f * HOP + n];
            level[f] = 10 * Math.log10(energy / FRAME + 1e-12);
            peak = Math.max(peak, level[f]);
            double[] power = new double[BANDS];
            for (int bin = LOW_BIN; bin < HIGH_BIN; bin++) {
                double re = 0, im = 0;
                for (int n = 0; n < FRAME; n++) {
                    re += COS[bin][n] * audio[f * HOP + n];
                    im += SIN[bin][n] * audio[f * HOP + n];
                }
                power[BAND_OF_BIN[bin]] += re * re + im * im;
            }
            for (int b = 0; b < BANDS; b++) bands[f][b] = (float) (10 * Math.log10(power[b] + 1e-9));
        }
        double floor = Math.max(SILENCE_DB, peak - 40);
        int first = 0, last = frames - 1;
        while (first <= last && level[first] < floor) first++;
        while (last >= first && level[last] < floor) last--;
        float[][] kept = Arrays.copyOfRange(bands, first, last + 1);
        for (int b = 0; b < BANDS; b++) {
            double mean = 0;
            for (float[] frame : kept) mean += frame[b] / kept.length;
            for (float[] frame : kept) frame[b] -= (float) mean;
        }
        return kept;
    }

    /**
     * Dynamic time warping with unit steps; the summed mean absolute band difference is divided
     * by the path bound n + m. Lengths more than twice apart never match.
     */
    private static double distance(float[][] a, float[][] b) {
        if (a.length > 2 * b.length || b.length > 2 * a.length) return Double.POSITIVE_INFINITY;
        double[] previous = new double[b.length + 1];
        double[] current = new double[b.length + 1];
        Arrays.fill(previous, Double.POSITIVE_INFINITY);
        previous[0] = 0;
        for (float[] x : a) {
            current[0] = Double.POSITIVE_INFINITY;
            for (int j = 1; j <= b.length; j++) {
                double cost = 0;
                for (int k = 0; k < BANDS; k++) cost += Math.abs(x[k] - b[j - 1][k]);
                current[j] = cost / BANDS + Math.min(previous[j - 1],
                        Math.min(previous[j], current[j - 1]));
            }
            double[] swap = previous;
            previous = current;
            current = swap;
        }
        return previous[b.length] / (a.length + b.length);
    }
}
