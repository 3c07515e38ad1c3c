package com.weldelin.global.helper.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

/**
 * Base of the app's dialog fragments: subclasses give a layout id and fill the views in
 * afterViews, once the dialog and its views exist.
 */
public abstract class GITDialogFragment extends DialogFragment {

    protected AQuery query;
    private boolean isViewAvailable;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResource(), container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        query = new AQuery(getActivity(), view);
        isViewAvailable = true;
        afterViews();
    }

    @Override
    public void onDestroyView() {
        isViewAvailable = false;
        query = null;
        super.onDestroyView();
    }

    /**
     * True between onViewCreated and onDestroyView.
     */
    protected boolean isViewAvailable() {
        return isViewAvailable;
    }

    /**
     * False once the host's state is saved, when a dismiss would be lost.
     */
    protected boolean isSafeState() {
        return !isStateSaved();
    }

    public abstract int getLayoutResource();

    public abstract void afterViews();
}
