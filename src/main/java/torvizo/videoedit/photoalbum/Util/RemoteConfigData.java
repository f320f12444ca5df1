/*
 * Copies two Firebase Remote Config values into the private "MyPref" shared preferences, so other
 * code can read them without waiting on the network. initializeFirebaseRemoteConfig stores the
 * FirebaseRemoteConfig instance in a static field, applies the fetch settings, then starts
 * fetchAndActivate. The completion listener, tied to the given activity, writes update_package as
 * a string and native_enable as an int. A failed fetch writes nothing, so values stored earlier
 * stay in place.
 */
package torvizo.videoedit.photoalbum.Util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public class RemoteConfigData {
    /**
     * Used both as the remote parameter name and as the preference key the value is stored under.
     */
    public static final String UPDATE_PACKAGE = "update_package";
    public static final String NATIVE_ENABLE = "native_enable";
    /**
     * Assigned before fetchAndActivate starts, so the completion listener always sees the instance
     * it fetched with.
     */
    private static FirebaseRemoteConfig mFirebaseRemoteConfig;

    public static void initializeFirebaseRemoteConfig(final Activity activity) {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // Fetched values are cached for at least one hour
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        // This task is not awaited; fetchAndActivate starts right after it.
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        // Store the fetched values in the "MyPref" preferences, falling back to defaults when empty
        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(activity, new OnCompleteListener<Boolean>() {
                    // The listener is registered with the activity, so under the Tasks API it is
                    // removed when that activity stops, and no preferences are written if the
                    // fetch finishes after that.
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            // True means newly fetched values were activated, and false means the
                            // active values were already current; both cases go on to store the
                            // values below.
                            boolean updated = task.getResult();
                            Log.d("appdev", "Config params updated: " + updated);
                            // A key missing from the remote config gives an empty string, which
                            // takes the else branch and stores "".
                            if (mFirebaseRemoteConfig.getString(UPDATE_PACKAGE) != null &&
                                    !mFirebaseRemoteConfig.getString(UPDATE_PACKAGE).equals("")) {
                                String mUpdatePackage = mFirebaseRemoteConfig.getString(UPDATE_PACKAGE);
                                SharedPreferences mPrefs = activity.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                SharedPreferences.Editor ed = mPrefs.edit();
                                ed.putString(UPDATE_PACKAGE, mUpdatePackage);
                                // commit writes synchronously and returns a success flag, which is
                                // ignored here.
                                ed.commit();
                            } else {
                                SharedPreferences mPrefs = activity.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                SharedPreferences.Editor ed = mPrefs.edit();
                                ed.putString(UPDATE_PACKAGE, "");
                                ed.commit();
                            }
                            if (mFirebaseRemoteConfig.getString(NATIVE_ENABLE) != null &&
                                    !mFirebaseRemoteConfig.getString(NATIVE_ENABLE).equals("")) {
                                // For example, a remote "1" is stored as int 1; a non-numeric
                                // string makes parseInt throw NumberFormatException inside the
                                // listener.
                                int mInNativeEnable = Integer.parseInt(mFirebaseRemoteConfig.getString(NATIVE_ENABLE));
                                SharedPreferences mPrefs = activity.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                SharedPreferences.Editor ed = mPrefs.edit();
                                ed.putInt(NATIVE_ENABLE, mInNativeEnable);
                                ed.commit();
                            } else {
                                SharedPreferences mPrefs = activity.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                SharedPreferences.Editor ed = mPrefs.edit();
                                ed.putInt(NATIVE_ENABLE, 0);
                                ed.commit();
                            }

                        } else {
                            // Nothing is written on failure, so readers keep seeing the previously
                            // stored values.
                            Log.d("appdev", "Config params updated: " + "Fetch failed");
                        }
                    }
                });
    }
}
