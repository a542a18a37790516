// Stand-in for Google Mobile Ads (not served): the state that initialization reports.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
