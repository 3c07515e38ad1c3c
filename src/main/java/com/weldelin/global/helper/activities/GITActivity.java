package com.weldelin.global.helper.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.crashlytics.android.Crashlytics;
import com.weldelin.global.helper.app.GITApplication;
import com.weldelin.global.helper.network.responses.MaintenanceResponse;
import com.weldelin.jakpat.R;
import com.weldelin.jakpat.services.DataUsageServices;
import com.weldelin.jakpat.services.OpenAppServices;
import com.weldelin.jakpat.services.UserLocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import me.leolin.shortcutbadger.ShortcutBadger;

/** 
 * A baseClass for any {@link android.app.Activity}
 */
public abstract class GITActivity extends FragmentActivity {

    private static final String APP_CONFIG_REMOTE_KEY = "is_stat_enable";
    private static final String DATA_CONFIG_REMOTE_KEY = "is_stat_enable_data";
    private static final String LOCATION_CONFIG_REMOTE_KEY = "is_stat_enable_location";
    private static final String INSTALLED_APP_CONFIG_REMOTE_KEY = "is_installed_app_enable";
    private static final String HTTPS_CONFIG_REMOTE_KEY = "is_https_on";
    private static final String AWS_REMOTE_KEY = "aws_key";
    protected static final String CONTACT_EMAIL_REMOTE_KEY = "kontak_email";

    private String appStatDefaultValue;
    private String locStatDefaultValue;
    private String dataStatDefaultValue;
    private String installedAppDefaultValue;
    private String emailDefaultValue;
    protected FirebaseRemoteConfig firebaseRemoteConfig;
    private String httpsDefaultValue;
    private String awsDefaultValue;

    /**
     * @return App Class that extend {@link GITApplication}
     */
    public GITApplication app;
    /**
     * @return {@link AQuery} 
     */
    protected AQuery query;
    /**
     * @return device Screen Resolution
     */
    protected float resolution;
    /**
     * @return boolean true is network is connected
     */
    protected boolean isConnected;

    private AlertDialog maintenanceDialog;
    private boolean isPaused, isLoadedState, isSavedState;

    @Override
    protected void onCreate(Bundle savedStateInstance) {
        // True only when the activity is being recreated from a saved bundle. onPostResume clears
        // it, so it marks the span from onCreate to the first completed resume.
        isLoadedState = savedStateInstance != null;
        isSavedState = false;
        super.onCreate(savedStateInstance);

        // The layout is set before afterViews runs, so subclasses can look up their views there.
        setContentView(getLayoutResources());
        app = (GITApplication) getApplication();
        query = new AQuery(this);
        resolution = getResources().getDisplayMetrics().density;
        app.setResolution(resolution);

        String androidId = null;
        int versionCode = 0;
        String token = null;
        String jakpatId = null;
        // An empty id is recorded as the text "null", so the Crashlytics key always gets a value.
        if (!TextUtils.isEmpty(app.getAndroidId())) {
            androidId = app.getAndroidId();
        } else {
            androidId = "null";
        }

        versionCode = app.getVersionCode();

        // token and jakpatId stay null when empty, unlike androidId.
        if (!TextUtils.isEmpty(app.getToken())) {
            token = app.getToken();
        }

        if (!TextUtils.isEmpty(app.getLoginSession().getJakpatId())) {
            jakpatId = app.getLoginSession().getJakpatId();
        }

        Crashlytics.setString("Android ID", androidId);
        Crashlytics.setInt("Version Code", versionCode);
        Crashlytics.setString("Token", token);
        Crashlytics.setString("Jakpat Id", jakpatId);

        // Uses the raw getters rather than the values normalised above, so an empty id appears
        // here as empty.
        Crashlytics.log("Android Id : "+ app.getAndroidId() + ", VersionCode : " + app.getVersionCode() + " " + app.getLoginSession().getJakpatId());

        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // With developer mode off, fetchData always uses the one-hour cache and never the zero
        // branch.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        firebaseRemoteConfig.setConfigSettings(configSettings);

        // Defaults come from string resources. fetchData reads most of them back with getBoolean,
        // so these strings must hold boolean text.
        appStatDefaultValue = getString(R.string.is_stat_enable);
        locStatDefaultValue = getString(R.string.is_stat_enable_location);
        dataStatDefaultValue = getString(R.string.is_stat_enable_data);
        installedAppDefaultValue = getString(R.string.is_installed_app_enable);
        emailDefaultValue = getString(R.string.email);
        httpsDefaultValue = getString(R.string.is_https_on);
        awsDefaultValue = getString(R.string.aws_key);

        HashMap<String, Object> defaults = new HashMap<>();
        defaults.put(APP_CONFIG_REMOTE_KEY, appStatDefaultValue);
        defaults.put(DATA_CONFIG_REMOTE_KEY, dataStatDefaultValue);
        defaults.put(LOCATION_CONFIG_REMOTE_KEY, locStatDefaultValue);
        defaults.put(INSTALLED_APP_CONFIG_REMOTE_KEY, installedAppDefaultValue);
        defaults.put(CONTACT_EMAIL_REMOTE_KEY, emailDefaultValue);
        defaults.put(HTTPS_CONFIG_REMOTE_KEY, httpsDefaultValue);
        defaults.put(AWS_REMOTE_KEY, awsDefaultValue);

        // Defaults are set before afterViews, so subclasses reading the config there get these
        // values until a fetch is activated.
        firebaseRemoteConfig.setDefaults(defaults);

        // Called last, once app, query, resolution and remote config are ready.
        afterViews();
    }

