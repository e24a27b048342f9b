// Stand-in for the Google Analytics SDK's default crash description: the exception's class, the
// frame it was thrown from and the thread.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser implements ExceptionParser {
    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    public String getDescription(String threadName, Throwable t) {
        StackTraceElement[] trace = t.getStackTrace();
        return getDescription(t, trace.length > 0 ? trace[0] : null, threadName);
    }

    protected String getDescription(Throwable t, StackTraceElement element, String threadName) {
        return t.getClass().getSimpleName() + " (@" + element + ") {" + threadName + "}";
    }
}
