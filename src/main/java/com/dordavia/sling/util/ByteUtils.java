package com.dordavia.sling.util;

import java.util.Arrays;

public class ByteUtils {

    /**
     * Cuts the bytes to length, or pads them with zero bytes up to it.
     */
    public static byte[] resizeToLength(byte[] bytes, int length) {
        return Arrays.copyOf(bytes, length);
    }
}
