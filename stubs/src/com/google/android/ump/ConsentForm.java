/*
 * Stand-in for the consent SDK (User Messaging Platform), which no registry serves: a plain
 * replacement that lets the game run. Consent is always required until a form has been shown;
 * showing a form records the consent in the app's preferences.
 */
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    void show(Activity activity, OnConsentFormDismissedListener onDismissed);
}
