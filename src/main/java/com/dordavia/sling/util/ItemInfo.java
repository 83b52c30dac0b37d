/*
 * Holds a label plus one of three payloads, chosen by the constructor used: a start and length, a
 * count, or a code. Fields are set only at construction, and any field a constructor skips keeps
 * its default of 0 or null.
 */
package com.dordavia.sling.util;

public class ItemInfo {
    private String label;
    private long start, length;
    private int count;
    private String code;

    public ItemInfo(long start, long length, String label) {
        super();
        this.length = length;
        this.label = label;
        this.start = start;
    }

    public int getCount() {
        return count;
    }

    public String getLabel() {
        return label;
    }

    public long getLength() {
        return length;
    }

    public long getStart() {
        return start;
    }

    public String getCode() {
        return code;
    }



    public ItemInfo(int count, String label) {
        this.count = count;
        this.label = label;
    }

    public ItemInfo(String code, String label) {
        this.code = code;
        this.label = label;

    }
}
