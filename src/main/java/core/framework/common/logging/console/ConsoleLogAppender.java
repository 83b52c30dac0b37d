package core.framework.common.logging.console;

import android.util.Log;

import core.framework.common.logging.LogAppender;

/**
 * Writes each line to android.util.Log; untagged lines take the app name as their tag.
 */
public class ConsoleLogAppender implements LogAppender {
    private final String appName;

    public ConsoleLogAppender(String appName) {
        this.appName = appName;
    }

    @Override
    public void append(int priority, String tag, String message) {
        Log.println(priority, tag != null ? tag : appName, message);
    }
}
