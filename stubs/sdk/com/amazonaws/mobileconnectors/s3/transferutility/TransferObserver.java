/*
 * Unlike the SDK's observer, it offers no state, bucket, key or byte counts.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

import java.io.File;

/** Stand-in for the AWS SDK's TransferObserver: one transfer's id, file and listener (see TransferUtility). */
public class TransferObserver {

    private final int id;
    private final File file;
    private TransferListener listener;

    TransferObserver(int id, File file) {
        this.id = id;
        this.file = file;
    }

    public int getId() {
        return id;
    }

    public String getAbsoluteFilePath() {
        return file.getAbsolutePath();
    }

    public synchronized void setTransferListener(TransferListener listener) {
        this.listener = listener;
    }

    public synchronized void cleanTransferListener() {
        listener = null;
    }

    synchronized TransferListener listener() {
        return listener;
    }
}
