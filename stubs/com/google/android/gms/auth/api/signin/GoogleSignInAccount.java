package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Sign-In (no sign-in service here): an account signed in on this device.
 */
public class GoogleSignInAccount {

    private final String displayName;

    GoogleSignInAccount(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
