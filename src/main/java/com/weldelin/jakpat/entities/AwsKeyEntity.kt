/*
 * Nullable holder for an aws_key object of three nullable string fields.
 */
package com.weldelin.jakpat.entities

class AwsKeyEntity {

    var aws_key: AwsKeyBean? = null

    class AwsKeyBean {

        var access_key: String? = null
        var secret_key: String? = null
        var cognito_pool_id: String? = null
    }
}
