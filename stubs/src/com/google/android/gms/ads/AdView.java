/*
 * Stand-in for Google Mobile Ads, which no registry serves: a plain replacement that lets the
 * game run. It serves no ads, so, like a banner with no ad loaded yet, it holds no child and
 * takes no room.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** A plain, empty banner view. */
public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    /**
     * Loads nothing; the real view requests an ad.
     */
    public void loadAd(AdRequest request) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
