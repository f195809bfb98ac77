package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google Sign-In (no sign-in service here). The sign-in screen is whoever answers
 * the client's sign-in intent: an answer that carries an account name
 * (AccountManager.KEY_ACCOUNT_NAME) signs that account in for the rest of the process.
 */
public final class GoogleSignIn {

    /** The account signed in in this process, or null. */
    static GoogleSignInAccount signedInAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /**
     * Takes the account from the intent's account-name extra and keeps it for the whole process;
     * the real API reads the sign-in screen's result instead.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED, "Sign-in was cancelled")));
        }
        signedInAccount = new GoogleSignInAccount(name);
        return Tasks.forResult(signedInAccount);
    }
}
