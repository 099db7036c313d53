// Stand-in for the ads SDK's banner view: a plain grey "Ad" label once an ad is loaded; no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private final TextView label;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        label = new TextView(context);
        label.setText("Ad");
        label.setTextSize(12);
        label.setTextColor(Color.GRAY);
        label.setGravity(Gravity.CENTER);
        label.setVisibility(View.GONE);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** Shows the label in place of a banner. */
    public void loadAd(AdRequest request) {
        label.setVisibility(View.VISIBLE);
    }

    /** Takes the label away; the view shows nothing afterwards. */
    public void destroy() {
        removeAllViews();
    }
}
