package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashSet;
import java.util.UUID;

/**
 * Stand-in for Facebook login (a sign-in service; the served facebook-core's Profile and
 * CallbackManager are used for real): the login opens the stand-in screen (FacebookActivity) where
 * the user types a name; the result becomes the current Profile, the id following from the name.
 */
public class LoginManager {

    public static final String EXTRA_FIRST_NAME = "first_name";
    public static final String EXTRA_LAST_NAME = "last_name";
    private static final int REQUEST_CODE = CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode();
    private static final LoginManager INSTANCE = new LoginManager();

    private Collection<String> permissions = new HashSet<>();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, (resultCode, data) -> {
            String first = data == null ? null : data.getStringExtra(EXTRA_FIRST_NAME);
            if (resultCode != Activity.RESULT_OK || first == null) {
                callback.onCancel();
                return true;
            }
            String last = data.getStringExtra(EXTRA_LAST_NAME);
            String name = (first + " " + last).trim();
            // The id is a name-based UUID of the lowercased full name, not a Facebook user id, and
            // no access token is set.
            String id = UUID.nameUUIDFromBytes(name.toLowerCase().getBytes(StandardCharsets.UTF_8)).toString();
            Profile.setCurrentProfile(new Profile(id, first, null, last, name, Uri.EMPTY));
            callback.onSuccess(new LoginResult(new HashSet<>(permissions)));
            return true;
        });
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        this.permissions = permissions;
        fragment.startActivityForResult(new Intent(fragment.requireContext(), FacebookActivity.class), REQUEST_CODE);
    }

    /**
     * Clears only the profile, while the SDK's logOut also clears the current access token.
     */
    public void logOut() {
        if (FacebookSdk.isInitialized())
            Profile.setCurrentProfile(null);
    }
}
