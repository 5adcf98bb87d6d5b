// Stand-in for Google Mobile Ads' AdRequest: the ad service is not rebuilt here, so a request
// carries nothing to it.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
