// Stand-in for the material-intro library (not served by the registry): replaces its SimpleSlide
// and SimpleSlide.Builder with a plain value holder that IntroActivity renders.
package com.heinrichreimersoftware.materialintro.slide;

import android.view.View;

public class SimpleSlide {
    private final int titleRes;
    private final int descriptionRes;
    private final int ctaTextRes;
    private final int imageRes;
    private final int backgroundRes;
    private final int backgroundDarkRes;
    private final boolean scrollable;
    private final CharSequence buttonCtaLabel;
    private final View.OnClickListener buttonCtaClickListener;
    private final boolean showNeverAsk;

    private SimpleSlide(Builder b) {
        titleRes = b.titleRes;
        descriptionRes = b.descriptionRes;
        ctaTextRes = b.ctaTextRes;
        imageRes = b.imageRes;
        backgroundRes = b.backgroundRes;
        backgroundDarkRes = b.backgroundDarkRes;
        scrollable = b.scrollable;
        buttonCtaLabel = b.buttonCtaLabel;
        buttonCtaClickListener = b.buttonCtaClickListener;
        showNeverAsk = b.showNeverAsk;
    }

    // Resource getters return 0 when the value was not set.

    public int getTitleRes() {
        return titleRes;
    }

    public int getDescriptionRes() {
        return descriptionRes;
    }

    public int getCtaTextRes() {
        return ctaTextRes;
    }

    public int getImageRes() {
        return imageRes;
    }

    public int getBackgroundRes() {
        return backgroundRes;
    }

    public int getBackgroundDarkRes() {
        return backgroundDarkRes;
    }

    public boolean isScrollable() {
        return scrollable;
    }

    public CharSequence getButtonCtaLabel() {
        return buttonCtaLabel;
    }

    public View.OnClickListener getButtonCtaClickListener() {
        return buttonCtaClickListener;
    }

    public boolean isShowNeverAsk() {
        return showNeverAsk;
    }

    public static class Builder {
        private int titleRes;
        private int descriptionRes;
        private int ctaTextRes;
        private int imageRes;
        private int backgroundRes;
        private int backgroundDarkRes;
        private boolean scrollable;
        private CharSequence buttonCtaLabel;
        private View.OnClickListener buttonCtaClickListener;
        private boolean showNeverAsk;

        public Builder title(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public Builder description(int descriptionRes) {
            this.descriptionRes = descriptionRes;
            return this;
        }

        /** Extra slide text; shown as the body when there is no description. */
        public Builder ctaText(int ctaTextRes) {
            this.ctaTextRes = ctaTextRes;
            return this;
        }

        public Builder image(int drawableRes) {
            this.imageRes = drawableRes;
            return this;
        }

        public Builder background(int colorRes) {
            this.backgroundRes = colorRes;
            return this;
        }

        /** Colour resource used for the button bar. */
        public Builder backgroundDark(int colorRes) {
            this.backgroundDarkRes = colorRes;
            return this;
        }

        /** When true the slide's text is wrapped in a ScrollView. */
        public Builder scrollable(boolean scrollable) {
            this.scrollable = scrollable;
            return this;
        }

        public Builder buttonCtaLabel(CharSequence label) {
            this.buttonCtaLabel = label;
            return this;
        }

        public Builder buttonCtaClickListener(View.OnClickListener listener) {
            this.buttonCtaClickListener = listener;
            return this;
        }

        /** When true the slide shows a "Never ask again" check box. */
        public Builder showNeverAsk(boolean showNeverAsk) {
            this.showNeverAsk = showNeverAsk;
            return this;
        }

        public SimpleSlide build() {
            return new SimpleSlide(this);
        }
    }
}
