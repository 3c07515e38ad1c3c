package com.weldelin.jakpat.network.entities

/**
 * The apps found running, one AppEntity each; posted (encrypted) as a JSON array.
 */
class ListRunningAppEntity : ArrayList<AppEntity>()
