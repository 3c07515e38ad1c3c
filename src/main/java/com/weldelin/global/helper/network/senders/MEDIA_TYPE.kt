package com.weldelin.global.helper.network.senders

/**
 * Marks the String that FileUploader sends as the media_type form field.
 */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class MEDIA_TYPE
