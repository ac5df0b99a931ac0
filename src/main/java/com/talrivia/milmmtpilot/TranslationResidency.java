/*
 * Provides static memory checks for pressure and prewarming, and tracks retry backoff after server
 * failures. serverFailed sets a retry time from an escalating delay table, canTryServer compares
 * the time against it, and serverSucceeded clears both.
 */
package com.talrivia.milmmtpilot;

// Pure state/policy for server-backed residency.
final class TranslationResidency {
    private static final long MIB = 1024L * 1024;
    private static final long[] RETRY_DELAYS_MS = {5_000, 15_000, 30_000, 60_000, 120_000};

    private int failures;
    private volatile long retryAfter;

    static boolean underPressure(boolean lowMemory, long availableMemory, long thresholdMemory) {
        // Memory is measured in bytes. For example, a threshold of 512 MiB means pressure below
        // 896 MiB.
        return lowMemory || availableMemory < Math.max(768 * MIB, thresholdMemory + 384 * MIB);
    }

    static boolean canPrewarm(boolean lowMemory, long availableMemory, long thresholdMemory) {
        return !lowMemory && availableMemory >= Math.max(1536 * MIB, thresholdMemory + 1024 * MIB);
    }

    boolean canTryServer(long now) {
        return now >= retryAfter;
    }

    void serverFailed(long now) {
        // Successive failures wait 5, 15, 30 and 60 seconds, then 120 seconds repeatedly. The
        // failure count is capped at the last index, so the table is never overrun.
        retryAfter = now + RETRY_DELAYS_MS[failures];
        failures = Math.min(failures + 1, RETRY_DELAYS_MS.length - 1);
    }

    void serverSucceeded() {
        failures = 0;
        retryAfter = 0;
    }
}
