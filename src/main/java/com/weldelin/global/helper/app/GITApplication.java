package com.weldelin.global.helper.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.weldelin.global.helper.activities.GITActivity;
import com.weldelin.jakpat.R;
import com.weldelin.jakpat.controller.ui.Controller;
import com.weldelin.jakpat.controller.ui.DownloadingController;
import com.weldelin.jakpat.entities.UserEntity;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Base application. It tracks the last resumed activity through lifecycle callbacks, keeps lazily
 * loaded device data, and leaves persisted settings to subclasses.
 */
public abstract class GITApplication extends Application implements Application.ActivityLifecycleCallbacks
 {

    /**
     * Set in onCreate, so it is null until the application has been created.
     */
    public static GITApplication shared;

    private int versionCode;
    private String versionName = "";
    private String deviceName;
    private DownloadingController downloadingController;
    private boolean newUser;
    private Tracker analyticsTracker;
    private boolean disableButton;
    private Activity activity;

    private FirebaseAnalytics analytics;

    @Override
    public void onCreate() {
        super.onCreate();
        shared = this;
        // Called for its side effect, so the tracker exists before any activity reports start or
        // stop.
        getAnalyticsTracker();
        analytics = FirebaseAnalytics.getInstance(getApplicationContext());

        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onTerminate() {
        // Only drops the reference; unlike setDownloadingController, it does not call clear.
        if (null != downloadingController) {
            downloadingController = null;
        }
        unregisterActivityLifecycleCallbacks(this);
        super.onTerminate();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Holds the most recently resumed activity. It is never cleared on pause or destroy, so it
        // can refer to an activity that is no longer on screen.
        this.activity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public abstract boolean isLogging();

    public abstract void disableLogging();

    public Activity getActivity() {
        return activity;
    }

    public abstract String getToken();

    public abstract int getLanguagePreference();

    public abstract void setLanguagePreference(int languagePreference);

    public abstract String getLanguagePreferenceText();


    public FirebaseAnalytics getFirebaseAnalytics(){
        return analytics;
    }

    public void customLogEventFirebase(String key, String title, String surveyId, String hash, int lastQuestionId){
        Bundle params = new Bundle();
        params.putString("title", title);
        params.putString("survey_id", surveyId);
        params.putString("hash", hash);
        params.putInt("last_question_id", lastQuestionId);

        // These user properties stick to all later events too, not just this one. lastQuestionId
        // is stored as text, e.g. 7 becomes "7".
        analytics.setUserProperty("survey_id", surveyId);
        analytics.setUserProperty("hash", hash);
        analytics.setUserProperty("last_question_id", lastQuestionId+"");
        analytics.logEvent(key, params);
    }

    public void customLogEventFirebase(String key, String title){
        Bundle params = new Bundle();
        params.putString("title", title);
        analytics.logEvent(key, params);
    }

    public void customLogEventFirebase(String key, String title, float value){
        Bundle params = new Bundle();
        params.putString("title", title);
        params.putFloat("rating", value);
        analytics.logEvent(key, params);
    }

    /**
     * Created once and reused. Every caller gets the same tracker.
     */
    public Tracker getAnalyticsTracker() {
        if (null == analyticsTracker) {
            analyticsTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics);
        }
        return analyticsTracker;
    }

    /**
     * One shared controller for the whole app. Each call replaces its listener, so only the latest
     * caller receives progress.
     */
    public DownloadingController getDownloadingController(Controller.ProgressListener listener) {
        if (null == downloadingController) {
            downloadingController = new DownloadingController(this);
        }
        downloadingController.setListener(listener);
        return downloadingController;
    }

    /**
     * Passing the current instance does nothing. Any other value, null included, clears the old
     * controller first.
     */
    public void setDownloadingController(DownloadingController controller) {
        if (downloadingController != controller) {
            if (null != downloadingController) {
                downloadingController.clear();
            }
            downloadingController = controller;
        }
    }

    public void reportActivityState(GITActivity activity, boolean isStart) {
        if (isStart) {
            GoogleAnalytics.getInstance(this).reportActivityStart(activity);
        } else {
            GoogleAnalytics.getInstance(this).reportActivityStop(activity);
        }
    }

    public int getVersionCode() {
        // 0 means not loaded yet. If retrieveVersionCode returns 0, every call asks again.
        if (versionCode == 0) {
            versionCode = Utils.retrieveVersionCode(this);
        }
        return versionCode;
    }

    public String getAppVersion() {
        // An empty name means not loaded, so an empty result is fetched again on each call.
        if (TextUtils.isEmpty(versionName)) {
            versionName = Utils.retrieveVersionName(this);
        }
        return versionName;
    }

    public String getDeviceName() {
        // Loaded once on first call and cached afterwards.
        if (deviceName == null) {
            deviceName = Utils.retrieveDeviceName();
        }
        return deviceName;
    }

    public String getAndroidId() {
        // Not cached. Each call asks Utils again.
        return Utils.getAndroidId(this);
    }

    public abstract boolean isLogin();

    public abstract UserEntity getLoginSession();

    public abstract void setLoginSession(UserEntity loginSession);

    public abstract void setLogOnReload();

    public abstract int getAssetVersion();

    public abstract void setAssetVersion(int assetV);

    public abstract boolean isFirstTime();

    public abstract void setFirstTime(boolean isFirstTime);

    public boolean isNewUser() {
        return newUser;
    }

    public void setNewUser(boolean newUser) {
        this.newUser = newUser;
    }

    public abstract boolean isHomeEnabled();

    public abstract boolean isStuffEnabled();

    public abstract boolean isRedeemEnabled();

    public abstract boolean isMyPageEnabled();

    public abstract boolean isSoundEnabled();

    public abstract boolean isVibrateEnabled();

    public abstract boolean isTncChecked();

    public abstract void setTncChecked(boolean isAccepted);

    public abstract void enableHome(boolean isEnabled);

    public abstract void enableStuff(boolean isEnabled);

    public abstract void enableRedeem(boolean isEnabled);

    public abstract void enableMyPage(boolean isEnabled);

    public abstract void enableSound(boolean isEnabled);

    public abstract void enableVibrate(boolean isEnabled);

    public abstract String getStatusAcc();

    public abstract void setStatusAcc(String statusAcc);

    public abstract boolean isSendInstalled();

    public abstract void setSendInstalled(boolean isSendInstalled);

    public boolean isDisableButton() {
        return disableButton;
    }

    public void setDisableButton(boolean disableButton) {
        this.disableButton = disableButton;
    }

    public abstract boolean isShowNotice();

    public abstract void setShowNotice(boolean isShow);

    public abstract long getSendToServer();

    public abstract void setSendToServer(long timestamp);

    public abstract long getStartLogging();

    public abstract boolean isLoggingExpired();

    public abstract String getUUID();

    public abstract void setTncVersion(int tncVersion);

    public abstract int getTncVersion();

    public abstract int getLastSendDate();

    public abstract void setLastSendDate(int lastSendDate);

    public abstract long getAppSchedule();

    public abstract long getDataUsageSchedule();

    public abstract long getLocationSchedule();

    public abstract void setDataUsageSchedule(long schedule);

    public abstract void setAppSchedule(long schedule);

    public abstract void setLocationSchedule(long schedule);

    public abstract boolean isStatEnable();

    public abstract int getCountNotification();

    public abstract void setCountNotification(int countNotification);

    public abstract boolean isDataStatEnable();

    public abstract boolean isLocationStatEnable();

    public abstract boolean isInstalledAppStatEnable();

    public abstract void setStatEnable(boolean isStatEnable);

    public abstract void setDataStatEnable(boolean isDataStatEnable);

    public abstract void setLocationStatEnable(boolean isLocStatEnable);

    public abstract void setInstalledAppStatEnable(boolean isInstalledAppStatEnable);

    public abstract int getDataId();

    public abstract void setDataId();

    public abstract int getOpenAppId();

    public abstract void setOpenAppId();

    public abstract int getLocId();

    public abstract void setLocId();

    public abstract void setHttpsOn(boolean httpsOn);

    public abstract boolean isHttpsOn();

    public abstract String getAWSKey();

    public abstract void setAWSKey(String awsKey);

    public abstract boolean isFirstTimeMonitor();

    public abstract void setFirstTimeMonitor(boolean isFirstTimeMonitor);

    public abstract boolean isAlreadyReLogin();

    public abstract void setAlreadyReLogin(boolean isAlreadyReLogin);

    public abstract long getLastSaveLoc();

    public abstract void setLastSaveLoc(long lastSaveLoc);

    public abstract long getLastSaveData();

    public abstract void setLastSaveData(long lastSaveData);

    public abstract long getLastSaveApp();

    public abstract void setLastSaveApp(long lastSaveApp);

    public abstract boolean isNeedToUpdateApp();

    public abstract void setNeedToUpdateApp(boolean isNeedToUpdateApp);

    public abstract void sendErrorToCrashlytic(String error);

    public abstract long getLastShowTutor();

    public abstract void setLastShowTutor(long lastShowTutor);

    public abstract void saveGcmId(String gcmId);

    public abstract String getGcmId();

    public abstract String getEmail();

    public abstract float getResolution();

    public abstract void setResolution(float resolution);
}
