/*
 * Base support Fragment that inflates the layout a subclass names, builds an AQuery over the new
 * view, stores the screen density in the application, and runs the subclass's afterViews once view
 * state is restored. It tracks whether the fragment is between saving and resuming, or was
 * recreated from a saved bundle, and combines each flag with the hosting GITActivity's. It also
 * reports the class name to the analytics tracker whenever the fragment is current and attached.
 */
package com.weldelin.global.helper.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.weldelin.global.helper.activities.GITActivity;
import com.weldelin.global.helper.app.GITApplication;

public abstract class GITFragment extends Fragment {

	protected GITFragment self;
	protected float resolution;
	protected AQuery query;
	protected GITApplication app;
	/**
	 * True from an onCreate that received a saved bundle until the next onResume.
	 */
	private boolean isLoadedState;
	/**
	 * True from onSaveInstanceState until the next onResume.
	 */
	private boolean isSavedState;
	private boolean isViewAvailable;
	private boolean isCurrent;
	
	public GITFragment(){
		self = this;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		log("onCreate");
		if(savedInstanceState!=null)
			isLoadedState = true;
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public final View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		log("onCreateView");
		// The view is not attached here; the container only supplies layout parameters, and the
		// fragment manager adds the view.
		return inflater.inflate(getLayoutResources(), container, false);
	}

	@Override
	public void onResume() {
		log("onResume");
		super.onResume();
		isLoadedState = false;
		isSavedState = false;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		log("onSaveInstanceState");
		isSavedState = true;
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView() {
		log("onDestroyView");
		isViewAvailable = false;
		// query is null after this, so subclasses must not use it until the next onViewCreated
		// rebuilds it.
		query = null;
		super.onDestroyView();
	}
	
	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		
		// This callback follows onViewCreated, so query and resolution are already set when
		// afterViews runs.
		afterViews();
		log("onViewStateRestored");
	}
	
	@Override
	public void onViewCreated(View view,@Nullable Bundle savedInstanceState) {
		query = new AQuery(getActivity(), view);
		resolution = getResources().getDisplayMetrics().density;
		// app was set in onAttach, which precedes view creation, so it is non-null here.
		app.setResolution(resolution);
		super.onViewCreated(view, savedInstanceState);
		isViewAvailable = true;
		log("onViewCreated");
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		app = (GITApplication)context.getApplicationContext();
		if(isCurrent())
			logScreen();
		log("onAttach");
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		app = (GITApplication)activity.getApplication();
		if(isCurrent())
			logScreen();
		log("onAttach");
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		log("onDetach");
	}

	@Override
	public void onStart() {
		super.onStart();
		log("onStart");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		log("onStop");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		log("onDestroy");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		log("onPause");
	}
	
	protected abstract int getLayoutResources();
	protected abstract void afterViews();
	public abstract void setDataMessage(Bundle bundle);
	protected boolean isViewAvailable(){
		log("isViewAvailable "+isViewAvailable);
		return isViewAvailable;
	}
	
	protected boolean isSavedState(){
		FragmentActivity activity = getActivity();
		// The result is true if either the host's flag or this fragment's own flag is true.
		return activity instanceof GITActivity ? 
				(((GITActivity)activity).isSavedState() || isSavedState)
				: isSavedState;
	}
	
	protected boolean isLoadedState(){
		FragmentActivity activity = getActivity();
		return activity instanceof GITActivity ? 
				(((GITActivity)activity).isLoadedState() || isLoadedState)
				: isLoadedState;
	}

	public void setCurrent(boolean isCurrent) {
		this.isCurrent = isCurrent;
		// Before attachment app is null, so logging waits until onAttach finds isCurrent true.
		if(isCurrent && app != null)
			logScreen();
	}

	private void logScreen() {
		app.getAnalyticsTracker().setScreenName(getClass().getName());
	}

	public boolean isCurrent() {
		return isCurrent;
	}
	
	private void log(String message){
	}
	
}
