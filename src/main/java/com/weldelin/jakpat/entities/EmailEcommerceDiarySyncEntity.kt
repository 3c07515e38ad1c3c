/*
 * Groups EmailEcommerceDiarySync entries under a single integer programId.
 */
package com.weldelin.jakpat.entities

data class EmailEcommerceDiarySyncEntity(
    val programId:Int,
    val authCodes:List<EmailEcommerceDiarySync>
)
