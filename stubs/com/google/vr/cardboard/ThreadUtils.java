package com.google.vr.cardboard;

import android.os.Handler;
import android.os.Looper;

/** Stand-in for the Cardboard SDK's ThreadUtils (not served): runs a block on the main thread. */
public class ThreadUtils {
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
