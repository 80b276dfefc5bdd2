/*
 * Hosts the passenger rental web app in a pull-to-refresh WebView and bridges it to native
 * features. The page calls the "kuaiba_driverrent" JavaScript object to start or stop location
 * updates, play a sound, toggle pull-down, start an update, log out, auto-login and pay. Native
 * code answers by loading "javascript:" URLs that call the function name the page passed in. Login
 * state decides the first load: without a login the login screen is started for a result, and the
 * page loads only after RESULT_OK. Cookies from the HTTP client's persistent store are copied into
 * the WebView cookie manager before pages that need the session. Payment first posts a prepay
 * request, then hands the returned data to the Alipay or WeChat SDK.
 */
package com.luck.rent.passenger;

import alipay.PayResult;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.luck.rent.passenger.pullToRefresh.PullToRefreshLayout;
import com.luck.rent.passenger.pullToRefresh.PullableWebView;
import com.luck.rent.passenger.utils.DdHttpClient;
import com.luck.rent.passenger.utils.EmptyViewLayout;
import com.luck.rent.passenger.utils.ExceptionUtil;
import com.luck.rent.passenger.utils.ModelHelper;
import com.luck.rent.passenger.utils.PrePayEntity;
import com.luck.rent.passenger.utils.VerInfoEntity;
import com.luck.rent.passenger.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.cookie.Cookie;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Calls showProgresDialog, hideProgresDialog, showToast and closeApp, and overrides the foreground
 * and background hooks; none of these are declared here, so they come from DbBaseActivity.
 */
public class MainActivity extends DbBaseActivity {

    /**
     * Intent extra holding push parameters. When non-empty, it is appended after "opsrc=haoyun&"
     * in the pushredirect URL, so it must already be in query-string form.
     */
    private static final String KEY_PUSH_PARAMS = "pushParams";
    /**
     * Intent extra with the start URL; a missing or empty value falls back to mainUrl in onCreate.
     */
    public static final String KEY_WEBVIEW_URL = "key_webview_url";
    public static final String KEY_EDIT_ITEM = "key_edit_item";

    /**
     * Used as the request code for the first-login screen and as the code passed to
     * ExceptionUtil.httpStatus when prepay is refused.
     */
    private static final int REQUEST_LOGIN_FIRST = 111;//用于判断是否需要首先登录

    /**
     * Built in onCreate as the H5 base plus mainUrlSuffix. It is also the URL that every synced
     * cookie is written against in addCookieAndSyn.
     */
    private String mainUrl;
    private static final String mainUrlSuffix = "rent?opsrc=haoyun";
    private static final int TYPE_SHOW_CONTENT = 210;// 当前全局状态为展示内容
    /**
     * The only message code the error handler reacts to; the WebViewClient posts it from
     * onReceivedError.
     */
    private static final int TYEP_SHOW_ERROR = 211;

    /**
     * These codes are sent as payMethod in prePay and choose which SDK handles the returned data;
     * PayHandler passes "2" to cancelPayOrder, and genPayReq puts "3" into extData.
     */
    private static final int PAYMETHOD_ALI = 2;//支付宝支付
    private static final int PAYMETHOD_WX = 3;//微信支付

    private Handler handler;
    private EmptyViewLayout emptyViewLayout;

    private SoundPool soundPool;//声明一个SoundPool
    private HashMap<Integer, Integer> soundPoolMap;//声明一个HashMap来存放音频
    /**
     * Stream id of the last play call, or 0 before any sound was played. onPause pauses it,
     * onResume resumes it and onDestroy stops it.
     */
    private int nowPlayStreamId = 0;
    private PullableWebView webView;
    private PullToRefreshLayout pullToRefreshLayout;
    /**
     * Set by the page through JsObject.isMainPage. While true, the back key goes straight to the
     * double-press quit and skips web history.
     */
    private boolean isMainPage = false;

    /**
     * The URL that pull-to-refresh and the post-login reload use. It starts from the intent extra
     * or mainUrl and is then replaced by each non-tel URL seen in shouldOverrideUrlLoading;
     * loadUrl calls do not pass through there.
     */
    private String url = "";

    /**
     * Written in onPageStarted on the UI thread and read by JsObject methods, which the WebView
     * invokes on its JavaScript bridge thread, hence volatile. The isMainSite guards check it.
     */
    private volatile String currentPageUrl;

    public LocationClient mLocationClient = null;
    public BDLocationListener myListener = new MyLocationListener();

    /**
     * Released in onPause only when non-null.
     */
    private PowerManager.WakeLock mWakeLock;
    private PowerManager.WakeLock wl;
    private PowerManager pManager;

