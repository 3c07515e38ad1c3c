/*
 * Carries one nullable status string, which toString prints.
 */
package com.weldelin.jakpat.network.entities

class ReferralV3ResultEntity {
    var status:String? = null
    override fun toString(): String {
        return "ReferralV3ResultEntity(status=$status)"
    }
}
