package reporting;

import android.util.Log;

/**
 * Stand-in for the crash-report library, which can't be had here: it only logs the exception.
 */
public class ErrorReporter {
    public static void logException(Throwable throwable) {
        Log.e("ErrorReporter", "exception", throwable);
    }
}