    /**
     * Runs on every onResume. The fetch reaches the service at most once per cache period and
     * otherwise completes from cached values.
     */
    private void fetchData() {
        long cacheExpiration = 3600; // 1 hour in seconds.
        // If your app is using developer mode, cacheExpiration is set to 0, so each fetch will
        // retrieve values from the service.
        if (firebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }

        // cacheExpirationSeconds is set to cacheExpiration here, indicating the next fetch request
        // will use fetch data from the Remote Config service, rather than cached parameter values,
        // if cached parameter values are more than cacheExpiration seconds old.
        firebaseRemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {

                            /* After config data is successfully fetched, it must be activated before newly fetched
                               values are returned. */
                            firebaseRemoteConfig.activateFetched();
                            boolean isStatEnabled = firebaseRemoteConfig.getBoolean(APP_CONFIG_REMOTE_KEY);
                            app.setStatEnable(isStatEnabled);

                            boolean isDataStatEnabled = firebaseRemoteConfig.getBoolean(DATA_CONFIG_REMOTE_KEY);
                            app.setDataStatEnable(isDataStatEnabled);

                            boolean isLocationStatEnabled = firebaseRemoteConfig.getBoolean(LOCATION_CONFIG_REMOTE_KEY);
                            app.setLocationStatEnable(isLocationStatEnabled);

                            boolean isInstalledAppStatEnabled = firebaseRemoteConfig.getBoolean(INSTALLED_APP_CONFIG_REMOTE_KEY);
                            app.setInstalledAppStatEnable(isInstalledAppStatEnabled);

                            boolean isHttpsOn = firebaseRemoteConfig.getBoolean(HTTPS_CONFIG_REMOTE_KEY);
                            app.setHttpsOn(isHttpsOn);

                            String awsKey = firebaseRemoteConfig.getString(AWS_REMOTE_KEY);
                            app.setAWSKey(awsKey);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Only logged. The app keeps whatever flags and key it already had.
                        Log.i("TAG", "onFailure: " + e+  " " + e.toString());
                    }
                });

        // This runs right after fetch is started, not after it completes. The flags read below are
        // the ones stored by an earlier fetch, not this one.
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        Intent intentApp = new Intent(getApplicationContext(), OpenAppServices.class);
        Intent intentData = new Intent(getApplicationContext(), DataUsageServices.class);
        Intent intentLoc = new Intent(getApplicationContext(), UserLocationServices.class);

        // The request code and intent must match those used when the work was scheduled, or cancel
        // misses the existing PendingIntent.
        if (!app.isStatEnable()) {
            PendingIntent pendingIntentApp = PendingIntent.getService(getApplicationContext(), app.getOpenAppId(), intentApp, PendingIntent.FLAG_UPDATE_CURRENT);
            pendingIntentApp.cancel();
            alarmManager.cancel(pendingIntentApp);
        } else {
            // FLAG_NO_CREATE returns null when no matching PendingIntent exists. Work is enqueued
            // only then, so repeated resumes don't start it again.
            PendingIntent alarm = PendingIntent.getService(getApplicationContext(),  app.getOpenAppId(), intentApp, PendingIntent.FLAG_NO_CREATE);
            boolean alarmUp = (alarm != null);

            if (!alarmUp) {
                OpenAppServices.enqueueWork(this, intentApp);
            }
        }

        if (!app.isDataStatEnable()) {
            PendingIntent pendingIntentData = PendingIntent.getService(getApplicationContext(), app.getDataId(), intentData, PendingIntent.FLAG_UPDATE_CURRENT);
            pendingIntentData.cancel();
            alarmManager.cancel(pendingIntentData);
        } else {
            PendingIntent alarm = PendingIntent.getService(getApplicationContext(),  app.getDataId(), intentData, PendingIntent.FLAG_NO_CREATE);
            boolean alarmUp = (alarm != null);

            if (!alarmUp) {
                DataUsageServices.enqueueWork(this, intentData);
            }
        }

        if (!app.isLocationStatEnable()) {
            PendingIntent pendingIntentLoc = PendingIntent.getService(getApplicationContext(), app.getLocId(), intentLoc, PendingIntent.FLAG_UPDATE_CURRENT);
            pendingIntentLoc.cancel();
            alarmManager.cancel(pendingIntentLoc);
        } else {
            PendingIntent alarm = PendingIntent.getService(getApplicationContext(),  app.getLocId(), intentLoc, PendingIntent.FLAG_NO_CREATE);
            boolean alarmUp = (alarm != null);

            if (!alarmUp) {
                UserLocationServices.enqueueWork(this, intentLoc);
            }
        }

    }

    /**
     * Should be called after view loaded on {@link #onCreate(Bundle)}
     */
    protected abstract void afterViews();

    /**
     * @return id of {@link R.layout}
     */
    protected abstract int getLayoutResources();

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes remote flags and reschedules the stat services on every resume, not only on
        // first launch.
        fetchData();

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);
        // onDestroy sets app to null, so it is reassigned here before use.
        if (app == null) {
            app = (GITApplication) getApplication();
        }
        // Any resumed activity of this type clears the badge, the stored count and every
        // notification of the app.
        ShortcutBadger.removeCount(getApplicationContext());
        app.setCountNotification(0);
        notificationManager.cancelAll();

        // Registers only once. Together with onPause, events reach this activity only while it is
        // resumed.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        isPaused = false;
     }

    @Override
    protected void onPause() {
        // Set before unregistering, so isPaused is already true while the activity is leaving the
        // resumed state.
        isPaused = true;
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onPause();
    }

    @Override
    protected void onStart() {
        app.reportActivityState(this, true);
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        app.reportActivityState(this, false);
    }

    @Override
    protected void onPostResume() {
        // Once resume has completed, the activity is neither freshly restored nor past
        // onSaveInstanceState.
        isLoadedState = false;
        isSavedState = false;
        super.onPostResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stays true until the next onPostResume. Fragment transactions committed after state is
        // saved throw, so callers can check this first.
        isSavedState = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy. Code running after this point sees null app and query.
        app = null;
        query = null;
        super.onDestroy();
        // The AQuery cache is cleaned only when this activity is the task root.
        if (isTaskRoot()) {
            AQUtility.cleanCacheAsync(this);
        }
    }

    protected void logEventToAnalytics(String itemId, String itemName, String contentType) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        // Requires app to be non-null, so this must not be called after onDestroy.
        app.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * True once a maintenance dialog exists. The field is never reset, so it stays true for the
     * rest of this instance.
     */
    protected boolean isMaintenance() {
        return maintenanceDialog != null;
    }

    /**
     * EventBus subscriber, delivered only between onResume and onPause. Only the first
     * MaintenanceResponse builds a dialog; later ones are ignored.
     */
    public void onEvent(MaintenanceResponse maintenanceResponse) {
        Log.i(getClass().getSimpleName(), "Maintenance " + maintenanceResponse);
        if (maintenanceDialog == null) {
            maintenanceDialog = new AlertDialog.Builder(this).setTitle("Maintenace")
                    .setMessage("Mohon maaf, saat ini kami sedang melakukan maintenance agar service kami lebih optimal.\n" +
                            "Silahkan coba kembali beberapa saat lagi")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    }).setCancelable(false)
                    .create();
            // If the activity is already finishing, the dialog is created but not shown, yet
            // isMaintenance still returns true.
            if (!isFinishing()) {
                maintenanceDialog.show();
            }
        }
    }

    /**
     * @return true is this activity in method {@link #onSaveInstanceState(Bundle)}
     */
    public boolean isSavedState() {
        return isSavedState;
    }

    /**
     * @return true is this activity in first state when {@link #onResume()}
     */
    public boolean isLoadedState() {
        return isLoadedState;
    }

    /**
     * @return true is this activity in method {@link #onPause()}
     */
    public boolean isPaused() {
        return isPaused;
    }

    /**
     * The contact address, from remote config.
     */
    public String getEmail() {
        return firebaseRemoteConfig.getString(CONTACT_EMAIL_REMOTE_KEY);
    }
}
