package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.StubBackend;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Remote Config: fetch() reads the values from the stub server (/remoteconfig
 * on the host of the default app's database URL), activate() makes them the ones getString sees;
 * until then the defaults answer.
 */
public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private final Map<String, Object> defaults = new HashMap<>();
    private Map<String, Object> fetched;
    private Map<String, Object> active = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null)
            instance = new FirebaseRemoteConfig();
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        this.defaults.clear();
        this.defaults.putAll(defaults);
        return Tasks.forResult(null);
    }

    /** Always asks the server; the stand-in keeps no cache to expire. Fails while there is no default app. */
    @SuppressWarnings("unchecked")
    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        String url;
        try {
            url = StubBackend.origin(FirebaseApp.getInstance()) + "/remoteconfig";
        } catch (IllegalStateException e) {
            return Tasks.forException(e);
        }
        return StubBackend.read(url).continueWith(task -> {
            Object values = StubBackend.toPlain(task.getResult());
            synchronized (this) {
                fetched = values instanceof Map ? (Map<String, Object>) values : new HashMap<>();
            }
            return null;
        });
    }

    /** True when fetched values were made active. */
    public synchronized Task<Boolean> activate() {
        if (fetched == null)
            return Tasks.forResult(false);
        active = fetched;
        fetched = null;
        return Tasks.forResult(true);
    }

    public synchronized String getString(String key) {
        Object value = active.containsKey(key) ? active.get(key) : defaults.get(key);
        return value == null ? "" : String.valueOf(value);
    }
}
