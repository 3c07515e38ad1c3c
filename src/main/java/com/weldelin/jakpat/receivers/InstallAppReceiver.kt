package com.weldelin.jakpat.receivers

import android.content.BroadcastReceiver

/**
 * Receives PACKAGE_ADDED while an install_app question waits; the screen that registers it says
 * what to do with the installed package.
 */
abstract class InstallAppReceiver : BroadcastReceiver()