    private String pushParams;

    private final int Request_AfterPayOrder = 111;

    /**
     * Remembered by prePay so PayHandler can cancel this order after a failed or aborted Alipay
     * result.
     */
    private String payOrderId;

    @Override
    public void finishActivity(int requestCode) {
        super.finishActivity(requestCode);
    }

    /**
     * The order matters: the error handler must exist before the WebViewClient can post to it, and
     * cookies are synced before the first loadUrl so the first request already carries the
     * session.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The suffix has no leading slash, so the base URL must end with one; the result is the
        // base followed by "rent?opsrc=haoyun".
        mainUrl = DdHttpClient.getUrlH5Base() + mainUrlSuffix;

        // Created in onCreate, so it is bound to the main looper and the error view is changed on
        // the UI thread even though the message is built in a WebView callback.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                // Bundle.getString with a default also returns the default when the stored value
                // is null, so a null description from onReceivedError shows "加载失败了".
                final String errormsg = bundle.getString("errorDesc", "加载失败了");
                final int errorCode = bundle.getInt("errorCode", 0);
                final String errorUrl = bundle.getString("errorUrl", null);
                switch (msg.what) {
                    case TYEP_SHOW_ERROR:
                        // When no network is available, this fixed message replaces whatever
                        // description the WebView reported.
                        if (!ModelHelper.isNetworkAvailable(getApplicationContext())) {
                            emptyViewLayout.setErrorMessage("无可用网络，请检查后重试");
                        } else {
                            emptyViewLayout.setErrorMessage(errormsg);
                        }

                        emptyViewLayout.setShowErrorButton(true);

                        emptyViewLayout.setTitleErrorButton("点击重试");

                        // Retry reloads the URL that failed, as captured in this message, not the
                        // url field, and then swaps the error view back to the content.
                        emptyViewLayout.setErrorButtonClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                webView.loadUrl(errorUrl);

                                emptyViewLayout.showContentView();
                            }
                        });
                        emptyViewLayout.showError();
                        break;
                }
            }
        };

        setContentView(R.layout.activity_main);

        //实例化操作
        pullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.pull_to_refreshlayout);
        // Refresh reloads the url field; onPageFinished ends the refresh with 0 and
        // onReceivedError ends it with 1.
        pullToRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                webView.loadUrl(url);
            }


        });

        webView = (PullableWebView) findViewById(R.id.pullview);

        // Wraps webView so the handler can switch between the page and an error view with a retry
        // button.
        emptyViewLayout = new EmptyViewLayout(this, webView);

        WebSettings webSettings = webView.getSettings();

        //让字体显示的比较合适
        webSettings.setTextSize(WebSettings.TextSize.NORMAL);

        //设置是否显示缩放按钮
        webSettings.setBuiltInZoomControls(true);
        // A wide viewport together with overview mode lays the page out at its declared viewport
        // width and scales it to fit the screen.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        //允许网页执行js代码
        webSettings.setJavaScriptEnabled(true);

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webSettings.setSupportZoom(false); 

        //允许WebView使用File协议
        webSettings.setAllowFileAccess(true);

        webSettings.setAppCacheEnabled(true);

        webSettings.setDomStorageEnabled(true);

        webSettings.setDatabaseEnabled(true);

        // If the package lookup fails, versionName stays empty and the user agent ends with a
        // trailing space.
        String versionName = "";
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("", e.getMessage());
        }

        // Appends an app marker the web side can detect; for example, version "1.2" gives the
        // system agent followed by " KuaibaRentPassenger 1.2".
        webSettings.setUserAgentString(System.getProperty("http.agent") + " KuaibaRentPassenger " + versionName);

        // setWebContentsDebuggingEnabled exists only from API 19, so older devices skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // MyWebChromeClient overrides nothing, so the WebView gets default Chrome client
        // behaviour.
        webView.setWebChromeClient(new MyWebChromeClient());

        //保持接口函数名字一致
        webView.addJavascriptInterface(new JsObject(), "kuaiba_driverrent");

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                view.stopLoading();
                view.clearView();

                Message msg = handler.obtainMessage();
                msg.what = TYEP_SHOW_ERROR;
                Bundle bundle = new Bundle();
                bundle.putString("errorDesc", description);
                bundle.putInt("errorCode", errorCode);
                bundle.putString("errorUrl", failingUrl);
                msg.setData(bundle);
                handler.sendMessage(msg);
                pullToRefreshLayout.refreshFinish(1);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Recorded before the page runs any script, so bridge calls from the new page are
                // checked against its own URL.
                currentPageUrl = url;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pullToRefreshLayout.refreshFinish(0);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                // Returning true tells the WebView the app handled the URL; false lets the WebView
                // load it itself.
                boolean re = false;
                // substring(4) strips the four-character "tel:" prefix, so "tel:123" shows "123"
                // in the dialog, while the call intent keeps the full URI.
                if (url.startsWith("tel:")) {
                    AlertDialog.Builder buidler = new AlertDialog.Builder(MainActivity.this);
                    buidler.setTitle("您确定要拨打电话？");
                    buidler.setMessage(url.substring(4));
                    buidler.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // ACTION_CALL dials without further confirmation and needs the
                            // CALL_PHONE permission, so the dialog is the user's only chance to
                            // cancel.
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
                            startActivity(intent);
                        }
                    });
                    buidler.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    buidler.create().show();
                    re = true;
                } else {
                    // Every other URL loads normally and is remembered for refresh and the
                    // post-login reload.
                    MainActivity.this.url = url;
                }

                return re;
            }
        });

        //声明定位的类
        mLocationClient = new LocationClient(this);
        //注册监听函数
        mLocationClient.registerLocationListener(myListener);

        // 初始化SoundPool，第一个参数：音频资源数量，
        //第二个参数：AudioManager中描述的音频流类型，
        //第三个参数：声音品质
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        soundPoolMap = new HashMap<Integer, Integer>();
        // The sound is stored under key 1, and play always plays the sound under key 1 whatever
        // resid it receives.
        soundPoolMap.put(1, soundPool.load(this, R.raw.test, 1));


        addCookieAndSyn();

        // The extras are read here; onNewIntent reads the push parameters again when the activity
        // is reused.
        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra(KEY_WEBVIEW_URL);
            pushParams = intent.getStringExtra(KEY_PUSH_PARAMS);

            // A null or empty extra falls back to mainUrl.
            if (TextUtils.isEmpty(url))
                url = mainUrl;
        }

        //还没登录自动跳转到登录界面
        if (!ModelHelper.checkLoginStatus(this)) {
            // The page load is deferred until onActivityResult sees RESULT_OK for
            // REQUEST_LOGIN_FIRST; any other result leaves the WebView empty.
            Intent backlogin = new Intent(this, LoginByPhoneActivity.class);
            startActivityForResult(backlogin, REQUEST_LOGIN_FIRST);
        } else {
            //登录处理推送跳转
            if (!TextUtils.isEmpty(pushParams)) {
                // For example, pushParams "a=1" loads the H5 base followed by
                // "rent/pushredirect?opsrc=haoyun&a=1".
                webView.loadUrl(DdHttpClient.getUrlH5Base() + "rent/pushredirect?" + "opsrc=haoyun&" + pushParams);
            } else {
                webView.loadUrl(url);
            }
        }
    }

    /**
     * Builds a fresh option on every call and sets ms as the scan span, so ms 0 asks for one fix.
     * It is called from JsObject.loc and from onResume, always before mLocationClient.start, so
     * the new options take effect.
     */
    private void initLocation(int ms) {
        //这里的LocationClientOption只要new一份即可
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//可选，默认高精度，设置定位模式，高精度，低功耗，仅设备
        option.setCoorType("bd09ll");//可选，默认gcj02，设置返回的定位结果坐标系，如果配合百度地图使用，建议设置为bd09ll;
        option.setScanSpan(ms);//可选，默认0，即仅定位一次，设置发起定位请求的间隔需要大于等于1000ms才是有效的
        option.setIsNeedAddress(true);//可选，设置是否需要地址信息，默认不需要
        option.setOpenGps(true);//可选，默认false,设置是否使用gps
        option.setLocationNotify(true);//可选，默认false，设置是否当gps有效时安装1S/1次频率输出GPS结果
        option.setIsNeedLocationDescribe(true);//可选，默认false，设置是否需要位置语义化结果，可以在BDLocation.getLocationDescribe里得到，结果类似于“在北京天安门附近”
        option.setIsNeedLocationPoiList(true);//可选，默认false，设置是否需要POI结果，可以在BDLocation.getPoiList里得到
        option.setIgnoreKillProcess(false);//可选，默认true，定位SDK内部是一个service，并放到了独立进程。设置是否在stop的时候杀死这个进程，默认杀死
        option.SetIgnoreCacheException(false);//可选，默认false，设置是否收集CRASH信息，默认收集
        option.setEnableSimulateGps(false);//可选，默认false，设置是否需要过滤gps仿真结果，默认需要
        mLocationClient.setLocOption(option);
    }

