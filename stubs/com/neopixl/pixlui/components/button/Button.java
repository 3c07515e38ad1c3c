// Stand-in for PixlUI's Button (not served here): the Android Button, usable from layouts; PixlUI's typeface attributes are not read.
package com.neopixl.pixlui.components.button;

import android.content.Context;
import android.util.AttributeSet;

public class Button extends android.widget.Button {

    public Button(Context context) {
        super(context);
    }

    public Button(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Button(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
