/*
 * Wraps anonymous Firebase sign-in: callers check or clear the current user, and authenticate
 * starts a sign-in whose completion callback logs an event on success or asks the configuration
 * controller to fetch storage settings on failure. A static flag shared by authenticate and
 * authenticateIfNeeded stops a second sign-in from starting while one is pending.
 */
package com.dordavia.sling.util;

import android.util.Log;

import com.dordavia.sling.controller.AppConfigurationController;
import com.dordavia.sling.ui.EventLogger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

import core.framework.common.logging.Logger;

public class FirebaseAuthUtils {

  /**
   * Set just before signInAnonymously and cleared first in the completion callback, so it stays
   * true for the whole request.
   */
  private static boolean isAuthInProgress;

  public static boolean isSignedIn() {
    return FirebaseAuth.getInstance().getCurrentUser() != null;
  }

  public static void signOut() {
    if (isSignedIn())
      FirebaseAuth.getInstance().signOut();
  }

  public static void authenticate() {
    if (isAuthInProgress) {
      Logger.log(Log.INFO, "FirebaseRTDbUtils", "authenticate:already in progress");
      return;
    }

    Logger.log(Log.INFO, "FirebaseRTDbUtils", "authenticate:started");
    FirebaseAuth mAuth = FirebaseAuth.getInstance();

    isAuthInProgress = true;
    mAuth.signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
      @Override
      public void onComplete(Task<AuthResult> task) {
        isAuthInProgress = false;
        if (task.isSuccessful()) {
          Logger.log(Log.INFO, "FirebaseRTDbUtils", "authenticate:success");
          EventLogger.notifyEvent(3, 223, null);
        } else {
          AppConfigurationController.getInstance().fetchStorageConfigFromServer();
          Logger.log(Log.INFO, "FirebaseRTDbUtils", "authenticate:failure | " + task.getException());
        }
      }
    });
  }

  /**
   * Does nothing while a sign-in is pending or when a user already exists.
   */
  public static void authenticateIfNeeded() {
    if (!isAuthInProgress && !isSignedIn()) {
      Logger.log(Log.INFO, "FirebaseRTDbUtils", "authentication not performed, going for it !");
      authenticate();
    }
  }

}
