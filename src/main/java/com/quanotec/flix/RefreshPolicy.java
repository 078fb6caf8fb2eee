/*
 * Reports a refresh as due when none was recorded, when the clock is behind the last one, or after
 * 72 hours.
 */
package com.quanotec.flix;

public final class RefreshPolicy {
    public static final long INTERVAL = 72L * 60L * 60L * 1000L;

    public static boolean due(long lastCompletedAt, long now) {
        return lastCompletedAt <= 0 || now < lastCompletedAt || now - lastCompletedAt >= INTERVAL;
    }
}
