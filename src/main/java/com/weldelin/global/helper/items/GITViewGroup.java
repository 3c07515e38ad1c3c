/*
 * LinearLayout base that inflates a subclass's layout into itself when built, wraps it in an
 * AQuery, and clears that AQuery when detached from the window.
 */
package com.weldelin.global.helper.items;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.LinearLayout;

import com.androidquery.AQuery;

public abstract class GITViewGroup extends LinearLayout{

	protected AQuery query;
	
	public GITViewGroup(Context context) {
		super(context);
		inflate(context);
		// A generated id, unique among the app's views.
		setId(ViewCompat.generateViewId());
	}
	
	private void inflate(Context context){
		// layoutResource runs from the constructor, before subclass fields are set. The context
		// must be an Activity, or the cast below throws.
		View view = inflate(context, layoutResource(), this);
		query = new AQuery((Activity)context, view);
	}
	
	protected abstract int layoutResource();
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(query!=null){
			query.clear();
		}
	}
}
