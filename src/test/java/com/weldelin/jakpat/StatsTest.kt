/*
 * Tests the statistics features: resuming any activity with a signed-in user copies remote flags
 * into the app and enqueues three JobIntentService jobs, and each job, once run, posts its
 * statistics to the server. Robolectric records scheduled jobs without running them, so run()
 * builds each job's service and calls its onHandleWork by reflection. setUp resets
 * JobIntentService's static state before every test. A connectivity broadcast is expected to
 * produce one post per network.
 */
package com.weldelin.jakpat

import android.Manifest
import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.support.v4.app.JobIntentService
import com.weldelin.global.helper.app.GITApplication
import com.weldelin.jakpat.services.DataUsageServices
import com.weldelin.jakpat.services.OpenAppServices
import com.weldelin.jakpat.services.UserLocationServices
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder
import standin.server.StandInServer

/** Jobs 18 and 19: remote flags copied on resume, the statistics services they enqueue, and the connectivity report. */
@RunWith(RobolectricTestRunner::class)
class StatsTest {
    private lateinit var server: StandInServer
    private val app get() = RuntimeEnvironment.getApplication() as GITApplication
    /**
     * A getter, so each read asks the current JobScheduler for its pending jobs.
     */
    private val jobs: List<JobInfo> get() = app.getSystemService(JobScheduler::class.java).allPendingJobs

    @Before fun setUp() {
        server = AppHost.startServer()
        // JobIntentService keeps each service's enqueuer, bound to an earlier test's JobScheduler.
        JobIntentService::class.java.getDeclaredField("sClassWorkEnqueuer").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }
    @After fun tearDown() { server.stop() }

    /** Hands the enqueued work to its service as JobScheduler does (Robolectric records jobs but runs none). */
    @Suppress("UNCHECKED_CAST")
    private fun run(job: JobInfo) {
        // The service class is found from the name in the job's component; create() runs onCreate
        // before any work is handed over.
        val service = Robolectric.buildService(Class.forName(job.service.className) as Class<Service>).create().get()
        // onHandleWork is declared protected and abstract on JobIntentService; invoking that
        // declaration still dispatches to the concrete service's override, with an intent carrying
        // the job's component.
        JobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
            .apply { isAccessible = true }.invoke(service, Intent().setComponent(job.service))
    }

    @Test fun resumeCopiesTheRemoteFlagsAndEnqueuesEachService() {
        AppHost.signIn(server)
        // Flags stay off after sign-in alone; they are copied when an activity resumes, here
        // TermsActivity built with setup().
        assertFalse(app.isStatEnable)
        Robolectric.buildActivity(TermsActivity::class.java).setup()
        assertTrue(app.isStatEnable && app.isDataStatEnable && app.isLocationStatEnable && app.isInstalledAppStatEnable && app.isHttpsOn)
        // The key copied on resume equals the app's aws_key string resource.
        assertEquals(app.getString(R.string.aws_key), app.awsKey)
        // associate keys by job id, so the map equality checks that ids 12, 13 and 14 each name
        // their service; a duplicate id would collapse into one entry.
        assertEquals(mapOf(12 to OpenAppServices::class.java.name, 13 to DataUsageServices::class.java.name,
            14 to UserLocationServices::class.java.name), jobs.associate { it.id to it.service.className })
    }

    @Test fun enqueuedServicesPostTheirStatisticsEncrypted() {
        AppHost.signIn(server)
        Robolectric.buildActivity(TermsActivity::class.java).setup()
        // now anchors every timestamp: the news app was last used one second before it.
        val now = System.currentTimeMillis()
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
            UsageStatsBuilder.newBuilder().setPackageName("com.example.news").setFirstTimeStamp(now - 60000)
                .setLastTimeStamp(now).setLastTimeUsed(now - 1000).build())
        // Used 25 hours ago: before the first run's one-day window.
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
            UsageStatsBuilder.newBuilder().setPackageName("com.example.old").setFirstTimeStamp(now - 90000000)
                .setLastTimeStamp(now - 90000000).setLastTimeUsed(now - 90000000).build())
        // The location service needs the fine-location permission, an enabled GPS provider and a
        // last known fix to report.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = -7.8; longitude = 110.4; time = now })

        // Runs every pending job in turn; each posts to its own secure path.
        jobs.forEach { run(it) }
        val paths = listOf("app/running", "mobile/data", "location").map { "user/stats/secure/$it" }
        // Waits until each of the three paths has at least one post, since the services send after
        // returning.
        assertTrue(AppHost.waitUntil { paths.all { server.posts(it).isNotEmpty() } })
        assertTrue(server.posts(paths[0])[0].contains("\"package_name\":\"com.example.news\""))
        assertFalse(server.posts(paths[0])[0].contains("com.example.old"))
        assertTrue(server.posts(paths[1])[0].contains("\"total_rx_bytes\""))
        assertTrue(server.posts(paths[2])[0].contains("\"latitude\":-7.8"))
        // Each service records its last save time, which must be no earlier than now.
        assertTrue(app.lastSaveApp >= now && app.lastSaveData >= now && app.lastSaveLoc >= now)
    }

    @Test fun connectivityBroadcastReportsBothNetworks() {
        AppHost.signIn(server)
        // Mobile is connected and wifi disconnected, with the reason "roaming".
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION)
            .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
            .putExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
            .putExtra(ConnectivityManager.EXTRA_REASON, "roaming"))
        // The broadcast yields one post per network: one with data on and one with wifi off, both
        // with type 2 and the reason.
        assertTrue(AppHost.waitUntil { server.posts("user/mobile/connection").size == 2 })
        val bodies = server.posts("user/mobile/connection")
        assertTrue(bodies.any { it.contains("\"data_status\":\"on\"") } && bodies.any { it.contains("\"wifi_status\":\"off\"") })
        assertTrue(bodies.all { it.contains("\"type\":2") && it.contains("\"reason\":\"roaming\"") })
    }
}
