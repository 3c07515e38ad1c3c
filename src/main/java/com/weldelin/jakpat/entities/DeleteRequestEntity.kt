package com.weldelin.jakpat.entities

/**
 * The delete_request object of the user profile; no field of it is read.
 */
class DeleteRequestEntity
