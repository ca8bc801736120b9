// Stand-in for the MoPub SDK's MoPubErrorCode: why an ad failed. The stand-in ads never fail.
package com.mopub.mobileads;

public enum MoPubErrorCode {
}
