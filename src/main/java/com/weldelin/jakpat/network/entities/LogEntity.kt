package com.weldelin.jakpat.network.entities

/**
 * Body of LogSender; nothing in the app fills it yet.
 */
class LogEntity
