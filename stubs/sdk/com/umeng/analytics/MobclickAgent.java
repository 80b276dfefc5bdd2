// Stand-in for Umeng analytics (not served here): the calls the app makes, doing nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void openActivityDurationTrack(boolean open) {
    }

    public static void updateOnlineConfig(Context context) {
    }
}
