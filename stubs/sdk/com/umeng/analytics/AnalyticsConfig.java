// Stand-in for Umeng analytics (not served here): the calls the app makes, doing nothing.
package com.umeng.analytics;

public class AnalyticsConfig {

    public static void enableEncrypt(boolean enable) {
    }
}
