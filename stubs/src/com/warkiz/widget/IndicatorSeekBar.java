// Stand-in for the indicator seek bar library: a plain SeekBar with float setters and the Builder the app chains.
package com.warkiz.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A SeekBar whose progress is read back with getProgress(). Min, max, progress and the track and
 * thumb colours are applied; ticks, end texts, text colour, indicator and padding are kept only as
 * settings (nothing draws them).
 */
public class IndicatorSeekBar extends SeekBar {

    public IndicatorSeekBar(Context context) {
        super(context);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the progress, rounded to the nearest step. */
    public void setProgress(float progress) {
        // The library keeps a fractional progress; this stub rounds it to a whole step, so 2.5
        // becomes 3 and 2.4 becomes 2.
        setProgress(Math.round(progress));
    }

    public static class Builder {
        private final Context context;
        private float min = 0f;
        private float max = 100f;
        private float progress = 0f;
        private Integer backgroundTrackColor;
        private Integer thumbColor;
        private int seekBarType;
        private int tickNum;
        private String leftEndText;
        private String rightEndText;
        private int textColor;
        private boolean showIndicator;
        private int indicatorType;
        private int indicatorCustomLayout;
        private boolean thumbProgressStay;
        private boolean clearPadding;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMin(float min) {
            this.min = min;
            return this;
        }

        public Builder setMax(float max) {
            this.max = max;
            return this;
        }

        public Builder setProgress(float progress) {
            this.progress = progress;
            return this;
        }

        public Builder setBackgroundTrackColor(int color) {
            this.backgroundTrackColor = color;
            return this;
        }

        public Builder setThumbColor(int color) {
            this.thumbColor = color;
            return this;
        }

        public Builder setSeekBarType(int type) {
            this.seekBarType = type;
            return this;
        }

        public Builder setTickNum(int tickNum) {
            this.tickNum = tickNum;
            return this;
        }

        public Builder setLeftEndText(String text) {
            this.leftEndText = text;
            return this;
        }

        public Builder setRightEndText(String text) {
            this.rightEndText = text;
            return this;
        }

        public Builder setTextColor(int color) {
            this.textColor = color;
            return this;
        }

        public Builder showIndicator(boolean show) {
            this.showIndicator = show;
            return this;
        }

        public Builder setIndicatorType(int type) {
            this.indicatorType = type;
            return this;
        }

        public Builder setIndicatorCustomLayout(int layoutRes) {
            this.indicatorCustomLayout = layoutRes;
            return this;
        }

        public Builder thumbProgressStay(boolean stay) {
            this.thumbProgressStay = stay;
            return this;
        }

        public Builder clearPadding(boolean clear) {
            this.clearPadding = clear;
            return this;
        }

        public IndicatorSeekBar build() {
            IndicatorSeekBar bar = new IndicatorSeekBar(context);
            bar.setMax(Math.round(max));
            // SeekBar gets setMin only from Android 8.0 (API 26), so below that this stub drops
            // the builder's min and the bar starts at 0, unlike the library's own bar, which
            // applies min on every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                bar.setMin(Math.round(min));
            }
            bar.setProgress(progress);
            if (backgroundTrackColor != null) {
                bar.setProgressBackgroundTintList(ColorStateList.valueOf(backgroundTrackColor));
            }
            if (thumbColor != null) {
                bar.setThumbTintList(ColorStateList.valueOf(thumbColor));
            }
            return bar;
        }
    }
}
