/*
 * Stand-in for the consent SDK (User Messaging Platform), which no registry serves: a plain
 * replacement that lets the game run. Consent is always required until a form has been shown;
 * showing a form records the consent in the app's preferences.
 */
package com.google.android.ump;

public class FormError {
    private final String message;

    public FormError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
