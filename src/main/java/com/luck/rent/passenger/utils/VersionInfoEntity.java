package com.luck.rent.passenger.utils;

/**
 * 服务器下发的版本信息，原样保存
 */
public class VersionInfoEntity {
}
