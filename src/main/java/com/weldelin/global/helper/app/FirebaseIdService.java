package com.weldelin.global.helper.app;

import android.util.Log;

import com.weldelin.jakpat.apps.JakpatApplication;
import com.weldelin.jakpat.network.entities.GCMRegistrationEntity;
import com.weldelin.jakpat.network.senders.GcmSender;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Sends each refreshed messaging token to the server and stores it in the application.
 */
public class FirebaseIdService extends FirebaseInstanceIdService {

    private static final String TAG = FirebaseIdService.class.getSimpleName();

    private JakpatApplication app;
    private GcmSender sender;

    @Override
    public void onCreate() {
        super.onCreate();
        // The application class must be JakpatApplication, or this cast fails when the service
        // starts.
        app = (JakpatApplication) getApplication();
        sender = new GcmSender(app, app.getVersionCode());
    }

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        Log.d(TAG, "Refreshed token: " + refreshedToken);

        sendRegistrationToServer(refreshedToken);
        // Saved locally whatever the outcome of the send, since the result of send is not checked.
        app.saveGcmId(refreshedToken);
    }

    private void sendRegistrationToServer(String refreshedToken) {
        GCMRegistrationEntity registration = new GCMRegistrationEntity();
        registration.setGcmId(refreshedToken);
        registration.setAndroidId(app.getAndroidId());
        registration.setUuid(app.getUUID());
        registration.setVersionCode(app.getVersionCode());
        sender.send(1020, registration);
    }
}
