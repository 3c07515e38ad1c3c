/*
 * Abstract base that keeps the GITApplication given at construction for subclasses, which must
 * implement the onCreate, onStart and onStop hooks.
 */
package com.weldelin.global.helper.controller;

import com.weldelin.global.helper.app.GITApplication;

public abstract class ActivityController {


	protected GITApplication app;
	public ActivityController(GITApplication app){
		this.app = app;
	}

	public abstract void onStart();
	public abstract void onCreate();
	public abstract void onStop();
}
