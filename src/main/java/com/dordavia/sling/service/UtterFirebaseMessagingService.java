/*
 * Receives Firebase Cloud Messaging callbacks and forwards them to GcmController. An incoming
 * message goes to handleRemoteMessage with its sender and its 'message' payload. A new token is
 * saved, a handler is created and the token is passed on, and then user presence is re-registered
 * with LiveChatController.
 */
package com.dordavia.sling.service;

import android.util.Log;

import core.framework.common.logging.Logger;

import com.dordavia.sling.controller.GcmController;
import com.dordavia.sling.controller.LiveChatController;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class UtterFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String msgFrom = message.getFrom();
        // Map.get returns null when the payload has no 'message' key, so data can be null.
        String data = message.getData().get("message");

        super.onMessageReceived(message);
        GcmController.getInstance().handleRemoteMessage(this,message, msgFrom, data);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Logger.log(Log.DEBUG, "UtterFirebaseMessagingService", "FCM token fetched !!");
        GcmController.getInstance().saveDeviceToken(token);
        GcmController.getInstance().createHandler();
        GcmController.getInstance().onFcmTokenReceived(token);
        LiveChatController.getInstance().registerUserPresence();
    }
}
