/*
 * Integer codes for the purpose of a verification-code request, numbered 0 to 8; codes 6 to 8 are
 * voice variants of login, password reset and user binding.
 */
package com.luck.rent.passenger.utils;

public class VerCodeTypeEntity {
	/**
	 * 注册
	 */
	public final static int USER_REGISTER = 0;
	/**
	 * 重置密码
	 */
	public final static int USER_RESETPWD = 1;
	/**
	 * 第三方注册
	 */
	public final static int THIRD_PARTY_REGISTER = 2;
	/**
	 * 用户绑定
	 */
	public final static int USER_BIND = 3;
	/**
	 * 支付
	 */
	public final static int ORDER_PAY = 4;
	/**
	 * 登录
	 */
	public final static int USER_LOGIN = 5;
	
	/**
	 * 登录 - 发语音验证码
	 */
	public final static int USER_LOGIN_VOICE = 6;
	
	/**
	 * 重置密码 - 发语音验证码
	 */
	public final static int USER_RESET_PWD_VOICE = 7;
	
	/**
	 * 用户绑定 - 发语音验证码
	 */
	public final static int USER_BIND_VOICE = 8;
}
