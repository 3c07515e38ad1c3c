// Stand-in for AutoLabelUI's Label (not served here): one label, its text and, with the cross shown, an "x" that removes it.
package com.dpizarro.autolabel.library;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Label extends LinearLayout {

    private final TextView textView;
    final TextView cross;

    Label(Context context, String text, AutoLabelUISettings settings) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        if (settings.backgroundResource != 0) {
            setBackgroundResource(settings.backgroundResource);
        }
        setClickable(settings.labelsClickables);
        int color = ContextCompat.getColor(context, settings.textColor);
        textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(color);
        addView(textView);
        cross = new TextView(context);
        cross.setText(" x");
        cross.setTextColor(color);
        cross.setVisibility(settings.showCross ? VISIBLE : GONE);
        addView(cross);
    }

    public String getText() {
        return textView.getText().toString();
    }
}
