/*
 * Checks the server backoff in TranslationResidency: each recorded failure blocks server attempts
 * for a delay that grows, then holds steady, and a success resets it.
 */
package com.talrivia.milmmtpilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TranslationResidencyTest {
    /** Records a failure at now and returns how long until the server may be tried again. */
    private static long failAndMeasure(TranslationResidency residency, long now) {
        residency.serverFailed(now);
        // Binary search over 0 to one hour for the first offset where canTryServer is true,
        // assuming the answer stays true once reached. A 1000 ms delay, for example, converges on
        // exactly 1000.
        long low = 0, high = 3_600_000;
        while (low < high) {
            long middle = (low + high) / 2;
            if (residency.canTryServer(now + middle)) high = middle;
            else low = middle + 1;
        }
        return low;
    }

    @Test
    public void delaysGrowThenHoldAndResetOnSuccess() {
        TranslationResidency residency = new TranslationResidency();
        long first = failAndMeasure(residency, 0);
        assertTrue(first >= 1000);
        long previous = first;
        long now = 0;
        // Failures are spaced 1,000,000 ms apart, longer than the 600,000 ms maximum delay
        // asserted below.
        for (int i = 0; i < 3; i++) {
            now += 1_000_000;
            long next = failAndMeasure(residency, now);
            assertTrue(next > previous);
            previous = next;
        }
        long last = previous;
        for (int i = 0; i < 20; i++) {
            now += 1_000_000;
            last = failAndMeasure(residency, now);
        }
        // After 23 more failures the delay no longer changes and is at most 600,000 ms. Success
        // reopens the server, and the next failure gives the first delay again.
        assertEquals(last, failAndMeasure(residency, now + 1_000_000));
        assertTrue(last >= previous && last <= 600_000);
        residency.serverSucceeded();
        assertTrue(residency.canTryServer(0));
        assertEquals(first, failAndMeasure(residency, now + 2_000_000));
    }
}
