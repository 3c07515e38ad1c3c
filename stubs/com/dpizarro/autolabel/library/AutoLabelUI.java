// Stand-in for AutoLabelUI (not served here): a row of labels; each label keeps its position as tag, its cross removes it and reports that position, and reaching the limit reports completion.
package com.dpizarro.autolabel.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class AutoLabelUI extends LinearLayout {

    private AutoLabelUISettings settings = new AutoLabelUISettings.Builder().build();
    private OnLabelsCompletedListener onLabelsCompletedListener;
    private OnRemoveLabelListener onRemoveLabelListener;

    public AutoLabelUI(Context context) {
        super(context);
    }

    public AutoLabelUI(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSettings(AutoLabelUISettings settings) {
        this.settings = settings;
    }

    public void setOnLabelsCompletedListener(OnLabelsCompletedListener listener) {
        onLabelsCompletedListener = listener;
    }

    public void setOnRemoveLabelListener(OnRemoveLabelListener listener) {
        onRemoveLabelListener = listener;
    }

    public List<Label> getLabels() {
        List<Label> labels = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            labels.add((Label) getChildAt(i));
        }
        return labels;
    }

    /** Adds nothing once the limit is reached; a negative limit means none. */
    public boolean addLabel(String text, int position) {
        if (settings.maxLabels >= 0 && getChildCount() >= settings.maxLabels) {
            return false;
        }
        final Label label = new Label(getContext(), text, settings);
        label.setTag(position);
        label.cross.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeView(label);
                if (onRemoveLabelListener != null) {
                    onRemoveLabelListener.onRemoveLabel(label, (Integer) label.getTag());
                }
            }
        });
        addView(label);
        if (getChildCount() == settings.maxLabels && onLabelsCompletedListener != null) {
            onLabelsCompletedListener.onLabelsCompleted();
        }
        return true;
    }

    public interface OnRemoveLabelListener {
        void onRemoveLabel(View view, int position);
    }

    public interface OnLabelsCompletedListener {
        void onLabelsCompleted();
    }
}
