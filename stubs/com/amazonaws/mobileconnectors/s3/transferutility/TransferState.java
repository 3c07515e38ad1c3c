// Stand-in for the AWS SDK's TransferState (Amazon S3, not reachable here): the states the local transfer stand-in reports.
package com.amazonaws.mobileconnectors.s3.transferutility;

public enum TransferState {
    WAITING,
    IN_PROGRESS,
    PAUSED,
    CANCELED,
    COMPLETED,
    FAILED
}
