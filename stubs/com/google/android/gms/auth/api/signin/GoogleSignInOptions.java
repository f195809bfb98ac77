package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Sign-In (no sign-in service here): the options a client asks for.
 */
public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() {
    }
}
