/*
 * Application class that keeps the user's session and app settings in a private shared-preferences
 * store named SessionManager, reached through the Prefs wrapper. It exposes them through the
 * overrides GITApplication declares. attachBaseContext installs MultiDex and builds Prefs before
 * onCreate, so every accessor below depends on that order. onCreate then starts Crashlytics and
 * the Facebook SDK and registers the connectivity receivers. Most members are paired getters and
 * setters over one key each. setLoginSession and getLoginSession write and read a whole UserEntity
 * across many keys, and the AWS key alone lives in HawkHelper.
 */
package com.weldelin.jakpat.apps

import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.support.multidex.MultiDex

import com.crashlytics.android.Crashlytics
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.weldelin.global.helper.app.GITApplication
import com.weldelin.global.helper.app.Utils
import com.weldelin.jakpat.R
import com.weldelin.jakpat.entities.ReferralEntity
import com.weldelin.jakpat.entities.UserEntity
import com.weldelin.jakpat.helpers.HawkHelper
import com.weldelin.jakpat.network.entities.ReferralV3ResultEntity
import com.weldelin.jakpat.receivers.ConnectivityReceiver
import com.weldelin.jakpat.receivers.NetworkStateReceiver
import com.pixplicity.easyprefs.library.Prefs

import io.fabric.sdk.android.Fabric

class JakpatApplication : GITApplication() {

    var firstLoad : Boolean = false

    /**
     * Reads the same user_link key that setLoginSession fills from UserEntity.link. It stays empty
     * until a login supplies a non-empty link.
     */
    fun getLink(): String {
        return Prefs.getString("user_link", "")
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // MultiDex has to be installed here, before classes from secondary dex files are needed.
        MultiDex.install(this)
        // Building Prefs here makes the store ready before onCreate, so every accessor called from
        // onCreate onward finds it set up.
        Prefs.Builder()
            .setContext(this)
            .setMode(MODE_PRIVATE)
            .setPrefsName("SessionManager")
            .build()
    }

