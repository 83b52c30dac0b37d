package core.framework.common.logging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's log. Each line goes, with its priority (android.util.Log levels) and tag, to every
 * appender added; with no appender it goes nowhere.
 */
public class Logger {
    private static final List<LogAppender> appenders = new CopyOnWriteArrayList<>();

    private Logger() {
    }

    public static void addAppender(LogAppender appender) {
        appenders.add(appender);
    }

    public static void log(int priority, String tag, String message) {
        String line = String.valueOf(message);
        for (LogAppender appender : appenders) {
            appender.append(priority, tag, line);
        }
    }

    public static void log(int priority, String message) {
        log(priority, null, message);
    }
}
