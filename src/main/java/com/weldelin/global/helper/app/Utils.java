package com.weldelin.global.helper.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Patterns;

import java.util.UUID;

/**
 * Device and package facts read on demand; nothing here is cached.
 */
public class Utils {

    /**
     * 0 when the package cannot be read.
     */
    public static int retrieveVersionCode(Context context) {
        try {
            return readPackageInfo(context).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * An empty string when the package cannot be read.
     */
    public static String retrieveVersionName(Context context) {
        try {
            return readPackageInfo(context).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private static PackageInfo readPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    /**
     * Manufacturer and model, e.g. "Samsung SM-G960F"; the model alone when it already names the
     * manufacturer.
     */
    public static String retrieveDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer + " " + model;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * A new random UUID on every call; the caller keeps the first one.
     */
    public static String generateUUID(Context context) {
        return UUID.randomUUID().toString();
    }

    /**
     * The first account on the device whose name is an e-mail address (GET_ACCOUNTS), or an empty
     * string when there is none.
     */
    public static String retrieveUserEmail(Context context) {
        for (Account account : AccountManager.get(context).getAccounts()) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                return account.name;
            }
        }
        return "";
    }
}
