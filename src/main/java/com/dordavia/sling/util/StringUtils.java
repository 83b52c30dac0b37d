package com.dordavia.sling.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.util.Patterns;

import com.dordavia.sling.api.DeleteRequest;
import com.dordavia.sling.api.GetRequest;
import com.dordavia.sling.api.PostRequest;
import com.dordavia.sling.api.PutRequest;
import com.dordavia.sling.api.WebServiceRequest;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import core.framework.common.logging.Logger;

/**
 * Handy utilities to deal with string
 */
public class StringUtils {

    private static final AtomicLong ID_SEQUENCE = new AtomicLong();

    public static String mapToString(HashMap<String, Object> data) {
        StringBuilder allString = new StringBuilder();
        for (String s : data.keySet()) {
            allString.append(s + ": " + data.get(s));
            allString.append("\n");
        }
        return allString.toString();
    }



    public static String formatDoubleNoDecimal(double incomingValue) {
        return formatNoDecimalString(String.valueOf(incomingValue));
    }

    public static String formatNoDecimalString(String value) {

        double incomingNumeric ;
        try {
            incomingNumeric = Double.parseDouble(value);

            if (incomingNumeric == (int)incomingNumeric) {
                DecimalFormat df = new DecimalFormat("#");
                return String.valueOf(df.format(incomingNumeric));
            } else {
                return value;
            }

        } catch (Exception e) {
            Logger.log(Log.INFO,"StringUtils","getFormattedDoubleStringWithNoDecimalValue : could not parse : " + value + " | " + e.getMessage());
            return value;
        }


    }

    public static String getStringForLocale(Locale locale, int resourceCode, Context context) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        context = context.createConfigurationContext(config);
        return context.getText(resourceCode).toString();
    }

    /**
     * The link a launch from a pushed notification carries: the app's home link.
     */
    public static String getLaunchUri() {
        return "https://link.chatapp.example/home";
    }

    public static String buildResLogPrefix(WebServiceRequest webServiceRequest, int requestID) {

        String logPrefix = "RES";
        if (webServiceRequest instanceof PostRequest) {
            logPrefix = logPrefix + " POST";
        } else if (webServiceRequest instanceof GetRequest) {
            logPrefix = logPrefix + " GET";
        } else if (webServiceRequest instanceof PutRequest) {
            logPrefix = logPrefix + " PUT";
        } else if (webServiceRequest instanceof DeleteRequest) {
            logPrefix = logPrefix + " DELETE";
        }
        return logPrefix + "(" + requestID + "): ";

    }

    public static String substringBefore(String string, String pattern) {
        if (StringUtils.isNotBlank(string) && StringUtils.isNotBlank(pattern)) {
            if (string.contains(pattern)) {
                return string.substring(0, string.indexOf(pattern));
            } else {
                return string;
            }
        }
        return string;
    }

    public static long generateUniqueId() {
        System.currentTimeMillis();
        long timestamp = System.currentTimeMillis();

        // time since a fixed custom epoch, shifted into the upper bits
        long time = (timestamp - 1288834974657L) << 13;

        // mark as negative
        time |= 0xffc0000000000000L;

        time |= (timestamp == -1L) ? 1L : 0L;

        // per-call sequence in the low 13 bits freed by the shift
        time |= ID_SEQUENCE.getAndIncrement() & 0x1FFFL;

        return Math.abs(time);
    }

    public static String formatFileSize(long bytes) {
        int u = 1024; // 1KB == 1024 bytes
        if (bytes < u) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(u));
        String prefix = "KMGTPE".charAt(exp - 1) + "";
        double result = bytes / Math.pow(u, exp);

        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setGroupingUsed(false);
        return numberFormat.format(result) + String.format(" %sB", prefix);
    }


    public static boolean allEmpty(String... strings) {
        for (String str : strings) {
            if (isNotBlank(str)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(String string) {
        return string != null && !string.trim().isEmpty();
    }

    public static boolean isEmpty(String string) {
        return string == null
                || string.isEmpty();
    }

    public static boolean isBlank(String string) {
        return string == null
                || string.trim().isEmpty();
    }

    public static String maskPhoneNumber(String str) {
        String maskedStr = "";
        if (!StringUtils.isBlank(str) && str.length() >= 5) {
            StringBuilder beginningString = new StringBuilder(str.substring(0, 2));
            StringBuilder middle = new StringBuilder(str.substring(2, str.length() - 2));
            middle = new StringBuilder(middle.toString().replaceAll("\\d", "X"));
            middle.append(str.substring(str.length() - 2));

            maskedStr = beginningString.append(middle).toString();
        } else {
            maskedStr = str;
        }

        return maskedStr;
    }


    public static boolean isValidEmail(String email) {
        if (!StringUtils.isEmpty(email)) {
            return Patterns.EMAIL_ADDRESS.matcher(email).matches();
        }
        return false;
    }

    public static String removeEmoji(String inputText) {
        String retVal = inputText;
        if (StringUtils.isNotBlank(inputText)) {
            retVal = inputText.replaceAll("[\\uD83C\\uDF00-\\uD83D\\uDDFF]|[\\uD83D\\uDE00-\\uD83D\\uDE4F]|[\\uD83D\\uDE80-\\uD83D\\uDEFF]|[\\u2600-\\u26FF]|[\\u2700-\\u27BF]", "");
        }
        return retVal;
    }

    public static String removeDigits(String inputText) {
        String retVal = inputText;
        if (StringUtils.isNotBlank(inputText)) {
            retVal = inputText.replaceAll("[0-9]", "");
        }
        return retVal;
    }

    public static String removeSpecialChars(String inputText) {
        String retVal = inputText;
        if (StringUtils.isNotBlank(inputText)) {
            retVal = inputText.replaceAll("[!@#$%^,.&*()_+=~`'<>/?:\\-\\[\\]{}\\\"\\\"-[\\u0008-\\u000f\\u200D-\\uFE0F&&[^\\p{L}]]]", "");
        }
        return retVal;
    }

    public static boolean isValidName(String string, boolean sanitize) {
        if (sanitize) {
            string = sanitize(string);
        }
        if (isEmpty(string)) {
            return false;
        }

        for (String word : string.trim().split(" ")) {
            if (!word.isEmpty() && !isAsciiLetter(word.charAt(0))) {
                return false;
            }
        }
        return true;
    }

    public static boolean startsWithLetter(String string, boolean sanitize) {
        if (sanitize) {
            string = sanitize(string);
        }
        if (isBlank(string)) {
            return false;
        }

        return isAsciiLetter(string.trim().charAt(0));
    }

    public static boolean isAsciiLetter(char aChar) {
        return (aChar >= 'A' && aChar <= 'Z') || (aChar >= 'a' && aChar <= 'z');
    }

    public static String sanitizeKey(String string) {
        return string.replaceAll("[.#$\\[\\]]", "_");
    }

    public static String sanitize(String inputText) {
        return removeDigits(removeSpecialChars(removeEmoji(inputText)));
    }

    /**
     * Takes indexes 4 to 7. For example, "abcdWXYZ9" gives "WXYZ", while an id of 8 characters or
     * fewer gives "".
     */
    public static String extractCode(String sessionId) {
        return !StringUtils.isEmpty(sessionId) && sessionId.length() > 8 ? sessionId.substring(4, 8) : "";
    }
}
