/*
 * Turns server result codes and HTTP failures into feedback for the user: a toast, an automatic
 * re-login, or a jump to the phone login screen. httpStatus dispatches on the code, and the code
 * "304" calls autoLogin. autoLogin posts the stored uid, login type and token. On success it saves
 * the returned user and then calls the optional Operation; otherwise it opens the login screen
 * with the caller's request code. httpFailed and httpParceDataFailed pick the toast text for
 * transport errors and parse errors.
 */
package com.luck.rent.passenger.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.luck.rent.passenger.LoginByPhoneActivity;
import com.luck.rent.passenger.ResultEntity;
import com.luck.rent.passenger.UserInfo;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;

import java.net.SocketException;

import org.json.JSONObject;

public class ExceptionUtil {

	public static void httpStatus(String code, String message, final Activity act,final int loginCode) {
		// Passes a null Operation, so a successful auto-login saves the user but calls nothing
		// back.
		httpStatus(code, message, act, loginCode, null);
	}

	public static void httpStatus(String code, String message, final Activity act,final int loginCode,final Operation operation) {
		// code is dereferenced here, so a null code throws NullPointerException.
		if (code.equals(ResultEntity.ErrCode.SEVER_ERROR)) {
			Toast.makeText(act, "服务异常，请稍后再试", Toast.LENGTH_SHORT).show();
		} else if (code.equals("304")) {
			autoLogin(act,operation,loginCode);
		} else if (code.equals(ResultEntity.ErrCode.TOKEN_EXPIRE)) {
			ModelHelper.logOff(act);
			Intent backlogin = new Intent(act, LoginByPhoneActivity.class);
			backlogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			backlogin.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Starting for a result with loginCode lets the caller's onActivityResult see the
			// outcome; CLEAR_TOP with SINGLE_TOP reuses an existing login screen rather than
			// stacking another.
			act.startActivityForResult(backlogin, loginCode);
		} else {
			// Any other code shows the server's message text as given.
			Toast.makeText(act, message, Toast.LENGTH_SHORT).show();

		}

	}
	
	/**
	 * Receives the whole reply JSON as text, called only after the refreshed user info has been
	 * written.
	 */
	public interface Operation{
		public void autoLoginSucessed(String retVal);
	}
	
	/**
	 * userInfo is used without a null check, so a stored login user must exist before this is
	 * called.
	 */
	public static void autoLogin(final Activity act,final Operation operation,final int loginCode){
		RequestParams params = DdHttpClient.getRequestParam(act);
		UserInfo userInfo = ModelHelper.getLoginUser(act);
		// The login type is kept aside because the user parsed from the reply replaces the stored
		// one, and the success branch below puts this value back.
		final String loginTypeOld = userInfo.getLoginType();
		params.put("uid", userInfo.getUid());
		params.put("oAuthType", userInfo.getLoginType());
		params.put("token", userInfo.getToken());
		DdHttpClient.postBase(act, "user/kbUser/autoLogin.json", params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							Log.d("aotoLogin", response.toString());
							String code = response.getString("code");
							if (code.equals(ResultEntity.ErrCode.SUCCESS)) {
								UserInfo userInfo = JSON.parseObject(response.getString("data"), UserInfo.class);
								userInfo.setLoginType(loginTypeOld);
								DdPreference.spWriteLoginUserInfo(act, userInfo);
								if(operation != null)
									operation.autoLoginSucessed(response.toString());
							} else {
								// A "304" here clears the stored login before opening the login
								// screen; any other non-success code opens it without logging off.
								if(code.equals("304")){
									ModelHelper.logOff(act);
									Intent backlogin = new Intent(act, LoginByPhoneActivity.class);
									backlogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									backlogin.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
									act.startActivityForResult(backlogin, loginCode);
								}else{									
								Intent backlogin = new Intent(act, LoginByPhoneActivity.class);
								backlogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								backlogin.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								act.startActivityForResult(backlogin, loginCode);
								}
							}
						}catch (Exception e) {
							// A missing "code" or "data" key, or data that does not parse into
							// UserInfo, lands here and shows the data-error toast.
							ExceptionUtil.httpParceDataFailed(e, act);
							Log.e("aotoLogin", "Exception: " + Log.getStackTraceString(e));
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						// Both failure overloads only show a toast; no login screen is opened and
						// the Operation is not called.
						ExceptionUtil.httpFailed(throwable, act);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						ExceptionUtil.httpFailed(throwable, act);
					}
		});
	}

	public static void httpFailed(Throwable e, Context context) {
		String errorMsg;
		// Checked in order, timeout first and then other socket errors; anything else, including a
		// null throwable, gets the generic service message.
		if (e instanceof ConnectTimeoutException)
			errorMsg = "服务器繁忙,请稍候再试";
		else if (e instanceof SocketException)
			errorMsg = "网络异常,请检查你的网络再试";
		else
			errorMsg = "服务异常，请稍后再试";
		Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
	}

	public static void httpParceDataFailed(Throwable e, Context context) {
		// The throwable is not inspected, so every parse failure shows this same text.
		String errorMsg = "数据异常。";
		Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
	}
}
