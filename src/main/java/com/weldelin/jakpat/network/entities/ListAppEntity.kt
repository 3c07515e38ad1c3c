package com.weldelin.jakpat.network.entities

/**
 * The installed apps; posted as a JSON array.
 */
class ListAppEntity : ArrayList<AppEntity>()
