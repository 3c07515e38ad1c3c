// Stand-in for Anko 0.9's helpers (not served for this import layout): View.onClick, Context.toast and View.backgroundDrawable as the app uses them.
package org.jetbrains.anko

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.Toast

fun View.onClick(l: (v: View?) -> Unit) = setOnClickListener { v -> l(v) }

fun Context.toast(message: CharSequence): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }

var View.backgroundDrawable: Drawable?
    get() = background
    set(value) {
        background = value
    }
