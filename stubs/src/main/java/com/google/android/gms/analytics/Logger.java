// Stand-in for Google Analytics' logger (com.google.android.gms.analytics.Logger): keeps the log
// level the app sets.
package com.google.android.gms.analytics;

public class Logger {
    private int logLevel;

    public void setLogLevel(int level) {
        // Only stored here, unlike Analytics, where it sets how much is logged.
        logLevel = level;
    }
}
