/*
 * Stand-in for the consent SDK (User Messaging Platform), which no registry serves: a plain
 * replacement that lets the game run. Consent is always required until a form has been shown;
 * showing a form records the consent in the app's preferences. As the SDK does, a consent info
 * update answers later on the main thread, after the call has returned.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {
    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    private UserMessagingPlatform() {
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("consent", Context.MODE_PRIVATE);
    }

    public static ConsentInformation getConsentInformation(Context context) {
        SharedPreferences store = store(context);
        return new ConsentInformation() {
            @Override
            public int getConsentStatus() {
                return store.getInt("status", ConsentStatus.UNKNOWN);
            }

            @Override
            public boolean isConsentFormAvailable() {
                return getConsentStatus() != ConsentStatus.OBTAINED;
            }

            @Override
            public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                    OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
                if (getConsentStatus() != ConsentStatus.OBTAINED) {
                    store.edit().putInt("status", ConsentStatus.REQUIRED).apply();
                }
                // onFailure is never called and params are ignored, unlike the SDK.
                new Handler(Looper.getMainLooper()).post(onSuccess::onConsentInfoUpdateSuccess);
            }
        };
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
            OnConsentFormLoadFailureListener onFailure) {
        // Answers synchronously and never fails, unlike the SDK's network load.
        onSuccess.onConsentFormLoadSuccess((activity, onDismissed) -> {
            store(activity).edit().putInt("status", ConsentInformation.ConsentStatus.OBTAINED).apply();
            onDismissed.onConsentFormDismissed(null);
        });
    }
}
