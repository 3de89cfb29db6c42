/*
 * Each provider returns one shared Clock. WALL is the wall clock, which can jump when the system
 * time changes; UPTIME is elapsedRealtime, which counts from boot including deep sleep.
 */
package clock;

import android.os.SystemClock;

import inject.Provider;
import time.Clock;

/**
 * Shared providers of the wall clock and the uptime clock; each always returns the same Clock.
 */
public final class ClockProviders {
    private static final Clock WALL = System::currentTimeMillis;
    private static final Clock UPTIME = SystemClock::elapsedRealtime;

    public static final Provider defaultClock = () -> WALL;
    public static final Provider uptimeClock = () -> UPTIME;

    private ClockProviders() {
    }
}
