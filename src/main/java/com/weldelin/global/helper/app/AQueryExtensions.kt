package com.weldelin.global.helper.app

import android.support.v4.content.ContextCompat
import com.androidquery.AQuery

/**
 * Sets the text colour of the current view from a colour resource id (AQuery 0.25.9 takes only a
 * colour value in textColor).
 */
fun AQuery.textColorId(id: Int): AQuery = textColor(ContextCompat.getColor(context, id))
