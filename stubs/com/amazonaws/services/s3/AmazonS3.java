// Stand-in for the AWS SDK's AmazonS3 interface (Amazon S3, not reachable here): the object calls the app makes.
package com.amazonaws.services.s3;

import com.amazonaws.services.s3.model.DeleteObjectRequest;

public interface AmazonS3 {

    boolean doesObjectExist(String bucketName, String objectName);

    void deleteObject(DeleteObjectRequest deleteObjectRequest);
}
