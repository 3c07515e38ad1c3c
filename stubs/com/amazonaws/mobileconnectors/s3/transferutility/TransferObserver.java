// Stand-in for the AWS SDK's TransferObserver (Amazon S3, not reachable here): one transfer, its state and the listener its reports go to.
package com.amazonaws.mobileconnectors.s3.transferutility;

import java.io.File;

public class TransferObserver {

    final int id;
    final TransferType type;
    final String bucket;
    final String key;
    final File file;
    TransferState state;
    TransferListener listener;

    TransferObserver(int id, TransferType type, String bucket, String key, File file) {
        this.id = id;
        this.type = type;
        this.bucket = bucket;
        this.key = key;
        this.file = file;
    }

    public void setTransferListener(TransferListener listener) {
        this.listener = listener;
    }
}
