/*
 * Lets the user choose and save an id in three page modes held in pageMode: CHECK, SAVE and SHARE.
 * In CHECK the button sends the typed id with request code 24, and a successful response moves the
 * page to SAVE if the text has not changed since. In SAVE the button sends the id with request
 * code 25, and a successful response writes the link and id into the login session, turns off
 * editing there and moves the page to SHARE. Typing sends the page back to CHECK unless it is in
 * SHARE. Responses arrive through EventBus, which this fragment is registered with only between
 * onResume and onPause.
 */
package com.weldelin.jakpat.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.weldelin.global.helper.app.ShareProvider;
import com.weldelin.global.helper.fragments.GITFragment;
import com.weldelin.global.helper.network.senders.DataSender;
import com.weldelin.jakpat.R;
import com.weldelin.jakpat.entities.UserEntity;
import com.weldelin.jakpat.network.entities.JakpatIdEntity;
import com.weldelin.jakpat.network.responses.JakpatIdResponse;
import com.weldelin.jakpat.network.senders.JakpatIdSender;

import de.greenrobot.event.EventBus;

public class CreateJakpatIdFragment extends GITFragment implements View.OnTouchListener {

    private static final String TAG = CreateJakpatIdFragment.class.getSimpleName();
    /**
     * pageMode holds one of these three values; both prosesClickButton and refreshView switch on
     * it.
     */
    private static final int MODE_CHECK = 0;
    private static final int MODE_SAVE = 1;
    private static final int MODE_SHARE = 2;
    /**
     * Request code for the share activity, which onActivityResult matches.
     */
    private static final int SHARE_JAKPAT_ID_CODE = 25;

    private DataSender checkSender;
    private DataSender saveSender;
    private int pageMode;
    // The ids sent with the last check and the last save.
    private String checkedJakpatId;
    private String savedJakpatId;

    public CreateJakpatIdFragment() {
    }

    @Override
    public int getLayoutResources() {
        return R.layout.fragment_create_jakpat_id;
    }

