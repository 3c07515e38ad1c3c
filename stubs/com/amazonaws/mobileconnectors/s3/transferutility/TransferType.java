// Stand-in for the AWS SDK's TransferType (Amazon S3, not reachable here): the kind of transfer, ANY matching all.
package com.amazonaws.mobileconnectors.s3.transferutility;

public enum TransferType {
    UPLOAD,
    ANY
}