    /**
     * On a success code, it clears the stored login, the HTTP client's cookies and the WebView
     * cookies. Other codes go to ExceptionUtil with request code 1110, and the progress dialog is
     * hidden on every path.
     */
    private void requestLogout() {
        showProgresDialog("退出登录中...");

        RequestParams params = DdHttpClient.getRequestParam(this);

        DdHttpClient.postBase(this, "user/kbUser/logout.json", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Log.d("logout", response.toString());
                    String code = response.optString("code");
                    // optString returns "" for a missing code, so the comparison cannot throw and
                    // a missing code counts as failure.
                    if (code.equals(ResultEntity.ErrCode.SUCCESS)) {
                        Toast.makeText(MainActivity.this, "您已退出账户", Toast.LENGTH_SHORT).show();
                        ModelHelper.logOff(MainActivity.this);
                        DdHttpClient.clearCookies(MainActivity.this);

                        // The WebView keeps its own cookie jar, so it is cleared as well;
                        // otherwise pages would still send the old session.
                        removeCookie(MainActivity.this);

                    } else {
                        String msg = response.optString("msg");
                        ExceptionUtil.httpStatus(code, msg, MainActivity.this, 1110);
                    }
                } catch (Exception e) {
                    ExceptionUtil.httpParceDataFailed(e, MainActivity.this);
                    Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
                    // Returning from the catch still runs the finally block, so the dialog is
                    // hidden.
                    return;
                } finally {
                    hideProgresDialog();
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {
                ExceptionUtil.httpFailed(arg3, MainActivity.this);
                Log.e(TAG, "Exception: " + Log.getStackTraceString(arg3));
                hideProgresDialog();
            }
        });
    }

    @Override
    public void onBackToForeGround() {
        super.onBackToForeGround();
        // Tells the page about the switch between background and foreground through the global
        // KBRent functions, passing an empty string.
        webView.loadUrl("javascript:KBRent.onEnterForeground('')");
    }

    @Override
    public void onGoBackGround() {
        super.onGoBackGround();
        webView.loadUrl("javascript:KBRent.onEnterBackground('')");
    }

    /**
     * Time of the previous back press used by quitApp; at 0, the first press always shows the
     * toast.
     */
    long lastPressTime = 0;

    /**
     * Presses at 10000 and 11500 ms differ by 1500, which is under 2000, so the app closes.
     * Presses at 10000 and 12500 differ by 2500, so the toast shows again and 12500 becomes the
     * new reference.
     */
    private void quitApp() {
        long nowTime = System.currentTimeMillis();
        if (nowTime - lastPressTime < 2000) {
            closeApp();
        } else {
            Toast.makeText(this, "再按一次，退出程序", Toast.LENGTH_SHORT).show();
        }
        lastPressTime = nowTime;
    }

    /**
     * The back key is always consumed. The main page triggers the double-press quit, existing web
     * history goes back one page, and with no history the double-press quit applies too.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean re = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isMainPage()) {
                quitApp();
            } else if (webView.canGoBack()) {
                //返回webView,上一页；goBack 是异步的，先从历史取返回到的页面
                WebBackForwardList history = webView.copyBackForwardList();
                // canGoBack guarantees an entry at currentIndex - 1, and its URL is read before
                // goBack because goBack completes asynchronously.
                String url = history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl();
                webView.goBack();
                //通知网页已返回
                webView.loadUrl("javascript:KBRent.onBack('" + url + "')");
            } else {
                quitApp();
            }
            re = true;
        } else {
            re = super.onKeyDown(keyCode, event);
        }
        return re;
    }

    class MyWebChromeClient extends WebChromeClient {
    }

    /**
     * Exposed to pages as kuaiba_driverrent. Its methods run on the WebView's bridge thread, so
     * the ones that show dialogs or start requests hop to the UI thread with runOnUiThread.
     * Several return without doing anything unless currentPageUrl passes
     * WebViewActivity.isMainSite.
     */
    class JsObject {
        @JavascriptInterface
        public void loc(final String callback, final float ms, final float dis) {
            if (!WebViewActivity.isMainSite(currentPageUrl)) {
                return;
            }
            locCallback = callback;
            locMs = (int) ms;
            locDis = dis;
            initLocation(locMs);
            mLocationClient.start();
        }

        @JavascriptInterface
        public void loc(final String callback) {
            // An interval of 0 asks for a single fix, and because locMs becomes 0, onResume will
            // not restart location after a pause.
            loc(callback, 0, 0);
        }

        @JavascriptInterface
        public void stopLoc() {
            // Zeroing locMs keeps onResume from restarting location; any exception from stop is
            // swallowed.
            locMs = 0;
            try {
                mLocationClient.stop();
            } catch (Exception ex) {

            }

        }

        @JavascriptInterface
        public void play(String resid) {
            soundPool.setVolume(soundPoolMap.get(1), 1, 1);
            nowPlayStreamId = soundPool.play(soundPoolMap.get(1), 1, 1, 0, 0, 1);
        }

        @JavascriptInterface
        public void isMainPage(String isMainPage) {
            // Only "1", after trimming, marks the main page; any other text clears the flag.
            setIsMainPage(isMainPage.trim().equals("1"));
        }

        @JavascriptInterface
        public void setPullToRefresh(String enable) {
            // Null, empty or "1" enables pull-down and "0" disables it; for example, "2" leaves
            // the current setting unchanged.
            if (TextUtils.isEmpty(enable) || enable.trim().equals("1")) {
                webView.setCanPullDown(true);
            } else {
                if (enable.trim().equals("0")) {
                    webView.setCanPullDown(false);
                }
            }
        }

        @JavascriptInterface
        public String getInfo() {
            // The version object is returned to the calling script synchronously as a JSON string
            // built by fastjson.
            VerInfoEntity verInfoObj = new VerInfoEntity();
            verInfoObj.setOs("android");
            verInfoObj.setType("KuaibaRentPassenger");
            verInfoObj.setVersion(ModelHelper.getAppVerName(MainActivity.this));
            return JSON.toJSONString(verInfoObj);
        }

        @JavascriptInterface
        public void update(final String url) {
            if (!WebViewActivity.isMainSite(currentPageUrl)) {
                return;
            }
            // Hands the APK URL to UpdateAppService, which does the download outside this
            // activity.
            Intent intent = new Intent(MainActivity.this, UpdateAppService.class);
            intent.putExtra(UpdateAppService.KEY_APKURL, url);
            startService(intent);
        }

        @JavascriptInterface
        public void quitApp() {
            if (!WebViewActivity.isMainSite(currentPageUrl)) {
                return;
            }
            closeApp();
        }

        @JavascriptInterface
        public void cancelQuitApp() {

        }

        @JavascriptInterface
        public void LoginOut() {
            if (!WebViewActivity.isMainSite(currentPageUrl)) {
                return;
            }
            // requestLogout shows a progress dialog and starts a request, so it is posted to the
            // UI thread.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    requestLogout();
                }
            });
        }

        @JavascriptInterface
        public void aliPay(final String orderId) {
            // prePay uses the activity and may show dialogs, so it is moved from the bridge thread
            // to the UI thread.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    prePay(PAYMETHOD_ALI, orderId);
                }
            });
        }

        @JavascriptInterface
        public void wxPay(final String orderId) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    prePay(PAYMETHOD_WX, orderId);
                }
            });
        }

        @JavascriptInterface
        public void autoLogin(String callback) {
            if (!WebViewActivity.isMainSite(currentPageUrl)) {
                return;
            }
            autoLoginCallback = callback;

            if (!ModelHelper.checkLoginStatus(MainActivity.this)) {
                Intent gologin = new Intent(MainActivity.this, LoginByPhoneActivity.class);
                gologin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                gologin.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(gologin, 1110);
            } else {
                ExceptionUtil.autoLogin(MainActivity.this, new ExceptionUtil.Operation() {
                    @Override
                    public void autoLoginSucessed(final String result) {
                        // Posting to the WebView runs the cookie copy and the script call on the
                        // UI thread, where WebView calls belong. Cookies are copied first so the
                        // page sees the refreshed session when its callback runs.
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                addCookieAndSyn();
                                // The result text is inserted inside single quotes as the
                                // callback's only argument.
                                webView.loadUrl("javascript:" + callback + "('" + result + "')");
                            }
                        });
                    }
                }, 1110);
            }
        }
    }

    /* 判断当前是不是首页面 返回true用于在webview 处理物理返回按键*/
    public boolean isMainPage() {
        return isMainPage;
    }

    /* 设置是否为首页面状态*/
    public void setIsMainPage(boolean isMainPage) {
        this.isMainPage = isMainPage;
    }

    /**
     * Pauses the sound, releases the wake lock if one exists, and stops location. The resume flag
     * is set even if location was not running, which is why onResume also checks locMs.
     */
    @Override
    public void onPause() {
        soundPool.pause(nowPlayStreamId);

        if (mWakeLock != null)
            mWakeLock.release();

        try {
            mLocationClient.stop();

            isNeedResumeLoc = true;
        } catch (Exception e) {

        }

        super.onPause();
    }

    private String locCallback;
    private int locMs = 0;
    private float locDis = 0;
    private boolean isNeedResumeLoc = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Only a page request with a non-zero interval is restarted; single-fix requests made with
        // ms 0 are not repeated after a pause.
        if (isNeedResumeLoc && locMs != 0) {
            initLocation(locMs);
            mLocationClient.start();

            isNeedResumeLoc = false;
        }

        // With id 0, before anything has played, there is no stream to resume.
        soundPool.resume(nowPlayStreamId);

        pManager = ((PowerManager) MainActivity.this.getSystemService(Context.POWER_SERVICE));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        webView.loadUrl(null);
        soundPool.stop(nowPlayStreamId);
        soundPool.release();
        // Unregisters the listener so the location client no longer calls into this destroyed
        // activity.
        mLocationClient.unRegisterLocationListener(myListener);
    }

    /**
     * GPS, network and offline fixes pass latitude and longitude in the bd09ll system set by
     * initLocation. Any other location type calls the callback with no arguments, so the page can
     * tell a failed fix from a good one.
     */
    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location.getLocType() == BDLocation.TypeGpsLocation || location.getLocType() == BDLocation.TypeNetWorkLocation || location.getLocType() == BDLocation.TypeOffLineLocation) {
                final String mLat = Double.toString(location.getLatitude());
                final String mLon = Double.toString(location.getLongitude());
                String city = location.getProvince();    //获取省份
                String cityCode = location.getCityCode();    //获取城市编码
                String cityname = location.getCity();    //获取城市
                String area = location.getDistrict();    //获取区县名称
                String address = location.getAddrStr();    //获取地址描述字符串

                // For example, callback "onLoc" with 31.2 and 121.4 loads "javascript:onLoc('31.2'
                // , '121.4' )"; the call is posted because WebView methods must run on the UI
                // thread.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:" + locCallback + "('" + mLat + "' , '" + mLon + "' )");
                    }
                });
            } else {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:" + locCallback + "()");
                    }
                });
            }
        }

    }


    /*
    * region support or alipay
    * */

    private static class PayHandler extends Handler {
        /**
         * A weak reference lets the activity be collected while an Alipay result is still pending;
         * handleMessage drops the message if the activity is gone or finishing.
         */
        private WeakReference<MainActivity> weakReference;

        public PayHandler(MainActivity activity) {
            weakReference = new WeakReference<MainActivity>(activity);
        }

        /**
         * Message 1 carries the raw result string of PayTask.pay, sent by AliPayRunnable.
         */
        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = weakReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 1:
                    PayResult payResult = new PayResult((String) msg.obj);

                    // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                    String resultInfo = payResult.getResult();

                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
                    if (TextUtils.equals(resultStatus, "9000")) {
                        activity.showToast("订单支付成功");
                    } else {
                        // 判断resultStatus 为非“9000”则代表可能支付失败
                        // “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                        if ("8000".equals(resultStatus)) {
                            activity.showToast("支付结果确认中");
                        } else if ("4000".equals(resultStatus)) { // 判断resultStatus 为非“9000”则代表可能支付失败:"支付失败"
                            activity.showToast("支付失败:" );

                        } else if ("6002".equals(resultStatus)) {// 6002）：网络连接异常
                            activity.showToast("网络异常，请检查网络后重试！");
                            activity.showProgresDialog("取消支付中...");
                            activity.cancelPayOrder("1", "2", activity.payOrderId);
                        } else if ("6001".equals(resultStatus)) {
                            activity.showProgresDialog("取消支付中...");
                            activity.cancelPayOrder("1", "2", activity.payOrderId);
                        } else { // 用户中途取消支付操作：6001用户中途取消；其它值表示支付异常
                            activity.showToast("调用支付异常，请稍后重试！");
                            activity.showProgresDialog("取消支付中...");
                            activity.cancelPayOrder("1", "2", activity.payOrderId);
                        }
                    }
                    break;
                case 2:
                    activity.showToast("检查结果为：");
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * PayTask.pay blocks until the Alipay flow ends, so it runs on its own thread and posts the
     * result string to PayHandler on the looper that handler was created on.
     */
    private class AliPayRunnable implements Runnable {
        private PayHandler payHandler;
        private String payInfo;

        public AliPayRunnable(PayHandler payHandler, String payInfo) {
            this.payInfo = payInfo;
            this.payHandler = payHandler;
        }

        @Override
        public void run() {
            PayTask alipay = new PayTask(MainActivity.this);
            // 调用支付接口，获取支付结果
            String result = alipay.pay(payInfo);
            Message msg = new Message();
            msg.what = 1;
            msg.obj = result;
            payHandler.sendMessage(msg);
        }
    }


    /**
     * Called from the prepay response callback, so the PayHandler created here binds to that
     * callback's thread, and a new thread is started for each payment.
     */
    private void goAliPay(String payInfo) {
        PayHandler mHandler = new PayHandler(this);
        Thread payThread = new Thread(new AliPayRunnable(mHandler, payInfo));
        payThread.start();
    }

    /**
     * The app id registered here must match req.appId in genPayReq. If sendReq returns false, the
     * progress dialog is hidden and an error toast is shown; otherwise the result comes back
     * through the WeChat SDK.
     */
    private void goWxPay(String orderId, PrePayEntity prePayEntity) {


        IWXAPI msgApi = WXAPIFactory.createWXAPI(getApplicationContext(), null);

        msgApi.registerApp("YOUR_WX_APP_ID");


        if (!msgApi.sendReq(genPayReq(orderId, prePayEntity))) {
            hideProgresDialog();
            showToast("调用微信支付异常，请稍后再试！");

        }
    }

    /**
     * Copies the signed fields from the server's prepay data unchanged. extData carries the order
     * id, close flag "1" and pay method "3" as JSON, so whoever receives the WeChat response can
     * identify the order.
     */
    public PayReq genPayReq(String orderId, PrePayEntity prePayEntity) {
        PayReq req = new PayReq();
        req.appId = "YOUR_WX_APP_ID";
        req.partnerId = prePayEntity.getPartnerid();
        req.prepayId = prePayEntity.getPrepayid();
        req.packageValue = prePayEntity.getPackageValue();
        req.nonceStr = prePayEntity.getNoncestr();
        req.timeStamp = prePayEntity.getTimestamp();
        req.sign = prePayEntity.getSign();

        WXPayEntryActivity.WxPayExtData extData = new WXPayEntryActivity.WxPayExtData();
        extData.setIsClose("1");
        extData.setOrderId(orderId);
        extData.setPayMethod("3");
        req.extData = JSON.toJSONString(extData);
        return req;
    }
    /*
    * endregion
    * */


    /*
    * region 取消订单
    * */
    private void cancelPayOrder(String isClose, String payMethod, String orderId) {
        RequestParams params = DdHttpClient.getRequestParam(this);
        UserInfo userInfo = ModelHelper.getLoginUser(getApplication());
        params.put("isClose", isClose);
        params.put("userId", userInfo.getUserid());
        params.put("orderId", orderId);

        DdHttpClient.postBase(this, "newOrder/cancelPay.json", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int arg0, Header[] arg1, JSONObject resp) {
                try {

                    Log.i("cancelpay", resp.toString());
                    String code = resp.getString("code");

                    boolean isSuccess = ResultEntity.ErrCode.SUCCESS.equals(code);


                } catch (Exception e) {
                    Log.e("wxpay", "Exception: " + Log.getStackTraceString(e));
                    return;
                } finally {
                    hideProgresDialog();
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, Throwable arg3, JSONObject resp) {

                hideProgresDialog();
                ExceptionUtil.httpFailed(arg3, MainActivity.this);
            }
        });

    }
    /**
     * 预支付
     */
    private void prePay(final int paymethod, final String orderId) {
        // Stored before the request so PayHandler can cancel this order later.
        payOrderId = orderId;

        RequestParams params = DdHttpClient.getRequestParam(this);
        UserInfo userInfo = ModelHelper.getLoginUser(this);

        params.put("remoteIp", "");
        params.put("client", "andrRPHY");
        params.put("payMethod", paymethod);
        params.put("orderId", orderId);
        params.put("userId", userInfo.getUserid());
        params.put("isKJ", true);
        DdHttpClient.postBase(this, "newOrder/pay.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, JSONObject response) {
                try {
                    Log.i("prePay", response.toString());
                    // getBoolean throws when flag is missing, and the catch then treats it as a
                    // parse failure.
                    boolean flag = response.getBoolean("flag");

                    if (flag) {
                        if (paymethod == PAYMETHOD_ALI) {
                            //支付宝支付
                            String payInfo = response.getString("data");
                            goAliPay(payInfo);
                        } else if (paymethod == PAYMETHOD_WX) {
                            String data = response.getString("data");
                            PrePayEntity prePayEntity = JSON.parseObject(data, PrePayEntity.class);
                            goWxPay(orderId, prePayEntity);
                        }
                    } else {
                        hideProgresDialog();
                        String desc = response.getString("desc");
                        // A refusal is reported with code "-1" and the server's desc text through
                        // ExceptionUtil, passing REQUEST_LOGIN_FIRST as the request code.
                        ExceptionUtil.httpStatus("-1", desc, MainActivity.this, REQUEST_LOGIN_FIRST);
                    }
                } catch (Exception e) {
                    hideProgresDialog();
                    ExceptionUtil.httpParceDataFailed(e, MainActivity.this);
                    Log.e("prepay", "Exception: " + Log.getStackTraceString(e));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                hideProgresDialog();
                ExceptionUtil.httpFailed(throwable, MainActivity.this);
            }
        });
    }

    private String autoLoginCallback;

    /**
     * REQUEST_LOGIN_FIRST reloads the url field after copying the new session cookies. Code 1110
     * copies cookies and passes the returned result to the page's saved autoLogin callback.
     * Results other than RESULT_OK change nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_LOGIN_FIRST:
                if (resultCode == Activity.RESULT_OK) {
                    addCookieAndSyn();
                    webView.loadUrl(url);
                }
                break;
            case 1110: //自动登录成功
                if (resultCode == Activity.RESULT_OK) {
                    addCookieAndSyn();
                    if (data != null) {
                        String result = data.getStringExtra("result");//微信登录成功之后才有此数据
                        // The result is inserted inside single quotes as the argument of the saved
                        // callback name.
                        webView.loadUrl("javascript:" + autoLoginCallback + "('" + result + "')");
                    }

                }
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that first
        // started the activity.
        setIntent(intent);
        if (intent != null) {
            pushParams = intent.getStringExtra(KEY_PUSH_PARAMS);

            if (!TextUtils.isEmpty(pushParams)) {
                // Uses the same redirect format as onCreate; a reused activity does not check the
                // login again before loading it.
                webView.loadUrl(DdHttpClient.getUrlH5Base() + "rent/pushredirect?" + "opsrc=haoyun&" + pushParams);
            }

            String result = intent.getStringExtra("result");//微信登录成功之后才有此数据
            if (!TextUtils.isEmpty(result)) {
                // Cookies are copied before calling the saved autoLogin callback, so the page runs
                // with the new session.
                addCookieAndSyn();
                webView.loadUrl("javascript:" + autoLoginCallback + "('" + result + "')");
            }
        }
    }

    /**
     * Writes one HTTP-client cookie into the WebView cookie jar as a Set-Cookie style string. For
     * example, name A, value B, domain D and path / give "A=B; domain=D; path=/; httponly=true".
     * createInstance must come before CookieSyncManager.getInstance on older platforms. Exceptions
     * are logged per cookie, so one bad cookie does not stop addCookieAndSyn.
     */
    private void syncCookie(Context context, String url, Cookie cookie) {
        try {
            CookieSyncManager.createInstance(context);

            CookieManager cookieManager = CookieManager.getInstance();

            cookieManager.setAcceptCookie(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // setAcceptThirdPartyCookies exists only from API 21, so older devices skip it.
                cookieManager.setAcceptThirdPartyCookies(webView, true);
            }

            StringBuilder value = new StringBuilder();
            value.append(cookie.getName());
            value.append("=");
            value.append(cookie.getValue());


            value.append("; domain=");
            value.append(cookie.getDomain());

            value.append("; path=");
            value.append(cookie.getPath());

            value.append("; httponly=true");

            // 只记录 cookie 名称和域，不记录值
            Log.i("webview_cookie", cookie.getName() + "; domain=" + cookie.getDomain());

            cookieManager.setCookie(url, value.toString());

            CookieSyncManager.getInstance().sync();
        } catch (Exception ex) {
            Log.e("Nat: ", ex.toString());
        }
    }

    /**
     * Removes every cookie in the WebView jar, not only the session cookies.
     */
    private void removeCookie(Context context) {
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        CookieSyncManager.getInstance().sync();
    }

    /**
     * A new PersistentCookieStore reads the cookies the loopj client saved. Each one is written
     * against mainUrl, and its domain and path attributes decide which pages receive it. An empty
     * store does nothing.
     */
    private void addCookieAndSyn() {
        PersistentCookieStore myCookieStore = new PersistentCookieStore(this);
        List<Cookie> cookies = myCookieStore.getCookies();
        for (Cookie cookie : cookies) {
            syncCookie(this, mainUrl, cookie);
        }
    }
/*
    endregion
    */
}
