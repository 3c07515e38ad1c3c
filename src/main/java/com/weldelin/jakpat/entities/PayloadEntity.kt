package com.weldelin.jakpat.entities

/**
 * The uploaded image and its tags, returned to the survey page as JSON.
 */
class PayloadEntity {
    var image: ImagePayloadEntity? = null
    var tags: List<TagsEntity>? = null
}
