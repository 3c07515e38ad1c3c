/*
 * Reads an email address, checks it and posts it with request code 26 through a fresh EmailSender.
 * When a successful StatusResponse with that code arrives over EventBus, the sent address is
 * stored in the login session, the field is cleared, a toast is shown and "success" is emitted
 * through EventEmitter. A failed response only shows a toast.
 */
package com.weldelin.jakpat.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import com.weldelin.global.helper.app.EventEmitter;
import com.weldelin.global.helper.fragments.GITFragment;
import com.weldelin.global.helper.network.responses.StatusResponse;
import com.weldelin.jakpat.R;
import com.weldelin.jakpat.entities.UserEntity;
import com.weldelin.jakpat.network.entities.PostEmailEntity;
import com.weldelin.jakpat.network.senders.EmailSender;

import de.greenrobot.event.EventBus;

public class InputEmailFragment extends GITFragment implements View.OnClickListener {

    /**
     * The address from the last send, used by onEvent instead of the field's current text.
     */
    private String sentEmail;

    public static InputEmailFragment getInstance() {
        return new InputEmailFragment();
    }

    public InputEmailFragment() {
        // Required empty public constructor
    }

    @Override
    public int getLayoutResources() {
        return R.layout.fragment_input_email;
    }

    @Override
    public void afterViews() {
        query.id(R.id.submitButton)
                .clicked(this);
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

    @Override
    public void onClick(View v) {
        // Trimmed before both validation and sending, so leading and trailing spaces never reach
        // the server.
        String email = query.id(R.id.et_email)
                .getText()
                .toString()
                .trim();
        if (isEmail(email)) {
            sentEmail = email;
            // A new sender is built on every valid click.
            EmailSender sender = new EmailSender(app, app.getVersionCode());
            PostEmailEntity entity = new PostEmailEntity(email);
            sender.send(26, entity);
        } else {
            query.id(R.id.et_email).getEditText().setError(getString(R.string.wrong_email));
        }
    }

    private boolean isEmail(String email) {
        // matches() requires the whole string to fit the platform email pattern, not just a part
        // of it.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public void onEvent(StatusResponse response) {
        // StatusResponses with other request codes are ignored.
        if (response.getRequestCode() == 26) {
            if (response.isStatus()) {
                UserEntity entity = app.getLoginSession();
                // Stores the address that was sent and accepted.
                entity.setEmail(sentEmail);
                app.setLoginSession(entity);
                query.id(R.id.et_email).text("");
                Toast.makeText(getActivity(), getString(R.string.success_email),
                        Toast.LENGTH_LONG).show();
                EventEmitter.Companion.getInstance().emit("success", null);
            } else {
                Toast.makeText(getActivity(), getString(R.string.failed_email),
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
