package com.weldelin.jakpat.entities

/**
 * One tag of a photo; type is "select" for a predictive entry, "new" otherwise.
 */
class TagsEntity {
    var text: String? = null
    var type: String? = null
}