    @Override
    public void afterViews() {
        // The two senders differ only in the mode they are built with; request codes 24 and 25,
        // passed on send, tell their responses apart in onEvent.
        checkSender = new JakpatIdSender(app, MODE_CHECK, app.getVersionCode());
        saveSender = new JakpatIdSender(app, MODE_SAVE, app.getVersionCode());
        // The handlers are named by string, so renaming prosesClickButton or prosesShareButton
        // means changing these strings too.
        query.id(R.id.btn_check).clicked(this, "prosesClickButton");
        query.id(R.id.btn_share).clicked(this, "prosesShareButton");
        query.id(R.id.et_jakpat_id).text(app.getLoginSession().getJakpatId());
        if (app.getLoginSession().isJakpatIdEnableEdit()) {
            pageMode = MODE_CHECK;
            // Binds to et_jakpat_id, because query still points at the view selected on the line
            // above; no text watcher is attached when editing is turned off.
            query.textChanged(this, "onTextChange");
        } else {
            pageMode = MODE_SHARE;
        }
        refreshView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Finishes the activity for any result code, including a cancelled share.
        if (requestCode == SHARE_JAKPAT_ID_CODE) {
            getActivity().finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void setDataMessage(Bundle message) {

    }

    /**
     * An edit after a successful check forces a new check before saving; in SHARE the mode stays
     * fixed.
     */
    public void onTextChange() {
        if(pageMode != MODE_SHARE) {
            pageMode = MODE_CHECK;
            refreshView();
        }
    }

    public void prosesClickButton() {
        switch (pageMode) {
            case MODE_CHECK:
                String currentJakpatId = query.id(R.id.et_jakpat_id).getText().toString();
                if (TextUtils.isEmpty(currentJakpatId)) {
                    query.id(R.id.et_jakpat_id).getEditText().setError(getString(R.string.empty_jakpat_id));
                } else if (currentJakpatId.toLowerCase().startsWith(getString(R.string.jakpat))){
                    query.id(R.id.et_jakpat_id).getEditText().setError(getString(R.string.jakpat_id_contain_jakpat));
                } else {
                    JakpatIdEntity postEntity = new JakpatIdEntity();
                    postEntity.setJakpatId(currentJakpatId);
                    // Kept so onEvent can tell whether the field still holds the id that was
                    // checked.
                    checkedJakpatId = currentJakpatId;
                    checkSender.send(24, postEntity);
                }
                break;
            case MODE_SAVE:
                // No prefix test here, because any edit after the check returns the page to CHECK.
                String jakpatId = query.id(R.id.et_jakpat_id).getText().toString();
                if (TextUtils.isEmpty(jakpatId)) {
                    query.id(R.id.et_jakpat_id).getEditText().setError(getString(R.string.empty_jakpat_id));
                } else {
                    JakpatIdEntity postEntity = new JakpatIdEntity();
                    postEntity.setJakpatId(jakpatId);
                    // Stored so the session gets the id that was actually sent, even if the field
                    // changes before the response arrives.
                    savedJakpatId = jakpatId;
                    saveSender.send(25, postEntity);
                }
                break;
        }
    }

    public void prosesShareButton() {
        Intent intent = ShareProvider.createShareIntent(getActivity(), app.getLoginSession());
        startActivityForResult(intent, SHARE_JAKPAT_ID_CODE);
    }

    private void refreshView() {
        switch (pageMode) {
            case MODE_CHECK:
                query.id(R.id.tv_desc_create_jakpat_id).text(R.string.create_jakpat_id_desc);
                query.id(R.id.btn_check).text(R.string.check).background(R.drawable.check_button_effect);
                break;
            case MODE_SAVE:
                query.id(R.id.tv_desc_create_jakpat_id).text(R.string.jakpat_id_available);
                query.id(R.id.btn_check).text(R.string.save).background(R.drawable.save_button_effect);
                break;
            case MODE_SHARE:
                query.id(R.id.tv_desc_create_jakpat_id).text(R.string.jakpat_id_ready);
                query.id(R.id.btn_check).gone();
                // Together with onTouch returning true, this swallows touches on the field, so it
                // can no longer be edited by touch once in SHARE.
                query.id(R.id.et_jakpat_id).getEditText().setOnTouchListener(this);
                break;
        }
    }

    /**
     * EventBus delivers every JakpatIdResponse here; the request code picks the case, and other
     * codes are ignored.
     */
    public void onEvent(JakpatIdResponse response) {
        switch (response.getRequestCode()) {
            case 24:
                if (response.isStatus()) {
                    Log.i(TAG, response.getMessage());
                    // Text edited while the check was on its way stays in CHECK.
                    if (checkedJakpatId.equals(query.id(R.id.et_jakpat_id).getText().toString()))
                        pageMode = MODE_SAVE;
                    refreshView();
                } else {
                    // A failed check or save leaves pageMode unchanged and shows the server
                    // message only if it is not empty.
                    if (!TextUtils.isEmpty(response.getMessage()))
                        query.id(R.id.tv_desc_create_jakpat_id).text(response.getMessage());
                }
                break;
            case 25:
                if (response.isStatus()) {
                    Log.i(TAG, response.getMessage());
                    // Turning off editing in the stored session makes the next visit open in
                    // SHARE. The id stored is the one the save request sent.
                    pageMode = MODE_SHARE;
                    UserEntity entity = app.getLoginSession();
                    entity.setLink(response.getLink());
                    entity.setJakpatId(savedJakpatId);
                    entity.setJakpatIdEnableEdit(false);
                    app.setLoginSession(entity);
                    refreshView();
                } else {
                    if (!TextUtils.isEmpty(response.getMessage()))
                        query.id(R.id.tv_desc_create_jakpat_id).text(response.getMessage());
                }
                break;
        }
    }


    /**
     * Consumes every touch on the view it is attached to.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
