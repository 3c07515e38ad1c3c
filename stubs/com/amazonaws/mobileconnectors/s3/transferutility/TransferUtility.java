// Stand-in for the AWS SDK's TransferUtility (Amazon S3, not reachable here): an upload copies the file to the local S3 folder of AmazonS3Client on the main thread and reports WAITING, IN_PROGRESS, progress and COMPLETED (FAILED and onError when the file cannot be read); pause, resume and cancel work on transfers not yet run.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class TransferUtility {

    private static int nextId = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Integer, TransferObserver> transfers = new LinkedHashMap<>();

    /**
     * The AmazonS3 argument is ignored, and objects go to the folder openStorage takes from the
     * context. The SDK instead uploads to S3 through that client.
     */
    public TransferUtility(AmazonS3 s3, Context context) {
        AmazonS3Client.openStorage(context);
    }

    public TransferObserver upload(String bucket, String key, File file) {
        TransferObserver observer = new TransferObserver(nextId++, TransferType.UPLOAD, bucket, key, file);
        transfers.put(observer.id, observer);
        start(observer);
        return observer;
    }

    /**
     * Only a transfer still WAITING can be paused here, whereas the SDK also pauses one in
     * progress.
     */
    public boolean pause(int id) {
        TransferObserver observer = transfers.get(id);
        if (observer == null || observer.state != TransferState.WAITING) {
            return false;
        }
        report(observer, TransferState.PAUSED);
        return true;
    }

    public boolean resume(int id) {
        TransferObserver observer = transfers.get(id);
        if (observer == null || observer.state != TransferState.PAUSED) {
            return false;
        }
        start(observer);
        return true;
    }

    public void cancelAllWithType(TransferType type) {
        for (TransferObserver observer : transfers.values()) {
            if ((type == TransferType.ANY || type == observer.type)
                    && (observer.state == TransferState.WAITING || observer.state == TransferState.PAUSED)) {
                report(observer, TransferState.CANCELED);
            }
        }
    }

    private void start(final TransferObserver observer) {
        report(observer, TransferState.WAITING);
        // The whole copy later runs on the main thread through this handler, whereas the SDK runs
        // transfers in the background.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (observer.state == TransferState.WAITING) {
                    copy(observer);
                }
            }
        });
    }

    private void copy(TransferObserver observer) {
        report(observer, TransferState.IN_PROGRESS);
        try {
            if (!observer.file.isFile()) {
                throw new FileNotFoundException(observer.file.getPath());
            }
            File target = AmazonS3Client.objectFile(observer.bucket, observer.key);
            target.getParentFile().mkdirs();
            long total = observer.file.length();
            long done = 0;
            byte[] buffer = new byte[64 * 1024];
            try (InputStream in = new FileInputStream(observer.file); OutputStream out = new FileOutputStream(target)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    reportProgress(observer, done, total);
                }
            }
            report(observer, TransferState.COMPLETED);
        } catch (IOException | RuntimeException e) {
            reportError(observer, e);
            report(observer, TransferState.FAILED);
        }
    }

    private void report(final TransferObserver observer, final TransferState state) {
        observer.state = state;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (observer.listener != null) {
                    observer.listener.onStateChanged(observer.id, state);
                }
            }
        });
    }

    private void reportProgress(final TransferObserver observer, final long bytesCurrent, final long bytesTotal) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (observer.listener != null) {
                    observer.listener.onProgressChanged(observer.id, bytesCurrent, bytesTotal);
                }
            }
        });
    }

    private void reportError(final TransferObserver observer, final Exception e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (observer.listener != null) {
                    observer.listener.onError(observer.id, e);
                }
            }
        });
    }
}
