/* Stand-in for the remote config service, which is not served here: the values are kept in memory. */
package com.google.firebase.remoteconfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, Boolean> values = new ConcurrentHashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /**
     * False when the key has no value, as the service answers.
     */
    public boolean getBoolean(String key) {
        return values.getOrDefault(key, false);
    }

    /**
     * Only tests set values.
     */
    public void setBoolean(String key, boolean value) {
        values.put(key, value);
    }
}
