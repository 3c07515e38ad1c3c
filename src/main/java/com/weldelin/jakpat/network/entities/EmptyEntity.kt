package com.weldelin.jakpat.network.entities

/**
 * A body with no fields, sent as {}.
 */
class EmptyEntity
