package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' load error: with no ad server there is no response to tell of. */
public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }

    public String getResponseInfo() {
        return null;
    }
}
