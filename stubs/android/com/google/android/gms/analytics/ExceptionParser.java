// Stand-in for the Google Analytics SDK's crash description interface.
package com.google.android.gms.analytics;

public interface ExceptionParser {
    String getDescription(String threadName, Throwable t);
}
