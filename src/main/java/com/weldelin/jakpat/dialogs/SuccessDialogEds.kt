/*
 * Shows a non-cancelable dialog that puts message into tvMessage and runs callBack when btnOk is
 * tapped, on a transparent window background, after the constructor maps resolution to a stored
 * width and height.
 */
package com.weldelin.jakpat.dialogs

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.Button
import com.weldelin.jakpat.R
import com.neopixl.pixlui.components.textview.TextView

class SuccessDialogEds(context: Context, resolution:Float, val callBack: (()->Unit)):AlertDialog(context) {

    private var width: Int = 0
    private var height: Int = 0
    var message:String = ""
    init {

        // Matching uses exact float equality, so any value not listed, such as 2.5f or 4f, takes
        // the else branch and gets 585 by 244, the same as 3f.
        when(resolution)
        {
            0.75f->
            {
                width = 147
                height = 62
            }
            1f->
            {
                width = 195
                height = 62
            }
            1.5f->
            {
                width = 294
                height = 123
            }
            2f->
            {
                width = 390
                height = 163
            }
            3f->
            {
                width = 585
                height = 244
            }
            else ->{
                width = 585
                height = 244
            }
        }
    }
    /**
     * The layout is set after super.show(), and message is copied only here, so message must be
     * assigned before show is called.
     */
    override fun show() {
        super.show()
        setCancelable(false)
        setContentView(R.layout.eds_success_popup)
        val btn = findViewById<Button>(R.id.btnOk)
        btn.setOnClickListener {
            callBack()
        }

        findViewById<TextView>(R.id.tvMessage).text = message

    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The window!! call throws if the dialog has no window.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

}
