// Stand-in for the Google Mobile Ads SDK, which no registry here serves: no ads are fetched.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public interface OnInitializationCompleteListener {
        void onInitializationComplete(Object initializationStatus);
    }

    /** Nothing has to start, so initialisation is reported complete at once. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // The status passed is the context, not an InitializationStatus.
        listener.onInitializationComplete(context);
    }
}
