// Stand-in for Baidu's location SDK (not served here): a position fix, or a fix of no usable type.
package com.baidu.location;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeNetWorkLocation = 161;
    public static final int TypeOffLineLocation = 66;
    /** no position could be had */
    public static final int TypeNone = 62;

    private final int locType;
    private double latitude;
    private double longitude;

    public BDLocation(int locType) {
        this.locType = locType;
    }

    public BDLocation(int locType, double latitude, double longitude) {
        this(locType);
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** the device gives no address: these stay empty */
    public String getProvince() {
        return null;
    }

    public String getCityCode() {
        return null;
    }

    public String getCity() {
        return null;
    }

    public String getDistrict() {
        return null;
    }

    public String getAddrStr() {
        return null;
    }
}
