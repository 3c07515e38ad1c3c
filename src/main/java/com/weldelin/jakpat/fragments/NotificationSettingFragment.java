/*
 * Shows six notification switches (vibrate, sound, home, my page, redeem, stuff) and a master
 * "all" checkbox. Tapping a row flips its checkbox; each checkbox change is written to app by its
 * own setter, and onCheckedChanged then syncs the master box to whether all six are on. The
 * listeners are attached before the stored values are applied, so any box whose stored value
 * differs from its layout state fires onCheckedChanged and writes that same value back to app.
 */
package com.weldelin.jakpat.fragments;

import android.os.Bundle;
import android.util.Log;
import android.widget.CompoundButton;

import com.weldelin.global.helper.fragments.GITFragment;
import com.weldelin.jakpat.R;

public class NotificationSettingFragment extends GITFragment implements CompoundButton.OnCheckedChangeListener {

    private final String TAG = NotificationSettingFragment.class.getSimpleName();

    public NotificationSettingFragment() {
    }

    @Override
    public int getLayoutResources() {
        return R.layout.fragment_notification_setting;
    }

    @Override
    public void afterViews() {
        // Row handlers are bound by method name, so the strings must match the method names below.
        query.id(R.id.ll_vibrate).clicked(this, "vibrateClicked");
        query.id(R.id.ll_sound).clicked(this, "soundClicked");
        query.id(R.id.ll_all).clicked(this, "allClicked");
        query.id(R.id.ll_home).clicked(this, "homeClicked");
        query.id(R.id.ll_my_page).clicked(this, "myPageClicked");
        query.id(R.id.ll_redeem).clicked(this, "redeemClicked");
        query.id(R.id.ll_stuff).clicked(this, "stuffClicked");

        query.id(R.id.cb_vibrate).getCheckBox().setOnCheckedChangeListener(this);
        query.id(R.id.cb_sound).getCheckBox().setOnCheckedChangeListener(this);
        query.id(R.id.cb_home).getCheckBox().setOnCheckedChangeListener(this);
        query.id(R.id.cb_my_page).getCheckBox().setOnCheckedChangeListener(this);
        query.id(R.id.cb_redeem).getCheckBox().setOnCheckedChangeListener(this);
        query.id(R.id.cb_stuff).getCheckBox().setOnCheckedChangeListener(this);
        query.id(R.id.cb_active_all).getCheckBox().setOnCheckedChangeListener(this);

        query.id(R.id.cb_vibrate).checked(app.isVibrateEnabled());
        query.id(R.id.cb_sound).checked(app.isSoundEnabled());
        query.id(R.id.cb_home).checked(app.isHomeEnabled());
        query.id(R.id.cb_my_page).checked(app.isMyPageEnabled());
        query.id(R.id.cb_redeem).checked(app.isRedeemEnabled());
        query.id(R.id.cb_stuff).checked(app.isStuffEnabled());
        query.id(R.id.cb_active_all).checked(isAllChecked());
    }

    @Override
    public void setDataMessage(Bundle message) {

    }

    public void vibrateClicked() {
        // query stays on cb_vibrate after this line, so the next call flips that box; the checkbox
        // listener then saves the new value. The other row handlers below work the same way.
        boolean isChecked = !query.id(R.id.cb_vibrate).isChecked();
        query.checked(isChecked);
    }

    public void soundClicked() {
        boolean isChecked = !query.id(R.id.cb_sound).isChecked();
        query.checked(isChecked);
    }

    /**
     * Only turns everything on; tapping the row while the master box is already checked does
     * nothing.
     */
    public void allClicked() {
        boolean isChecked = !query.id(R.id.cb_active_all).isChecked();
        if (isChecked) {
            query.checked(true);
        }
    }

    public void homeClicked() {
        boolean isChecked = !query.id(R.id.cb_home).isChecked();
        query.checked(isChecked);
    }

    public void myPageClicked() {
        boolean isChecked = !query.id(R.id.cb_my_page).isChecked();
        query.checked(isChecked);
    }

    public void redeemClicked() {
        boolean isChecked = !query.id(R.id.cb_redeem).isChecked();
        query.checked(isChecked);
    }

    public void stuffClicked() {
        boolean isChecked = !query.id(R.id.cb_stuff).isChecked();
        query.checked(isChecked);
    }


    private void vibrateChecked(boolean isChecked) {
        app.enableVibrate(isChecked);
    }

    private void soundChecked(boolean isChecked) {
        app.enableSound(isChecked);
    }

    /**
     * Checking each of the six boxes fires onCheckedChanged for every box that changes, which
     * saves it. Passing false only unchecks the master box and leaves the six as they are.
     */
    private void allChecked(boolean isChecked) {
        query.id(R.id.cb_active_all).checked(isChecked);
        if (isChecked) {
            query.id(R.id.cb_vibrate).checked(true);
            query.id(R.id.cb_sound).checked(true);
            query.id(R.id.cb_home).checked(true);
            query.id(R.id.cb_my_page).checked(true);
            query.id(R.id.cb_redeem).checked(true);
            query.id(R.id.cb_stuff).checked(true);
        }
    }

    private void homeChecked(boolean isChecked) {
        app.enableHome(isChecked);
    }

    private void pageChecked(boolean isChecked) {
        app.enableMyPage(isChecked);
    }

    private void redeemChecked(boolean isChecked) {
        app.enableRedeem(isChecked);
    }

    private void stuffChecked(boolean isChecked) {
        app.enableStuff(isChecked);
    }

    /**
     * Each case saves one setting, and the call after the switch always resyncs the master box.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.cb_active_all:
                allChecked(isChecked);
                break;
            case R.id.cb_home:
                homeChecked(isChecked);
                break;
            case R.id.cb_my_page:
                pageChecked(isChecked);
                break;
            case R.id.cb_redeem:
                redeemChecked(isChecked);
                break;
            case R.id.cb_sound:
                soundChecked(isChecked);
                break;
            case R.id.cb_stuff:
                stuffChecked(isChecked);
                break;
            case R.id.cb_vibrate:
                vibrateChecked(isChecked);
                break;
        }
        // Example: with all six on, unchecking sound saves false, isAllChecked returns false and
        // the master box is unchecked; that fires this method again with false, and it stops
        // because setting an unchanged state fires no further event. Unchecking the master box
        // directly while all six are on checks it again right away.
        allChecked(isAllChecked());
    }

    /**
     * Tests the boxes in a fixed order and returns false at the first one that is off, logging its
     * name.
     */
    private boolean isAllChecked() {
        if (!query.id(R.id.cb_vibrate).isChecked()) {
            Log.d(TAG, "cb_vibrate false");
            return false;
        }
        if (!query.id(R.id.cb_sound).isChecked()) {
            Log.d(TAG, "cb_sound false");
            return false;
        }
        if (!query.id(R.id.cb_home).isChecked()) {
            Log.d(TAG, "cb_home false");
            return false;
        }
        if (!query.id(R.id.cb_my_page).isChecked()) {
            Log.d(TAG, "cb_my_page false");
            return false;
        }
        if (!query.id(R.id.cb_redeem).isChecked()) {
            Log.d(TAG, "cb_redeem false");
            return false;
        }
        if (!query.id(R.id.cb_stuff).isChecked()) {
            Log.d(TAG, "cb_stuff false");
            return false;
        }
        return true;
    }
}