    override fun onCreate() {
        super.onCreate()
        Fabric.with(this, Crashlytics())
        FacebookSdk.sdkInitialize(applicationContext)
        AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID")
        // Connectivity changes reach only receivers registered at run time (targetSdk 24 and up).
        registerReceiver(NetworkStateReceiver(), IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        registerReceiver(ConnectivityReceiver(), IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /**
     * Returns true only after setLoginSession has run at least once. Nothing in this class writes
     * the flag back to false.
     */
    override fun isLogin(): Boolean {
        return Prefs.getBoolean("isLoggedIn", false)
    }

    /**
     * Merges a server user into the stored session. It skips blank or null strings, an id of 0 or
     * less, and a referral time of 0 or less, so earlier stored values survive a partial response.
     * The Jakpat id edit flag is saved only together with a non-empty id. Login is marked at the
     * end whichever fields were present.
     */
    override fun setLoginSession(entity: UserEntity) {
        if (entity.id > 0)
            Prefs.putInt("userId", entity.id)

        if (entity.username != "" && entity.username != null) {
            Prefs.putString("fbUsername", entity.username)
        }

        if (entity.email != "" && entity.email != null) {
            Prefs.putString("email", entity.email)
        }

        if (entity.phoneNumber != "" && entity.phoneNumber != null) {
            Prefs.putString("phoneNumber", entity.phoneNumber)
        }

        if(entity.countryCode != "" && entity.countryCode != null){
            Prefs.putString("countryCode", entity.countryCode)
        }

        if (entity.fbId != "" && entity.fbId != null) {
            Prefs.putString("fbID", entity.fbId)
        }

        if (entity.fbName != "" && entity.fbName != null) {
            // The name and token go under the oveyName and oveyToken keys. getLoginSession,
            // getToken and this method must use the same keys.
            Prefs.putString("oveyName", entity.fbName)
        }

        if (entity.fbToken != "" && entity.fbToken != null) {
            Prefs.putString("fbToken", entity.fbToken)
        }

        if (entity.link != "" && entity.link != null) {
            Prefs.putString("user_link", entity.link)
        }

        if (entity.token != "" && entity.token != null) {
            Prefs.putString("oveyToken", entity.token)
        }

        if (entity.jakpatId != "" && entity.jakpatId != null) {
            Prefs.putString("jakpat_id", entity.jakpatId)
            Prefs.putBoolean("jakpat_id_enable_edit", entity.isJakpatIdEnableEdit)
        }

        if(entity.referral != null){
            Prefs.putBoolean("referrer-status", entity.referral!!.isStatus)
            if(entity.referral!!.time > 0){
                Prefs.putLong("time-limit", entity.referral!!.time)
            }
        }

        if (entity.referralV3 != null) {
            Prefs.putString("referral_v3_status", entity.referralV3?.status)
        }

        Prefs.putBoolean("isLoggedIn", true)
    }


    /**
     * Rebuilds a UserEntity from the stored keys, using empty, zero or false defaults. The
     * referral and referralV3 objects are always created, so callers get non-null ones holding
     * default values even if no referral was ever saved.
     */
    override fun getLoginSession(): UserEntity {
        val user = UserEntity()
        user.id = Prefs.getInt("userId", 0)
        user.username = Prefs.getString("fbUsername", "")
        user.email = Prefs.getString("email", "")
        user.phoneNumber = Prefs.getString("phoneNumber", "")
        user.countryCode = Prefs.getString("countryCode", "")
        user.fbId = Prefs.getString("fbID", "")
        user.fbName = Prefs.getString("oveyName", "")
        user.fbToken = Prefs.getString("fbToken", "")
        user.token = Prefs.getString("oveyToken", "")
        user.link = Prefs.getString("user_link", "")
        user.jakpatId = Prefs.getString("jakpat_id", "")
        user.isJakpatIdEnableEdit = Prefs.getBoolean("jakpat_id_enable_edit", false)

        val referral = ReferralEntity()
        referral.isStatus = Prefs.getBoolean("referrer-status", false)
        referral.time = Prefs.getLong("time-limit", 0)
        user.referral = referral

        val referralV3 = ReferralV3ResultEntity()
        referralV3.status = Prefs.getString("referral_v3_status", "")
        user.referralV3 = referralV3
        return user
    }

    /**
     * Returns the stored id. If none is stored, it generates one with Utils.generateUUID and saves
     * it, so later calls return the same value.
     */
    override fun getUUID(): String {
        var uuid = Prefs.getString("UUID", "")
        if (uuid == "")
        {
            uuid = Utils.generateUUID(this)
            Prefs.putString("UUID", uuid)
        }
        return uuid
    }

    /**
     * Overwrites only jakpat_id. The jakpat_id_enable_edit flag keeps whatever setLoginSession
     * last stored.
     */
    fun saveJakpatId(jakpatId : String) {
        Prefs.putString("jakpat_id", jakpatId)
    }

    override fun getGcmId(): String {
        return Prefs.getString("gcmRegistrationID", "")
    }

    override fun saveGcmId(gcmId: String) {
        Prefs.putString("gcmRegistrationID", gcmId)
    }

    override fun isNeedToUpdateApp(): Boolean {
        return Prefs.getBoolean("isNeedUpdateApp", false)
    }

    override fun setNeedToUpdateApp(needToUpdate: Boolean) {
        Prefs.putBoolean("isNeedUpdateApp", needToUpdate)
    }

    override fun getToken(): String {
        return Prefs.getString("oveyToken", "")
    }

    /**
     * An empty stored email is filled from Utils.retrieveUserEmail and saved. If that lookup also
     * returns an empty string, it runs again on the next call.
     */
    override fun getEmail(): String {
        var email = Prefs.getString("email", "")
        if(email == "") {
            email = Utils.retrieveUserEmail(this)
            Prefs.putString("email", email)
        }
        return email
    }

    /**
     * Turns logging on and records the start time that getStartLogging and isLoggingExpired
     * measure from.
     */
    override fun setLogOnReload(){
        Prefs.putBoolean("isEnableLogging", true)
        Prefs.putLong("startLogging", System.currentTimeMillis())
    }

    override fun disableLogging(){
        Prefs.putBoolean("isEnableLogging", false)
    }

    override fun getStartLogging() : Long {
        return Prefs.getLong("startLogging", 0L)
    }

    /**
     * Returns true once more than 26 hours (93,600,000 ms) have passed since setLogOnReload. With
     * no start time stored the start is 0, so the elapsed time is the whole epoch and this returns
     * true.
     */
    override fun isLoggingExpired() : Boolean {
        val elapsed = System.currentTimeMillis() - Prefs.getLong("startLogging", 0L)


        return (elapsed > (1000 * 60 * 60 * 26))
    }

    override fun isLogging() : Boolean {
        return Prefs.getBoolean("isEnableLogging", false)
    }

    override fun enableVibrate(isEnable: Boolean) {
        Prefs.putBoolean("isVibrateEnabled", isEnable)
    }

    override fun enableSound(isEnable: Boolean) {
        Prefs.putBoolean("isSoundEnabled", isEnable)
    }

    /**
     * Vibrate, sound and the four screen toggles below default to true, so each stays on until its
     * setter stores false.
     */
    override fun isVibrateEnabled(): Boolean {
        return Prefs.getBoolean("isVibrateEnabled", true)
    }

    override fun isSoundEnabled(): Boolean {
        return Prefs.getBoolean("isSoundEnabled", true)
    }

    override fun setSendInstalled(isSend : Boolean) {
        Prefs.putBoolean("send_installed", isSend)
    }

    override fun isSendInstalled() : Boolean {
        return Prefs.getBoolean("send_installed", false)
    }

    override fun enableHome(isEnable: Boolean) {
        Prefs.putBoolean("isHomeEnabled",isEnable)
    }

    override fun isHomeEnabled(): Boolean {
        return Prefs.getBoolean("isHomeEnabled",true)
    }

    override fun enableMyPage(isEnable : Boolean) {
        Prefs.putBoolean("isPageEnabled",isEnable)
    }

    override fun isMyPageEnabled() : Boolean {
        return Prefs.getBoolean("isPageEnabled",true)
    }

    override fun enableRedeem(isEnable : Boolean) {
        Prefs.putBoolean("isRedeemEnabled", isEnable)
    }

    override fun isRedeemEnabled() : Boolean {
        return Prefs.getBoolean("isRedeemEnabled",true)
    }

    override fun enableStuff(isEnable : Boolean) {
        Prefs.putBoolean("isStuffEnabled", isEnable)
    }

    override fun isStuffEnabled() : Boolean {
        return Prefs.getBoolean("isStuffEnabled",true)
    }

    override fun getCountNotification(): Int {
        return Prefs.getInt("notification_count",0)
    }
    override fun setCountNotification(count : Int) {
        Prefs.putInt("notification_count",count)
    }

    override fun isAlreadyReLogin(): Boolean {
        return Prefs.getBoolean("re-login",false)
    }

    override fun setAlreadyReLogin(reLogin: Boolean) {
        Prefs.putBoolean("re-login", reLogin)
    }

    /**
     * Uses the stored index into the language string array. The default of 0 gives the first
     * entry, and an index outside the array throws ArrayIndexOutOfBoundsException.
     */
    override fun getLanguagePreferenceText() : String {
        return resources.getStringArray(R.array.language)[Prefs.getInt("language",0)]
    }

    override fun getLanguagePreference() : Int {
        return Prefs.getInt("language",0)
    }

    override fun setLanguagePreference(language : Int) {
        Prefs.putInt("language",language)
    }

    override fun getAssetVersion() : Int {
        return Prefs.getInt("assetVersion", 0)
    }

    override fun setAssetVersion(assetVersion: Int) {
        Prefs.putInt("assetVersion", assetVersion)
    }

    /**
     * Returns 0F until setResolution has stored a value.
     */
    override fun getResolution() : Float {
        return Prefs.getFloat("resolution", 0F)
    }

    override fun setResolution(resolution: Float) {
        Prefs.putFloat("resolution", resolution)
    }

    /**
     * The schedule and last-save values are stored exactly as given, and each reads back as 0
     * until its setter runs.
     */
    override fun setAppSchedule(timestamp: Long) {
        Prefs.putLong("app_schedule", timestamp)
    }

    override fun getAppSchedule(): Long {
        return Prefs.getLong("app_schedule", 0L)
    }

    override fun setDataUsageSchedule(timestamp: Long) {
        Prefs.putLong("data_usage_schedule", timestamp)
    }

    override fun getDataUsageSchedule(): Long {
        return Prefs.getLong("data_usage_schedule", 0L)
    }

    override fun setLocationSchedule(timestamp: Long) {
        Prefs.putLong("location_schedule", timestamp)
    }

    override fun getLocationSchedule(): Long {
        return Prefs.getLong("location_schedule", 0)
    }

    override fun setSendToServer(timestamp: Long) {
        Prefs.putLong("send_to_server", timestamp)
    }

    override fun getSendToServer(): Long {
        return Prefs.getLong("send_to_server", 0)
    }

    override fun setFirstTime(status: Boolean) {
        Prefs.putBoolean("first_time", status)
    }

    override fun isFirstTime(): Boolean {
        return Prefs.getBoolean("first_time", true)
    }

    override fun setShowNotice(status: Boolean) {
        Prefs.putBoolean("is_show_notice_save", status)
    }

    override fun isShowNotice(): Boolean {
        return Prefs.getBoolean("is_show_notice_save", true)
    }

    /**
     * Stored as an Int under its own key, separate from the Long send_to_server timestamp.
     */
    override fun getLastSendDate() : Int {
        return Prefs.getInt("last_send_to_server", 0)
    }

    override fun setLastSendDate(date: Int) {
        Prefs.putInt("last_send_to_server", date)
    }

    override fun getLastSaveLoc(): Long {
        return Prefs.getLong("last_save_loc", 0L)
    }

    override fun setLastSaveLoc(timestamp: Long) {
        Prefs.putLong("last_save_loc", timestamp)
    }

    override fun getLastSaveApp(): Long {
        return Prefs.getLong("last_save_app", 0L)
    }

    override fun setLastSaveApp(timestamp: Long) {
        Prefs.putLong("last_save_app", timestamp)
    }

    override fun getLastSaveData(): Long {
        return Prefs.getLong("last_save_data", 0L)
    }

    override fun setLastSaveData(timestamp: Long) {
        Prefs.putLong("last_save_data", timestamp)
    }

    /**
     * All four statistics switches default to false, so each reads false until its setter stores
     * true.
     */
    override fun isStatEnable(): Boolean {
        return Prefs.getBoolean("is_stat_enable", false)
    }

    override fun setStatEnable(isEnable: Boolean) {
        Prefs.putBoolean("is_stat_enable", isEnable)
    }

    override fun isDataStatEnable(): Boolean {
        return Prefs.getBoolean("is_stat_data_enable", false)
    }

    override fun setDataStatEnable(isEnable: Boolean) {
        Prefs.putBoolean("is_stat_data_enable", isEnable)
    }

    override fun isLocationStatEnable(): Boolean {
        return Prefs.getBoolean("is_stat_location_enable", false)
    }

    override fun setLocationStatEnable(isEnable: Boolean) {
        Prefs.putBoolean("is_stat_location_enable", isEnable)
    }

    override fun isInstalledAppStatEnable(): Boolean {
        return Prefs.getBoolean("is_installed_app_enable", false)
    }

    override fun setInstalledAppStatEnable(isEnable: Boolean) {
        Prefs.putBoolean("is_installed_app_enable", isEnable)
    }

    override fun setFirstTimeMonitor(status: Boolean) {
        Prefs.putBoolean("first_time_monitor_stats", status)
    }

    /**
     * Unlike the statistics switches, this first-time flag defaults to true, as isFirstTime does.
     */
    override fun isFirstTimeMonitor(): Boolean {
        return Prefs.getBoolean("first_time_monitor_stats", true)
    }

    override fun isHttpsOn(): Boolean {
        return Prefs.getBoolean("is_https_on", false)
    }

    override fun setHttpsOn(isOn: Boolean) {
        Prefs.putBoolean("is_https_on", isOn)
    }

    /**
     * The AWS key is kept in HawkHelper rather than in Prefs, so it is not among the
     * SessionManager keys.
     */
    override fun getAWSKey(): String {
        return HawkHelper.getInstance().getAWSKey()
    }

    /**
     * The string template turns a null argument into the text "null", which is then stored as the
     * key.
     */
    override fun setAWSKey(awsJson : String?) {
        HawkHelper.getInstance().setAWSKey("$awsJson")
    }

    override fun getOpenAppId() : Int {
        return Prefs.getInt("openapp_service", 0)
    }

    /**
     * Each of the three id setters stores its own fixed constant. The matching getters return 0
     * until their setter has run.
     */
    override fun setOpenAppId() {
        Prefs.putInt("openapp_service", 12)
    }

    override fun getDataId() : Int {
        return Prefs.getInt("datausage_service", 0)
    }

    override fun setDataId() {
        Prefs.putInt("datausage_service", 13)
    }

    override fun getLocId() : Int {
        return Prefs.getInt("location_service", 0)
    }

    override fun setLocId() {
        Prefs.putInt("location_service", 14)
    }

    /**
     * Returns -1 when nothing has been stored, so the default can be told apart from a stored 0.
     */
    override fun getLastShowTutor() : Long {
        return Prefs.getLong("last_show_tutorial", -1)
    }

    override fun setLastShowTutor(value : Long) {
        Prefs.putLong("last_show_tutorial", value)
    }

    /**
     * Defaults to version 1 when nothing has been stored.
     */
    override fun getTncVersion() : Int {
        return Prefs.getInt("tnc_version", 1)
    }

    override fun setTncVersion(version : Int) {
        Prefs.putInt("tnc_version", version)
    }

    override fun isTncChecked(): Boolean {
        return Prefs.getBoolean("is_should_checked", false)
    }

    override fun setTncChecked(isChecked: Boolean) {
        Prefs.putBoolean("is_should_checked", isChecked)
    }

    override fun getStatusAcc() : String {
        return Prefs.getString("status_account", "")
    }

    override fun setStatusAcc(status : String) {
        Prefs.putString("status_account", status)
    }

    /**
     * Starts Fabric first if it is not yet running, then logs a Throwable whose message is the
     * error text; a null error gives "null". The uuid and email properties call getUUID and
     * getEmail, which may create and store values as a side effect. Any exception is caught and
     * printed, so reporting never throws to the caller.
     */
    override fun sendErrorToCrashlytic(error: String?) {
        try{
            if(!Fabric.isInitialized()) {
                Fabric.with(this, Crashlytics())
            }
            Crashlytics.logException(Throwable(""+error))
            Crashlytics.setUserIdentifier(uuid)
            Crashlytics.setUserEmail(email)
        }catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
