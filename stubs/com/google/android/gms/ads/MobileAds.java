// Stand-in for Google Mobile Ads' MobileAds (play-services-ads, not served): initializes at once
// and reports back on the main thread; the ads of this build never fill (see InterstitialAd).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static final String ERROR_DOMAIN = "com.google.android.gms.ads";
    private static InitializationStatus status;

    private MobileAds() {
    }

    public static synchronized void initialize(Context context, OnInitializationCompleteListener listener) {
        if (status == null)
            status = new InitializationStatus() {
            };
        InitializationStatus done = status;
        if (listener != null)
            postToMain(() -> listener.onInitializationComplete(done));
    }

    public static synchronized InitializationStatus getInitializationStatus() {
        if (status == null)
            throw new IllegalStateException("MobileAds.initialize() must be called prior to getting initialization status.");
        return status;
    }

    private static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
