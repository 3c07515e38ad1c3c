/*
 * An email and auth code pair; error is null unless given.
 */
package com.weldelin.jakpat.entities

data class EmailEcommerceDiarySync(
    val email: String,
    val authCode: String,
    val error:String?=null
)
