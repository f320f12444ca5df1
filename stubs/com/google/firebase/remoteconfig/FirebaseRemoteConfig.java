package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

/**
 * Stand-in for Firebase Remote Config: there is no Firebase server here. fetchAndActivate reads
 * the values from the local properties file named by the system property remote.config.file,
 * and fails when that is not set or cannot be read.
 */
public class FirebaseRemoteConfig {
    public static final String FILE_SETTING = "remote.config.file";
    private static FirebaseRemoteConfig instance;
    private final Properties values = new Properties();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * Unlike Firebase, which applies these settings, this stub ignores them and returns an already
     * completed task.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /** Succeeds with whether the values changed. */
    public Task<Boolean> fetchAndActivate() {
        String file = System.getProperty(FILE_SETTING);
        if (file == null) {
            return Tasks.forException(new IOException("no remote config: " + FILE_SETTING + " is not set"));
        }
        Properties fetched = new Properties();
        // Read synchronously, unlike Firebase's asynchronous network fetch.
        try (Reader reader = new FileReader(file)) {
            fetched.load(reader);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        boolean changed = !fetched.equals(values);
        values.clear();
        values.putAll(fetched);
        return Tasks.forResult(changed);
    }

    /** The value of the key, or "" when it has none. */
    public String getString(String key) {
        return values.getProperty(key, "");
    }
}
