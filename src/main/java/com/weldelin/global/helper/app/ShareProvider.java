/*
 * Builds a share chooser and reads installed-app data through PackageManager. The three-argument
 * share path starts from an email-typed intent and queries every activity that accepts a
 * plain-text send. It wraps each non-email target in a LabeledIntent that carries the same subject
 * and text, and adds these as extra chooser entries. The remaining methods list installed
 * applications into a ListAppEntity and resolve an activity for one package.
 */
package com.weldelin.global.helper.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.weldelin.jakpat.R;
import com.weldelin.jakpat.entities.UserEntity;
import com.weldelin.jakpat.network.entities.AppEntity;
import com.weldelin.jakpat.network.entities.ListAppEntity;

import java.util.ArrayList;
import java.util.List;

public class ShareProvider {

    /**
     * Formats the share_message_2 string with the user's link and delegates to the other overload,
     * using share_title as the chooser title.
     */
    public static Intent createShareIntent(Context context,UserEntity entity) {
        String share_message = String.format(context.getString(R.string.share_message_2),entity.getLink());
        return createShareIntent(context,context.getString(R.string.share_title),share_message);
    }

    public static Intent createShareIntent(Context context,String title,String share_message){
        Intent email = new Intent();
        email.setAction(Intent.ACTION_SEND);
        email.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        email.putExtra(Intent.EXTRA_TEXT, share_message);
        email.setType("message/rfc822");

        PackageManager pm = context.getPackageManager();
        Intent openInChooser;
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        openInChooser = Intent.createChooser(email, title);
        // Targets come from a separate text/plain send intent, so apps that accept only plain text
        // are listed too.
        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
        List<LabeledIntent> intentList = new ArrayList<>();
        for (int i = 0; i < resInfo.size(); i++) {
            // Repackage each non-email share target in a LabeledIntent
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            // This is a substring match: a package such as com.android.email is set on the email
            // intent and gets no separate entry.
            if (packageName.contains("android.email")) {
                email.setPackage(packageName);
            } else {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);

                intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
                intent.putExtra(Intent.EXTRA_TEXT, share_message);
                // Any package containing android.gm, such as com.google.android.gm, gets the
                // rfc822 type; every other target gets text/plain.
                if (packageName.contains("android.gm")) {
                    intent.setType("message/rfc822");
                } else
                    intent.setType("text/plain");

                intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
            }
        }

        // convert intentList to array
        LabeledIntent[] extraIntents = intentList.toArray( new LabeledIntent[ intentList.size() ]);
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        return openInChooser;
    }

    public static ListAppEntity retrieveInstalledApp(Context context) {
        PackageManager appPkgManager = context.getPackageManager();
        List<ApplicationInfo> installedAppList = appPkgManager.getInstalledApplications(PackageManager.GET_META_DATA);
        ListAppEntity listEntity = new ListAppEntity();
        for (ApplicationInfo appInfo : installedAppList) {
            AppEntity entity = new AppEntity();
            entity.setLabel(appPkgManager.getApplicationLabel(appInfo).toString());
            // String concatenation turns a null launch intent, which is returned for packages with
            // no launchable activity, into the text null rather than throwing.
            entity.setLaunchActivity("" +appPkgManager.getLaunchIntentForPackage(appInfo.packageName) );
            entity.setPackageName(appInfo.packageName);

            listEntity.add(entity);
        }

        Log.d(ShareProvider.class.getSimpleName(), "" + listEntity);
        return listEntity;

    }

    public static ResolveInfo retrieveAppByPackage(Context context,String packageName){
        // The intent carries only a package, so the result is whatever activity the system
        // resolves for it, or null when none matches.
        return context.getPackageManager().resolveActivity(new Intent().setPackage(packageName),0);
    }

}
