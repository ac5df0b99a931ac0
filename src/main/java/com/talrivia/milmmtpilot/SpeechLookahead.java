/*
 * Synthesizes and plays a list of texts in order, optionally synthesizing the next text on one
 * background thread while the current one plays. For texts A, B, C it submits A, then waits for A,
 * submits B and plays A. It then waits for B, submits C and plays B, and finally waits for C and
 * plays C. Cancellation by the shared flag or a thread interrupt surfaces as
 * InterruptedException("Stopped").
 */
package com.talrivia.milmmtpilot;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

final class SpeechLookahead {
    interface Synthesis<T> { T generate(String text, AtomicBoolean cancelled) throws Exception; }
    interface Playback<T> { void play(T value) throws Exception; }

    private SpeechLookahead() {}

    static <T> void play(List<String> texts, AtomicBoolean cancelled, boolean enabled,
            Synthesis<T> synthesis, Playback<T> playback) throws Exception {
        // Passed to every synthesis call and set only in the finally block, so a synthesis still
        // running at that point can tell its result will be dropped.
        AtomicBoolean discard = new AtomicBoolean();
        // With lookahead off, or fewer than two texts, synthesis and playback alternate on the
        // calling thread.
        if (!enabled || texts.size() < 2) {
            for (String text : texts) {
                check(cancelled);
                T value = synthesis.generate(text, discard);
                check(cancelled);
                playback.play(value);
            }
            return;
        }
        ExecutorService executor = Executors.newSingleThreadExecutor(task ->
                new Thread(task, "speech-lookahead"));
        try {
            String first = texts.get(0);
            check(cancelled);
            Future<T> future = executor.submit(() -> synthesis.generate(first, discard));
            for (int index = 0; index < texts.size(); index++) {
                T value = await(future, cancelled);
                if (index + 1 < texts.size()) {
                    String next = texts.get(index + 1);
                    future = executor.submit(() -> synthesis.generate(next, discard));
                }
                check(cancelled);
                playback.play(value);
            }
        } finally {
            // shutdownNow interrupts the worker. The loop then waits for it to end even if this
            // thread is interrupted, and restores the interrupt flag afterwards.
            discard.set(true);
            executor.shutdownNow();
            boolean interrupted = false;
            while (!executor.isTerminated()) {
                try {
                    executor.awaitTermination(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    private static <T> T await(Future<T> future, AtomicBoolean cancelled) throws Exception {
        while (true) {
            check(cancelled);
            try {
                // Short timed waits let cancellation be noticed within about 50 ms while synthesis
                // runs.
                return future.get(50, TimeUnit.MILLISECONDS);
            } catch (TimeoutException ignored) {
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                // The synthesis failure is rethrown as itself rather than wrapped.
                if (cause instanceof Exception) throw (Exception) cause;
                if (cause instanceof Error) throw (Error) cause;
                throw e;
            }
        }
    }

    private static void check(AtomicBoolean cancelled) throws InterruptedException {
        if (cancelled.get() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("Stopped");
        }
    }
}
