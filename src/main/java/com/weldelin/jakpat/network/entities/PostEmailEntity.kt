package com.weldelin.jakpat.network.entities

/**
 * The body EmailSender sends: a single e-mail address, which may be null.
 */
class PostEmailEntity(var email: String?)
