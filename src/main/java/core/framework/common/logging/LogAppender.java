package core.framework.common.logging;

/**
 * Receives every line given to Logger. A null tag means the line was logged without one.
 */
public interface LogAppender {
    void append(int priority, String tag, String message);
}
