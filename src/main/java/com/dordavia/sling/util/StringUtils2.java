package com.dordavia.sling.util;

/**
 * Handy utilities to deal with string
 */

public class StringUtils2 {
    /**
     * Takes indexes 4 to 7. For example, "abcdWXYZ9" gives "WXYZ", while an id of 8 characters or
     * fewer gives "".
     */
    public static String extractCode(String sessionId) {
        return !StringUtils.isEmpty(sessionId) && sessionId.length() > 8 ? sessionId.substring(4, 8) : "";
    }
}
