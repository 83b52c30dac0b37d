package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in for Google Sign-In's client: its sign-in intent opens the stand-in sign-in screen. */
public class GoogleSignInClient {

    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The intent opens the local SignInHubActivity form instead of Google's account picker.
     */
    public Intent getSignInIntent() {
        return new Intent(context, SignInHubActivity.class);
    }

    /**
     * Here the task completes at once, unlike the real client's sign-out through Play services.
     */
    public Task<Void> signOut() {
        GoogleSignIn.save(context, null);
        return Tasks.forResult(null);
    }
}
