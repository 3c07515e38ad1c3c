// Stand-in for PixlUI's EditText (not served here): the Android EditText, usable from layouts; PixlUI's typeface attributes are not read.
package com.neopixl.pixlui.components.edittext;

import android.content.Context;
import android.util.AttributeSet;

public class EditText extends android.widget.EditText {

    public EditText(Context context) {
        super(context);
    }

    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
