// Stand-in for the AWS SDK's TransferListener (Amazon S3, not reachable here): state, progress and error reports of one transfer.
package com.amazonaws.mobileconnectors.s3.transferutility;

public interface TransferListener {

    void onStateChanged(int id, TransferState state);

    void onProgressChanged(int id, long bytesCurrent, long bytesTotal);

    void onError(int id, Exception ex);
}
