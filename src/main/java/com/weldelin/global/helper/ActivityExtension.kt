/*
 * Tells whether an activity can still host a dialog: it must be non-null and not finishing, and
 * not destroyed on API 17 and above, where isDestroyed exists.
 */
package com.weldelin.global.helper

import android.app.Activity
import android.os.Build

fun Activity?.canShowDialog(): Boolean {
    return this != null
            && !isFinishing
            && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed)
}
