/*
 * Base progress record for long-running jobs: a state that starts as Working, an optional failure,
 * and elapsed time in milliseconds.
 */
package com.belverex;

import android.text.format.DateUtils;

import org.jetbrains.annotations.Nullable;

public class AbstractProgressMessage {
    public enum State {
        Working,
        Completed,
        Aborted,
        Error
    }
    public State state = State.Working;
    public @Nullable Exception exception = null;
    public long elapsedTime = 0;

    /**
     * Integer division drops the milliseconds before formatting seconds, e.g. 65999 gives "01:05".
     */
    public String elapsedTimeAsString() {
        return DateUtils.formatElapsedTime(elapsedTime / 1000);
    }
}
