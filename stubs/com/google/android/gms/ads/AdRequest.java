/*
 * Stand-in for the Google Mobile Ads AdRequest, which no registry here serves: an empty request.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    /**
     * This builder can only build; it takes none of the library's request options.
     */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
