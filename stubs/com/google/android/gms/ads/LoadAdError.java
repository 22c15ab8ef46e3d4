// Stand-in for the Google Mobile Ads SDK: the error an ad that could not load reports.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
