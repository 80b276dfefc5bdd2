/*
 * Receives the WeChat SDK's share and login-authorization responses and reports each outcome to
 * the rest of the app as a local broadcast. Both onCreate and onNewIntent hand the incoming intent
 * to the IWXAPI, which calls back onResp. A share response is turned into "success", "cancel" or
 * "fail" on action "wxShare" and the activity finishes at once. A successful authorization is sent
 * to the server by loginOAuth, whose callbacks save the user, broadcast on "wxOAuth" and finish
 * the activity. A cancelled or failed authorization broadcasts and finishes directly.
 */
package com.luck.rent.passenger.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.luck.rent.passenger.DbBaseActivity;
import com.luck.rent.passenger.R;
import com.luck.rent.passenger.ResultEntity;
import com.luck.rent.passenger.UserInfo;
import com.luck.rent.passenger.utils.DdHttpClient;
import com.luck.rent.passenger.utils.DdPreference;
import com.luck.rent.passenger.utils.ExceptionUtil;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class WXEntryActivity extends DbBaseActivity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.pay_result);
        // handleIntent reads the SDK data in the intent and passes it to this activity's onReq or
        // onResp.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        api.handleIntent(this.getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent instead of the one that
        // first started the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    /**
     * Requests sent by WeChat are ignored; only responses are handled.
     */
    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.i("resptype", baseResp.getType() + "");
        // 2: share response, 1: auth response
        if (baseResp.getType() == 2) {
            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                Toast.makeText(this, "分享成功", Toast.LENGTH_LONG).show();
                sendWxShareResult("success");
            } else if (baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                sendWxShareResult("cancel");
            } else {
                sendWxShareResult("fail");
                Toast.makeText(this, "分享失败:" + baseResp.errStr, Toast.LENGTH_LONG).show();
            }
            finish();
        } else if (baseResp.getType() == 1) {
            // A type 1 response must be a SendAuth.Resp, or this cast throws; the code is read
            // before errCode is checked but is used only on ERR_OK.
            String code = ((SendAuth.Resp) baseResp).code;
            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                // The activity is not finished here; the server callbacks in loginOAuth finish it,
                // so the progress dialog stays up until the server answers.
                loginOAuth("wx", code);
            } else if (baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                sendWxLoginResult(WxLoginResult.Authcancel, null);
                finish();
            } else {
                Toast.makeText(this, "授权失败:" + baseResp.errStr, Toast.LENGTH_LONG).show();
                sendWxLoginResult(WxLoginResult.Authfail, null);
                finish();
            }
        }
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered in this process for "wxOAuth".
     * The "response" extra holds the full server JSON text on LoginSuccess and is null in every
     * other case.
     */
    private void sendWxLoginResult(String action, String response) {
        Intent sendMessage = new Intent();
        sendMessage.setAction("wxOAuth");
        sendMessage.putExtra("result", action);
        sendMessage.putExtra("response", response);
        LocalBroadcastManager.getInstance(WXEntryActivity.this).sendBroadcast(sendMessage);
    }

    /**
     * oauth 登录
     */
    public void loginOAuth(final String oAuthType, String tpCode) {
        showProgresDialog("验证登录中...");
        // The base parameters come from DdHttpClient.getRequestParam, then the login type ("wx"
        // from onResp) and the authorization code are added.
        RequestParams params = DdHttpClient.getRequestParam(WXEntryActivity.this);
        params.put("oAuthType", oAuthType);
        params.put("tpCode", tpCode);
        DdHttpClient.postBase(WXEntryActivity.this, "user/kbUser/appOAuth.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    hideProgresDialog();
                    Log.d("user_login_oauth", response.toString());
                    // getString throws if "code" is absent, which sends control to the catch
                    // block; the finally block still finishes the activity.
                    String code = response.getString("code");
                    if (code.equals(ResultEntity.ErrCode.SUCCESS)) {
                        hideProgresDialog();
                        // The user is saved to preferences before the broadcast, so a receiver
                        // that reads the stored login sees the new user.
                        UserInfo u = JSON.parseObject(response.getString("data"), UserInfo.class);
                        u.setLoginType(oAuthType);
                        DdPreference.spWriteLoginUserInfo(WXEntryActivity.this, u);
                        sendWxLoginResult(WxLoginResult.LoginSuccess, response.toString());
                    } else if (code.equals(ResultEntity.ErrCode.USER_NOT_EXIST)) {
                        // The server does not know this WeChat account, so receivers get NeedBind
                        // with no payload.
                        sendWxLoginResult(WxLoginResult.NeedBind, null);
                    } else {
                        String msg = response.optString("msg");
                        // Any other code goes to ExceptionUtil.httpStatus with request code 1110,
                        // and no login broadcast is sent.
                        ExceptionUtil.httpStatus(code, msg, WXEntryActivity.this, 1110);
                    }
                } catch (Exception e) {
                    hideProgresDialog();
                    ExceptionUtil.httpParceDataFailed(e, getApplicationContext());
                    Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
                } finally {
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                hideProgresDialog();
                ExceptionUtil.httpFailed(throwable, getApplicationContext());
                Log.e(TAG, "Exception: " + Log.getStackTraceString(throwable));
                // A transport failure finishes the activity without sending a login broadcast.
                finish();
            }
        });
    }

    private void sendWxShareResult(String action) {
        Intent sendMessage = new Intent();
        sendMessage.setAction("wxShare");
        sendMessage.putExtra("result", action);
        LocalBroadcastManager.getInstance(WXEntryActivity.this).sendBroadcast(sendMessage);
    }

    /**
     * Values carried in the "result" extra of "wxOAuth" broadcasts.
     */
    public interface WxLoginResult {
        public static final String LoginSuccess = "loginSuccess";
        public static final String Authfail = "authfail";
        public static final String Authcancel = "authcancel";
        public static final String NeedBind = "needBind";
    }
}
