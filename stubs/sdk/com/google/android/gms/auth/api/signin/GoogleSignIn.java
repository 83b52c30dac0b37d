package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google Sign-In (a sign-in service): the sign-in screen (SignInHubActivity) asks the
 * user for a name and an e-mail and the account is made from them; it stays signed in until
 * signOut. Cancelling gives ApiException SIGN_IN_CANCELLED (12501).
 */
public final class GoogleSignIn {

    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_EMAIL = "email";
    private static final int SIGN_IN_CANCELLED = 12501;
    private static final String PREFS = "google_sign_in";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String email = prefs.getString(EXTRA_EMAIL, null);
        return email == null ? null : new GoogleSignInAccount(prefs.getString(EXTRA_NAME, ""), email);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null)
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED, "Sign in cancelled")));
        return Tasks.forResult(new GoogleSignInAccount(data.getStringExtra(EXTRA_NAME), email));
    }

    /** Remembers the signed-in account, or forgets it when null. */
    public static void save(Context context, GoogleSignInAccount account) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear();
        if (account != null)
            editor.putString(EXTRA_NAME, account.getDisplayName()).putString(EXTRA_EMAIL, account.getEmail());
        editor.apply();
    }
}
