package com.belbelix.sdk.network;

/**
 * A retry policy helper
 */
/*package*/ final class RetryPolicy {

    /**
     * This method is used, to provide a backoff time.
     * The backoff is calculated from: backoff = 1000 * 2 ^ {number of failures} milliseconds
     *
     * @param numFailures The number of failures.
     * @return The backoff, in milliseconds.
     */
    /*package*/
    static long backoffMillis(int numFailures) {
        // Examples: 0 failures gives 1000 ms, 3 gives 8000 ms, 11 gives 2,048,000 ms.
        return (long) (1_000 * Math.pow(2, numFailures));
    }

    /**
     * We should retry a request if and only if its backoffMillis
     * does not surpass one hour (3600 * 1000 milliseconds)
     *
     * @param backOffMillis the delay until next attempt
     * @return true if we should retry, false otherwise.
     */
    /*package*/
    static boolean shouldRetry(long backOffMillis) {
        // 2^11 s (2,048,000 ms) is the largest backoff allowed; 2^12 s exceeds 3,600,000 ms.
        return backOffMillis <= 3600 * 1_000;
    }
}
