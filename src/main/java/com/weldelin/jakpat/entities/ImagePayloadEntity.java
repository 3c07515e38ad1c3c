/*
 * Plain data holder pairing a key and a numeric size with an AwsS3MetadataEntity, exposing one
 * getter and setter per field; nothing is validated, so unset fields stay null or 0.0.
 */
package com.weldelin.jakpat.entities;

public class ImagePayloadEntity {
    private String key;
    private double size;
    private AwsS3MetadataEntity awsS3Metadata;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public AwsS3MetadataEntity getAwsS3Metadata() {
        return awsS3Metadata;
    }

    public void setAwsS3Metadata(AwsS3MetadataEntity awsS3Metadata) {
        this.awsS3Metadata = awsS3Metadata;
    }
}
