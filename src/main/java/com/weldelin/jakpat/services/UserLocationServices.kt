package com.weldelin.jakpat.services

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.support.v4.app.JobIntentService
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import com.weldelin.global.helper.app.GITApplication
import com.weldelin.jakpat.network.entities.ListUpdateLocationEntity
import com.weldelin.jakpat.network.senders.LocationSender

/**
 * Posts the newest last known location of the enabled providers through LocationSender, and
 * records the time of the post. Nothing is read without a location permission.
 */
class UserLocationServices : JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        val app = application as GITApplication
        // Without a token, nothing is sent.
        if (!TextUtils.isEmpty(app.token) && (isGranted(Manifest.permission.ACCESS_FINE_LOCATION)
                        || isGranted(Manifest.permission.ACCESS_COARSE_LOCATION))) {
            val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val location = manager.getProviders(true)
                    .mapNotNull { manager.getLastKnownLocation(it) }
                    .maxByOrNull { it.time }
            if (location != null) {
                val entity = ListUpdateLocationEntity()
                entity.add(ListUpdateLocationEntity.Location(location.latitude, location.longitude,
                        location.accuracy, location.time))
                LocationSender(app, app.versionCode).send(entity) { _, _ -> }
                app.lastSaveLoc = System.currentTimeMillis()
            }
        }
    }

    private fun isGranted(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    companion object {

        /**
         * The job id is the app's location id, the request code GITActivity uses for this service.
         */
        @JvmStatic
        fun enqueueWork(context: Context, work: Intent) {
            val app = context.applicationContext as GITApplication
            app.setLocId()
            JobIntentService.enqueueWork(context, UserLocationServices::class.java, app.locId, work)
        }
    }
}
