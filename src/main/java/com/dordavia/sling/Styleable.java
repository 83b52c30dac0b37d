/*
 * Holds fixed groups of attribute resource IDs as public static int arrays, one array per
 * attribute set.
 */
package com.dordavia.sling;

public final class Styleable {

    /**
     * Order matters: code that reads styled attributes by index into these arrays depends on each
     * ID staying at its position.
     */
    public static final int[] themeAttrs = new int[]{16842948, 16842964, 2130968700, 2130968878, 2130968894, 2130969041, 2130969064, 2130969065, 2130969124, 2130969140, 2130969141};
    public static final int[] layoutAttrs = new int[]{2130968650, 2130968652, 2130968653, 2130969100, 2130969101, 2130969102, 2130969103, 2130969106};
    public static final int[] tintAttrs = new int[]{2130968827, 2130968828, 2130968829, 2130968830, 2130969109};
    public static final int[] primaryAttrs = new int[]{2130969245};
    public static final int[] accentAttrs;
    public static final int[] extraAttrs = new int[]{16843037, 2130969071, 2130969072, 2130969073, 2130969074, 2130969075, 2130969076, 2130969077, 2130969078};


    static {
        // Assigned in the static initializer rather than inline; either way it is set once, when
        // the class loads.
        accentAttrs = new int[]{2130969242};
    }

}
