/*
 * Keeps the app's server-side configuration in step with nodes under "config" in the Realtime
 * Database, holding each node's value listener in a field so that a second attach call adds no
 * second listener. Every listener extends ConfigListener, which detaches itself and clears its
 * field when a read is cancelled, so a later attach call can try again. The storage configuration
 * is cached in memory and in SettingsManager, fed either by the database listener or by an HTTP
 * fetch whose reply comes back through eventNotify on channel 3. A live chat configuration starts
 * LiveChatCommunicationController when it is not yet running and the catalogue enables live chat.
 */
package com.dordavia.sling.controller;

import android.util.Log;

import com.dordavia.sling.api.LambdaApi;
import com.dordavia.sling.api.LiveChatCommunicationController;
import com.dordavia.sling.api.WebServiceHelper;
import com.dordavia.sling.api.WebServiceResult;
import com.dordavia.sling.model.AppUpgrade;
import com.dordavia.sling.model.LiveChatServerConfigurations;
import com.dordavia.sling.model.ServerBaseUrls;
import com.dordavia.sling.model.UtterStorageConfiguration;
import com.dordavia.sling.util.AppConstants;
import com.dordavia.sling.util.ApplicationUpgradeHelper;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.SettingsManager;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;
import core.framework.common.logging.Logger;

/**
 * Singleton that keeps the server-side app configuration up to date from the Realtime Database,
 * once the anonymous sign-in has succeeded. Each node has at most one listener:
 * config/baseUrls (ServerBaseUrls, stored as BASE_URLS), config/appUpgrade (AppUpgrade, handed to
 * ApplicationUpgradeHelper), config/storage (UtterStorageConfiguration) and config/liveChat
 * (LiveChatServerConfigurations). Without the database the storage configuration comes from
 * LambdaApi.GET_STORAGE_CONFIG, whose result arrives on channel 3 under 9179.
 */
public class AppConfigurationController implements EventListener {

    private static final String TAG = "AppConfigurationController";
    /**
     * Sent as the callback id by fetchStorageConfigFromServer and matched in eventNotify, so both
     * places must use this one constant.
     */
    private static final int CALLBACK_STORAGE_CONFIG = 9179;

    /**
     * Built eagerly, so the constructor's channel registration happens once, when the class loads.
     */
    private static final AppConfigurationController instance = new AppConfigurationController();

    /**
     * A null field means that node has no listener attached; detach sets it back to null, and each
     * attach method checks it before adding a listener.
     */
    private ValueEventListener baseUrlsListener;
    private ValueEventListener appUpgradeListener;
    private ValueEventListener storageListener;
    private ValueEventListener liveChatListener;

    /**
     * In-memory copy of the storage configuration, filled lazily from SettingsManager by the
     * getter or set by saveStorageConfiguration.
     */
    private UtterStorageConfiguration storageConfiguration;
    /**
     * Replaced on each liveChat data change, and becomes null when the node holds no data.
     */
    private LiveChatServerConfigurations liveChatConfiguration;

    private AppConfigurationController() {
        // Registers on channel 3 so that the storage configuration reply, tagged 9179, reaches
        // eventNotify.
        EventCenter.getInstance().getChannel(3).register(this, 1000);
    }

    public static AppConfigurationController getInstance() {
        return instance;
    }

    private DatabaseReference configNode(String name) {
        // Builds a new reference to the path config/<name> under the database root on each call.
        return FirebaseDatabase.getInstance().getReference().child("config").child(name);
    }

    /**
     * A failed read drops the listener, so that the next attach call tries again.
     */
    private abstract class ConfigListener implements ValueEventListener {
        private final String name;

        ConfigListener(String name) {
            this.name = name;
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            Logger.log(Log.ERROR, TAG, name + " listener cancelled: " + databaseError.getMessage());
            // Removes this listener from the same path, so the node sends it no more callbacks.
            configNode(name).removeEventListener(this);
            // detach compares by identity, so it clears only the field that still holds this
            // listener. If a forced storage sync has already put a new listener in place, that
            // listener stays.
            detach(this);
        }
    }

    private synchronized void detach(ValueEventListener listener) {
        if (baseUrlsListener == listener) baseUrlsListener = null;
        if (appUpgradeListener == listener) appUpgradeListener = null;
        if (storageListener == listener) storageListener = null;
        if (liveChatListener == listener) liveChatListener = null;
    }

