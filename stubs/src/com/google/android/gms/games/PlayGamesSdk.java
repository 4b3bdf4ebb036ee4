/*
 * Stand-in for Play Games Services v2, which no registry serves: a plain replacement that lets the
 * game run. A local player is always signed in; achievements and scores are only logged.
 */
package com.google.android.gms.games;

import android.content.Context;

public class PlayGamesSdk {
    private PlayGamesSdk() {
    }

    /**
     * Empty body; the real SDK sets itself up here.
     */
    public static void initialize(Context context) {
    }
}
