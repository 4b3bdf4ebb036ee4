/*
 * Stand-in for the consent SDK (User Messaging Platform), which no registry serves: a plain
 * replacement that lets the game run. Consent is always required until a form has been shown;
 * showing a form records the consent in the app's preferences.
 */
package com.google.android.ump;

public class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    public static class Builder {
        /**
         * The flag is ignored here, unlike the SDK.
         */
        public Builder setTagForUnderAgeOfConsent(boolean underAgeOfConsent) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
