// Stand-in for Baidu's location SDK (not served here): the listener the app implements.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
