/*
 * Builds the app's server addresses from one host string, which is read once per instance from the
 * "jakpat.host" system property or falls back to an https default. Instance getters derive the
 * API, web, help, share and terms bases from that host on every read. The companion holds relative
 * API paths and String.format templates. It also holds a replaceable shared instance.
 */
package com.weldelin.global.helper.network

import com.weldelin.global.helper.app.GITApplication

class ListURLs {


    private val PROTOCOL_HTTPS = "https"
    private val PROTOCOL_BASE_URL_NET = "panel.example"
    /**
     * Evaluated once when the instance is created, so changing the property later does not affect
     * an existing instance.
     */
    private val DEFAULT_URL = System.getProperty("jakpat.host", "$PROTOCOL_HTTPS://$PROTOCOL_BASE_URL_NET")

    // The setters store the value, but the getters always build the URL from the current host
    var BASE_URL_API: String = "$DEFAULT_URL/api"
        get() = getHostUrl()+"/api"
    var BASE_URL_WEB: String = "$DEFAULT_URL/mobile"
        get() = getHostUrl()+"/mobile"
    var PAGE_HELP_URL: String = "$DEFAULT_URL/faq"
        get() = getHostUrl()+"/faq"
    /**
     * Positional %1$s template: formatting with "abc" gives host + "/share/abc".
     */
    var LINK_SHARE: String = "$DEFAULT_URL/share/%1\$s"
        get() = getHostUrl()+"/share/%1\$s"
    var TERMS_URL: String = "$DEFAULT_URL/term-condition-panel"
        get() = getHostUrl()+"/term-condition-panel"

    var INTERNAL_APP_URLS: Array<String> = arrayOf()
        get() = arrayOf(getHostUrl()+"/mobile", getHostUrl()+"/index.php/mobile", "http://survey-legacy.example/", "http://partner-survey.example", "file://")

    fun getHostUrl(): String {
        return if (GITApplication.shared?.isHttpsOn() == true)
            DEFAULT_URL
        else DEFAULT_URL
    }

    companion object {

        //API URLs
        val GCM_URL = "user/gcm/v2"
        val REGISTER_URL = "user/register/v3"
        val UPDATE_LOCATION_URL = "user/stats/secure/location"
        val CHECK_VERSION_URL = "user/checkVersion"
        val PHONE_NUMBER_URL = "user/registerPhoneNumber/v2"
        val VERIFY_PHONE_URL = "user/verifyPhoneNumber"
        val INSTALLED_APP_URL = "user/stats/secure/app/installed"
        val EMAIL_URL = "user/updateEmail"
        val PROFILE_URL = "user/profile"
        val LOG_URL = "clientLog/add"
        val FB_TOKEN_CHECK_URL = "user/facebook/token/check"
        val APP_STATUS_URL = "user/app/status"
        val APP_RUNNING_URL = "user/stats/secure/app/running"
        val DATA_USAGE_URL = "user/stats/secure/mobile/data"
        val CONNECTION_STATE_URL = "user/mobile/connection"
        val CHECK_JAKPAT_ID = "user/jakpat_id/check"
        val SAVE_JAKPAT_ID = "user/jakpat_id/save"
        val REFERRAL = "user/referral"
        val UPLOAD_FOTO = "survey/answer/image"
        val SAVE_SURVEY_ACTION = "survey/action/save"
        val CHECK_SURVEY_VALID = "survey/notif/check"
        val SAVE_STATE_SURVEY = "answer/temp"
        val SEND_FINAL_ANSWER = "answer/final"
        val CHECK_VER_TNC = "user/term/version"
        val REQ_DELETE_ACC = "user/delete/request"
        val CANCEL_REQ_DEL_ACC = "user/delete/request/cancel"
        val REFERRALV2 = "user/referral"

        //WEB URLs
        val ASSET_URL = "asset"

        /**
         * Each template takes, in order, a base URL string, an auth string, an integer version
         * code (%3$d fails on a non-integer) and a language string. Format with index 2 for the
         * survey list.
         */
        val PAGE_URLS = arrayOf("%1\$s/index?auth=%2\$s&version_code=%3\$d&origin=mobile&lang=%4\$s&os=android&package_beda_akun_beda=true",
                "%1\$s/my-page?auth=%2\$s&version_code=%3\$d&origin=mobile&lang=%4\$s&os=android&package_beda_akun_beda=true",
                "%1\$s/survey-list?auth=%2\$s&version_code=%3\$d&origin=mobile&limit=10&category=new&lang=%4\$s&os=android&package_beda_akun_beda=true",
                "%1\$s/store-list?auth=%2\$s&version_code=%3\$d&origin=mobile&limit=10&type=charity&lang=%4\$s&os=android&package_beda_akun_beda=true")

        /**
         * Declared as var, so every caller going through shared sees whichever instance was
         * assigned last.
         */
        var shared = ListURLs()

        /**
         * Takes only one argument, the base URL, because auth and client_id are already fixed in
         * the string.
         */
        val NIELSEN_URL = "%1\$s/client?auth=15&version_code=&origin=web&client_id=nielsen"

        /**
         * %d needs an integer, so program 7 gives "ecommerce-diary-sync/program/7/register".
         */
        val EMAIL_EDS_URL = "ecommerce-diary-sync/program/%d/register"
    }
}
