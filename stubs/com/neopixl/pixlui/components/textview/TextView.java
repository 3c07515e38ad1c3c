// Stand-in for PixlUI's TextView (not served here): the Android TextView, usable from layouts; PixlUI's typeface attributes are not read.
package com.neopixl.pixlui.components.textview;

import android.content.Context;
import android.util.AttributeSet;

public class TextView extends android.widget.TextView {

    public TextView(Context context) {
        super(context);
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
