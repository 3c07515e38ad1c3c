package com.weldelin.jakpat.entities

/**
 * The aws_s3_metadata object of an image payload; no field of it is set.
 */
class AwsS3MetadataEntity
