/*
 * Handles the WeChat SDK's payment responses, checks them with the server and broadcasts the final
 * result. Intents reach the IWXAPI the same way in onCreate and onNewIntent. onResp acts only on
 * type 5 and reads the order id, close flag and pay method from the JSON extData carried back from
 * the payment request. Success and errors other than cancel go through confirmWxpayOrder, and
 * cancel goes through cancelPayOrder. Their callbacks end in sendResult, which broadcasts
 * "wxPayResult" and finishes the activity.
 */
package com.luck.rent.passenger.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.luck.rent.passenger.DbBaseActivity;
import com.luck.rent.passenger.R;
import com.luck.rent.passenger.ResultEntity;
import com.luck.rent.passenger.UserInfo;
import com.luck.rent.passenger.utils.DdHttpClient;
import com.luck.rent.passenger.utils.ExceptionUtil;
import com.luck.rent.passenger.utils.ModelHelper;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class WXPayEntryActivity extends DbBaseActivity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.pay_result);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        api.handleIntent(this.getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // 5: pay response
        if (baseResp.getType() == 5) {
            PayResp payResp = (PayResp) baseResp;
            // extData is parsed with fastjson into WxPayExtData, so its JSON keys must be orderId,
            // isClose and payMethod.
            WxPayExtData extData = JSON.parseObject(payResp.extData, WxPayExtData.class);
            String orderId = extData.getOrderId();
            String isClose = extData.getIsClose();
            String payMethod = extData.getPayMethod();
            // The SDK's errCode only chooses which server call is made; for ok and fail, the
            // broadcast result is then decided by the server's confirmation.
            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                showProgresDialog("确认支付结果中...");
                confirmWxpayOrder(orderId, "ok");
            }else if (baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                showProgresDialog("取消支付中...");
                // If the cancel request fails or its answer can't be read, "cancel" is still
                // broadcast; a code other than "0" sends no broadcast and the activity stays.
                cancelPayOrder(isClose, payMethod, orderId);
            } else {
                showProgresDialog("确认支付结果中...");
                confirmWxpayOrder(orderId, "fail");
            }
        }
    }

    /**
     * Sends the close flag, the logged-in user's id and the order id. getUserid is called directly
     * on the looked-up user, so a user must be logged in.
     */
    private void cancelPayOrder(String isClose, String payMethod, String orderId) {
        RequestParams params = DdHttpClient.getRequestParam(this);
        UserInfo userInfo = ModelHelper.getLoginUser(getApplication());
        params.put("isClose", isClose);
        params.put("userId", userInfo.getUserid());
        params.put("orderId", orderId);
        DdHttpClient.postBase(this, "newOrder/cancelPay.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    Log.i("cancelpay", response.toString());
                    String code = response.getString("code");
                    // Only SUCCESS broadcasts "cancel"; other codes just hide the dialog.
                    if (ResultEntity.ErrCode.SUCCESS.equals(code)) {
                        sendResult("cancel");
                    }
                } catch (Exception e) {
                    sendResult("cancel");
                    Log.e("wxpay", "Exception: " + Log.getStackTraceString(e));
                } finally {
                    hideProgresDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                hideProgresDialog();
                ExceptionUtil.httpFailed(throwable, WXPayEntryActivity.this);
                sendResult("cancel");
            }
        });
    }

    private void confirmWxpayOrder(String orderid, final String payResult) {
        RequestParams params = DdHttpClient.getRequestParam(this);
        // The transaction id is sent empty and payMethod is always "3", whatever payMethod extData
        // held.
        params.put("transactionId", "");
        params.put("orderId", orderid);
        params.put("payMethod", "3");
        DdHttpClient.postBase(this, "newOrder/confirmPay.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    Log.i("confirmpay", response.toString());
                    String code = response.getString("code");
                    // Success here is DATA_SUCCESS, not the SUCCESS code that cancelPayOrder
                    // checks. Any other code, or a response that cannot be read, broadcasts
                    // "fail".
                    if (ResultEntity.ErrCode.DATA_SUCCESS.equals(code)) {
                        showToast("订单支付成功");
                        sendResult("ok");
                    } else {
                        showToast("订单支付失败！");
                        sendResult("fail");
                    }
                } catch (Exception e) {
                    sendResult("fail");
                    Log.e("wxpay", "Exception: " + Log.getStackTraceString(e));
                } finally {
                    hideProgresDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A transport failure shows no toast and still broadcasts "fail".
                sendResult("fail");
                hideProgresDialog();
            }
        });
    }

    /**
     * The main-looper Handler runs the broadcast and finish on the UI thread. Example: "ok" is
     * sent about 1000 ms later, leaving the toast on screen first; "cancel" (trimmed, so " cancel
     * " also matches) is posted with 0 ms delay.
     */
    public void sendResult(final String result) {
        int delayMillis = 1000;
        if (result.trim().equals("cancel")) {
            delayMillis = 0;
        }
        Handler worker = new Handler(getMainLooper());
        worker.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent gobacktopay = new Intent();
                gobacktopay.setAction("wxPayResult");
                gobacktopay.putExtra("result", result);
                // Context.sendBroadcast is used here rather than LocalBroadcastManager, so
                // receivers must be registered through a Context for "wxPayResult".
                sendBroadcast(gobacktopay);
                finish();
            }
        }, delayMillis);
    }

    /**
     * Plain holder that fastjson fills through the setters below; field names must match the
     * extData keys.
     */
    public static class WxPayExtData {
        String orderId;
        String isClose;
        String payMethod;

        public String getOrderId() {
            return orderId;
        }

        public void setOrderId(String orderId) {
            this.orderId = orderId;
        }

        public String getIsClose() {
            return isClose;
        }

        public void setIsClose(String isClose) {
            this.isClose = isClose;
        }

        public String getPayMethod() {
            return payMethod;
        }

        public void setPayMethod(String payMethod) {
            this.payMethod = payMethod;
        }
    }
}
