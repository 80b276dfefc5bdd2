/*
 * Bean of three string properties, each with a getter and setter, so a JSON library can bind it by
 * property name.
 */
package com.luck.rent.passenger.utils;

/**
 * 网页 getInfo 取到的客户端信息
 */
public class VerInfoEntity {
    private String os;
    private String type;
    private String version;

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
