package com.weldelin.jakpat.network.entities

/**
 * The referral code a user enters; not the session's jakpat.entities.ReferralEntity.
 */
class ReferralEntity {
    var code: String? = null
}
