// Stand-in for the AWS SDK's AmazonS3Client (Amazon S3, not reachable here): keeps each object as the file <app files dir>/aws-s3/<bucket>/<key>; the folder is opened by the first client or TransferUtility given a Context.
package com.amazonaws.services.s3;

import android.content.Context;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.services.s3.model.DeleteObjectRequest;

import java.io.File;

public class AmazonS3Client implements AmazonS3 {

    private static File storage;

    public AmazonS3Client(CognitoCachingCredentialsProvider credentialsProvider) {
        openStorage(credentialsProvider.getContext());
    }

    public AmazonS3Client(BasicAWSCredentials credentials, ClientConfiguration clientConfiguration) {
    }

    public static synchronized void openStorage(Context context) {
        storage = new File(context.getFilesDir(), "aws-s3");
    }

    /** The file that holds the object; fails as an unreachable service while no folder is open. */
    public static synchronized File objectFile(String bucketName, String key) {
        if (storage == null) {
            throw new AmazonClientException("Unable to reach S3: no local storage opened");
        }
        return new File(new File(storage, bucketName), key);
    }

    @Override
    public boolean doesObjectExist(String bucketName, String objectName) {
        return objectFile(bucketName, objectName).isFile();
    }

    @Override
    public void deleteObject(DeleteObjectRequest deleteObjectRequest) {
        objectFile(deleteObjectRequest.getBucketName(), deleteObjectRequest.getKey()).delete();
    }
}
