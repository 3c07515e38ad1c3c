// Stand-in for AutoLabelUI's settings (not served here): the label limit, background, clickability, cross and text colour.
package com.dpizarro.autolabel.library;

public class AutoLabelUISettings {

    final int maxLabels;
    final int backgroundResource;
    final boolean labelsClickables;
    final boolean showCross;
    final int textColor;

    private AutoLabelUISettings(Builder builder) {
        maxLabels = builder.maxLabels;
        backgroundResource = builder.backgroundResource;
        labelsClickables = builder.labelsClickables;
        showCross = builder.showCross;
        textColor = builder.textColor;
    }

    public static class Builder {

        private int maxLabels = -1;
        private int backgroundResource;
        private boolean labelsClickables;
        private boolean showCross;
        private int textColor = android.R.color.black;

        public Builder withMaxLabels(int maxLabels) {
            this.maxLabels = maxLabels;
            return this;
        }

        public Builder withBackgroundResource(int backgroundResource) {
            this.backgroundResource = backgroundResource;
            return this;
        }

        public Builder withLabelsClickables(boolean labelsClickables) {
            this.labelsClickables = labelsClickables;
            return this;
        }

        public Builder withShowCross(boolean showCross) {
            this.showCross = showCross;
            return this;
        }

        /** A colour resource id. */
        public Builder withTextColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public AutoLabelUISettings build() {
            return new AutoLabelUISettings(this);
        }
    }
}
