package com.facebook.login;

import java.util.Set;

/** Stand-in for Facebook login's LoginResult: the permissions granted by the stand-in login. */
public class LoginResult {

    private final Set<String> recentlyGrantedPermissions;

    LoginResult(Set<String> recentlyGrantedPermissions) {
        this.recentlyGrantedPermissions = recentlyGrantedPermissions;
    }

    public Set<String> getRecentlyGrantedPermissions() {
        return recentlyGrantedPermissions;
    }
}
