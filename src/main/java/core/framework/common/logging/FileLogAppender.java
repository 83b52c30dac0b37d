package core.framework.common.logging;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends each line to the file at the given path, opened for every line so that the file may be
 * copied and emptied in between. A line that can't be written is dropped.
 */
public class FileLogAppender implements LogAppender {
    private static final String LEVELS = "VDIWEA";

    private final String appName;
    private final String logFilePath;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public FileLogAppender(String appName, String logFilePath) {
        this.appName = appName;
        this.logFilePath = logFilePath;
    }

    @Override
    public synchronized void append(int priority, String tag, String message) {
        String level = priority >= 2 && priority < 2 + LEVELS.length()
                ? String.valueOf(LEVELS.charAt(priority - 2)) : String.valueOf(priority);
        String line = dateFormat.format(new Date()) + " " + level + "/" + (tag != null ? tag : appName)
                + ": " + message + "\n";
        try (Writer writer = new FileWriter(logFilePath, true)) {
            writer.write(line);
        } catch (IOException e) {
            // the line is lost; logging never fails its caller
        }
    }
}