    public synchronized void attachBaseUrlsListener() {
        // A second call adds nothing while the listener is attached.
        if (baseUrlsListener != null) {
            return;
        }
        baseUrlsListener = new ConfigListener("baseUrls") {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ServerBaseUrls baseUrls = dataSnapshot.getValue(ServerBaseUrls.class);
                // A missing node gives null, and the stored base URLs are left as they are.
                if (baseUrls == null) {
                    return;
                }
                // The comparison only decides whether to log; the value below is stored either
                // way.
                if (LoginController.getInstance().hasBaseUrlChanged(baseUrls)) {
                    Logger.log(Log.INFO, TAG, "base urls changed: " + baseUrls);
                }
                SettingsManager.getInstance().putObject("BASE_URLS", baseUrls);
            }
        };
        // Once added, the listener gets the node's current value and then each later change.
        configNode("baseUrls").addValueEventListener(baseUrlsListener);
    }

    public synchronized void attachAppUpgradeListener() {
        if (appUpgradeListener != null) {
            return;
        }
        appUpgradeListener = new ConfigListener("appUpgrade") {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The value goes to the helper without a null check, so a missing node hands it
                // null.
                ApplicationUpgradeHelper.saveUpgradeResponse(dataSnapshot.getValue(AppUpgrade.class));
            }
        };
        configNode("appUpgrade").addValueEventListener(appUpgradeListener);
    }

    /**
     * With force, a listener already attached is replaced, so the node is read again.
     */
    public synchronized void syncStorageConfiguration(boolean force) {
        if (storageListener != null) {
            if (!force) {
                return;
            }
            // The old listener is removed before the new one is added, so the node keeps a single
            // storage listener, and the new one gets a fresh first read.
            configNode("storage").removeEventListener(storageListener);
        }
        storageListener = new ConfigListener("storage") {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                UtterStorageConfiguration configuration = dataSnapshot.getValue(UtterStorageConfiguration.class);
                // An empty node leaves the last saved configuration in place.
                if (configuration != null) {
                    saveStorageConfiguration(configuration);
                }
            }
        };
        configNode("storage").addValueEventListener(storageListener);
    }

    /**
     * While the listener is attached, a configuration that has already arrived starts the live
     * chat connection if it is not running.
     */
    public synchronized void attachLiveChatListener() {
        if (liveChatListener != null) {
            // With the listener already attached, only the start is retried, using the
            // configuration last received.
            startLiveChat();
            return;
        }
        liveChatListener = new ConfigListener("liveChat") {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                liveChatConfiguration = dataSnapshot.getValue(LiveChatServerConfigurations.class);
                startLiveChat();
            }
        };
        configNode("liveChat").addValueEventListener(liveChatListener);
    }

    private void startLiveChat() {
        LiveChatCommunicationController liveChat = LiveChatCommunicationController.getInstance();
        // All three must hold: a configuration has arrived, the connection is not yet initialized
        // (so a repeat call starts nothing), and live chat is enabled.
        if (liveChatConfiguration != null && !liveChat.isInitialized()
                && CatalogueController.getInstance().isUtterLiveChatEnabled()) {
            liveChat.startListening();
        }
    }

    public void fetchStorageConfigFromServer() {
        // Puts the app's version code into the URL template's format placeholder.
        String url = String.format(LambdaApi.GET_STORAGE_CONFIG.getUrl(), AppConstants.getVersionCode());
        WebServiceHelper.get(url, null, null, CALLBACK_STORAGE_CONFIG, false);
    }

    /**
     * Null until the configuration has arrived once, from the database or the server.
     */
    public synchronized UtterStorageConfiguration getStorageConfiguration() {
        // The first call reads the copy saved in settings. While that copy is missing the result
        // stays null, and settings are read again on the next call.
        if (storageConfiguration == null) {
            storageConfiguration = SettingsManager.getInstance()
                    .getObject("STORAGE_CONFIGURATION", UtterStorageConfiguration.class);
        }
        return storageConfiguration;
    }

    private synchronized void saveStorageConfiguration(UtterStorageConfiguration configuration) {
        storageConfiguration = configuration;
        // Saved in settings as well, so that after a restart the getter has a value before any
        // listener or fetch reply arrives.
        SettingsManager.getInstance().putObject("STORAGE_CONFIGURATION", configuration);
    }

    public LiveChatServerConfigurations getLiveChatConfiguration() {
        return liveChatConfiguration;
    }

    @Override
    public int eventNotify(int eventId, Object data) {
        // Other ids on channel 3, such as the progress reply 9183, are answered with 3 and left
        // alone.
        if (eventId != CALLBACK_STORAGE_CONFIG) {
            return 3;
        }
        WebServiceResult result = (WebServiceResult) data;
        // Only a result of type 0 with status 200 is parsed; any other result is logged with its
        // status code.
        if (result.getType() == 0 && result.getStatusCode() == 200) {
            UtterStorageConfiguration configuration = JsonUtils.fromJson(result.getBody().toString(),
                    UtterStorageConfiguration.class);
            if (configuration != null) {
                saveStorageConfiguration(configuration);
            }
        } else {
            Logger.log(Log.ERROR, TAG, "storage configuration fetch failed: " + result.getStatusCode());
        }
        // Answers 2 for its own callback id, whether the fetch succeeded or not.
        return 2;
    }
}
