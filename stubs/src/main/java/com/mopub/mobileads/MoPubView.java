// Stand-in for MoPub's banner view com.mopub.mobileads.MoPubView: a plain FrameLayout that keeps its
// ad unit and autorefresh flag and, once loaded, shows a plain "Ad" placeholder; nothing is fetched.
package com.mopub.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MoPubView extends FrameLayout {
    private static final String LOG_TAG = "MoPubStandIn";

    private String adUnitId;
    /**
     * The flag changes nothing here; in MoPub it turns periodic ad refresh on or off.
     */
    private boolean autorefreshEnabled = true;
    private TextView placeholder;

    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public boolean getAutorefreshEnabled() {
        return autorefreshEnabled;
    }

    public void setAutorefreshEnabled(boolean enabled) {
        autorefreshEnabled = enabled;
    }

    public void loadAd() {
        Log.i(LOG_TAG, "MoPubView.loadAd adUnitId=" + adUnitId);
        if (placeholder == null) {
            placeholder = new TextView(getContext());
            placeholder.setText("Ad");
            placeholder.setGravity(Gravity.CENTER);
            addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void destroy() {
        removeAllViews();
        placeholder = null;
    }
}
