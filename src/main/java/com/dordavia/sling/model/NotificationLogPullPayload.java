/*
 * Holds a log pull request as a list of file type codes plus a start and end time. It has no Gson
 * annotations, so the field names themselves would be the keys. The four constants give the type
 * codes that the fileType list is meant to contain.
 */
package com.dordavia.sling.model;

import java.util.List;

public class NotificationLogPullPayload {
    public static final int LOG = 1;
    public static final int CRASH_LOG = 2;
    public static final int REQUEST_LOG = 3;
    public static final int NETWORK_LOG = 4;
    private List<Integer> fileType;
    private long endDate;
    private long startDate;

    /**
     * The arguments come as startDate then endDate, the reverse of the field order, and the list
     * is stored as given.
     */
    public NotificationLogPullPayload(List<Integer> fileType, long startDate, long endDate) {
        this.fileType = fileType;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public List<Integer> getFileType() {
        return fileType;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public void setFileType(List<Integer> fileType) {
        this.fileType = fileType;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }
}
