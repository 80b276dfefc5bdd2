// Stand-in for Umeng push (no push service here): the calls the app makes, doing nothing.
package com.umeng.message;

import android.content.Context;

public class PushAgent {

    private static final PushAgent INSTANCE = new PushAgent();

    public static PushAgent getInstance(Context context) {
        return INSTANCE;
    }

    public void setDebugMode(boolean debugMode) {
    }

    public void enable() {
    }

    public void onAppStart() {
    }
}
