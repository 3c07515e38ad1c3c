/*
 * Schedules location-permission prompts with a delay that doubles after each prompt.
 */
package com.weldelin.jakpat.apps

import com.pixplicity.easyprefs.library.Prefs

fun isNeedAskLocationPermission() : Boolean {
    val askOn = Prefs.getLong("ask_location_time", 0L)
    return System.currentTimeMillis() >= askOn
}

const val HALF_INIT_DELAY = 1000L * 60 * 60 * 24 * 7 / 2 // half of a seven-day delay
fun scheduleNextLocationPermissionPrompt(){
    // On the first call the 3.5-day default doubles to 7 days, then to 14 and 28. With nothing
    // stored, isNeedAskLocationPermission returns true at once.
    var delayed = Prefs.getLong("ask_location_duration", HALF_INIT_DELAY)
    delayed *= 2 // double the delay
    val schedule = System.currentTimeMillis() + delayed
    Prefs.putLong("ask_location_time", schedule)
    Prefs.putLong("ask_location_duration", delayed)
}
