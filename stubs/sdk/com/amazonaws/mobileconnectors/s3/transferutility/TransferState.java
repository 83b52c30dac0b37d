package com.amazonaws.mobileconnectors.s3.transferutility;

/** Stand-in for the AWS SDK's TransferState (see TransferUtility). */
public enum TransferState {
    IN_PROGRESS, COMPLETED, CANCELED, FAILED
}
