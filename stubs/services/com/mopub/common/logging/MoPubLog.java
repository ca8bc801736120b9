// Stand-in for the MoPub SDK's MoPubLog: only its log level names; nothing is logged.
package com.mopub.common.logging;

public class MoPubLog {
    public enum LogLevel {
        DEBUG
    }
}
