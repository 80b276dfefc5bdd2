/*
 * Hosts the app's H5 pages in a pull-to-refresh WebView and gives those pages a JavaScript bridge
 * for location updates, an alert sound, toggling pull-down, version info, app update, logout,
 * login and quitting. onCreate configures the WebView, copies stored HTTP cookies into the WebView
 * cookie store, then loads the URL from the launching intent, or the H5 base plus "rent/". Load
 * errors go from the WebViewClient to a Handler that shows a retry view. Each page start is
 * recorded in currentPageUrl, and bridge methods such as update and LoginOut return early unless
 * that page shares the H5 base origin. Location and login results reach the page through the
 * JavaScript callback names it supplied.
 */
package com.luck.rent.passenger;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.loopj.android.http.PersistentCookieStore;
import com.luck.rent.passenger.pullToRefresh.PullToRefreshLayout;
import com.luck.rent.passenger.pullToRefresh.PullableWebView;
import com.luck.rent.passenger.utils.DdHttpClient;
import com.luck.rent.passenger.utils.EmptyViewLayout;
import com.luck.rent.passenger.utils.ExceptionUtil;
import com.luck.rent.passenger.utils.ModelHelper;
import com.luck.rent.passenger.utils.VerInfoEntity;

import cz.msebera.android.httpclient.cookie.Cookie;

import java.util.HashMap;
import java.util.List;

public class WebViewActivity extends HeaderActivity {

    private PullableWebView webView;

    /**
     * Intent extra with the page to open; a missing or empty value falls back to mainUrl.
     */
    public static final String KEY_WEBVIEW_URL = "key_webview_url";

    /**
     * Intent extra whose string is used as the header title.
     */
    public static final String KEY_EDIT_ITEM = "key_edit_item";

    /**
     * Request code for the login screen; on its result cookies are re-synced when data came back,
     * and url is reloaded either way.
     */
    private static final int REQUEST_LOGIN_FIRST = 111;

    private static final String mainUrlSuffix = "rent/";
    /**
     * H5 base URL with "rent/" appended; it is both the default page and the URL every stored
     * cookie is set against.
     */
    private String mainUrl;

    /**
     * Main-thread handler that turns TYEP_SHOW_ERROR messages from onReceivedError into the error
     * view.
     */
    private Handler handler;
    private static final int TYPE_SHOW_CONTENT = 210;
    private static final int TYEP_SHOW_ERROR = 211;
    /**
     * Wraps webView so the error view can be swapped in and out in its place.
     */
    private EmptyViewLayout emptyViewLayout;
    private PullToRefreshLayout pullToRefreshLayout;

    private PowerManager pManager;
    private PowerManager.WakeLock mWakeLock;


    private SoundPool soundPool;
    private HashMap<Integer, Integer> soundPoolMap;

    /**
     * Stream ID returned by the last play call, used by pause, resume and stop in the lifecycle
     * methods; 0 until a sound has played.
     */
    private int nowPlayStreamId = 0;

    /**
     * Set by the page through the bridge's isMainPage; only the string "1" makes it true.
     */
    private boolean isMainPage = false;

    @Override
    public void finishActivity(int requestCode) {
        super.finishActivity(requestCode);
    }

    /**
     * Last URL the WebView was allowed to navigate to; pull-to-refresh and the login result reload
     * it.
     */
    private String url = "";

    /**
     * Volatile because onPageStarted writes it on the UI thread while the bridge methods read it
     * on the WebView's JavaScript thread.
     */
    private volatile String currentPageUrl;

    static boolean isMainSite(String pageUrl) {
        if (TextUtils.isEmpty(pageUrl) || TextUtils.isEmpty(DdHttpClient.getUrlH5Base())) {
            return false;
        }
        Uri page = Uri.parse(pageUrl);
        Uri base = Uri.parse(DdHttpClient.getUrlH5Base());
        return base.getHost() != null
                && base.getHost().equalsIgnoreCase(page.getHost())
                && base.getScheme() != null
                && base.getScheme().equalsIgnoreCase(page.getScheme())
                && base.getPort() == page.getPort();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before addCookieAndSyn and the default-URL fallback below, which both read
        // mainUrl.
        mainUrl = DdHttpClient.getUrlH5Base() + mainUrlSuffix;
        handler = new Handler() {
            public void handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                // The defaults apply when the message carries no such keys.
                String errormsg = bundle.getString("errorDesc", "加载失败了");
                int errorcode = bundle.getInt("errorCode", 0);
                final String errorUrl = bundle.getString("errorUrl", null);

                switch (msg.what) {
                    case TYEP_SHOW_ERROR:
                        // With no network the WebView's error description is replaced by a fixed
                        // no-network message.
                        if (!ModelHelper.isNetworkAvailable(getApplicationContext())) {
                            emptyViewLayout.setErrorMessage("无可用网络，请检查后重试");
                        } else {
                            emptyViewLayout.setErrorMessage(errormsg);
                        }
                        emptyViewLayout.setShowErrorButton(true);
                        emptyViewLayout.setTitleErrorButton("点击重试");
                        emptyViewLayout.setErrorButtonClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Retries the URL that failed, which can differ from url, and puts
                                // the content view back before the load finishes.
                                webView.loadUrl(errorUrl);
                                emptyViewLayout.showContentView();
                            }
                        });
                        emptyViewLayout.showError();
                        break;
                }
            }
        };

        setContentView(R.layout.activity_webview);

        pullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.pull_to_refreshlayout);
        // Pulling down reloads url; the pull animation is ended by refreshFinish(0) in
        // onPageFinished or refreshFinish(1) in onReceivedError.
        pullToRefreshLayout
                .setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh(
                            PullToRefreshLayout pullToRefreshLayout) {
                        webView.loadUrl(url);
                    }
                });
        webView = (PullableWebView) findViewById(R.id.pullview);
        // Created after the WebView lookup because it wraps that view.
        emptyViewLayout = new EmptyViewLayout(this, webView);

        // 把支持JavaScript 设置为True
        WebSettings webSettings = webView.getSettings();
        webSettings.setTextSize(WebSettings.TextSize.NORMAL);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setSupportZoom(false);

        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);

        // 开启DOM storage API 功能
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // Stays empty if the package lookup fails, so the user agent then ends with a bare token.
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(
                    getPackageName(),
                    PackageManager.GET_CONFIGURATIONS).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("", e.getMessage());
        }

        // User agent is the system http.agent value, then an app token, then the version name,
        // which lets pages tell they are running inside this app.
        webSettings.setUserAgentString(System.getProperty("http.agent")
                + " KuaibaRentPassenger " + versionName);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // 设置WebChromeClient类
        webView.setWebChromeClient(new MyWebChromeClient());

        // Exposes the JsObject methods to page scripts under the name given here.
        webView.addJavascriptInterface(new JsObject(), "kuaiba_driverrent");
        // 设置WebViewClient类
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // Stops and blanks the page so broken content does not show behind the error view;
                // the UI change is posted through the handler, and refreshFinish(1) ends any pull
                // in progress as failed.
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
                // Recorded at page start so bridge calls from the new page are checked against its
                // own origin.
                currentPageUrl = url;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pullToRefreshLayout.refreshFinish(0);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String _url) {
                // A tel: link opens a confirmation dialog showing the number (the text after the
                // 4-character "tel:" prefix); confirming starts ACTION_CALL, and returning true
                // keeps the WebView from loading the link.
                if (_url.startsWith("tel:")) {
                    AlertDialog.Builder buidler = new AlertDialog.Builder(
                            WebViewActivity.this);
                    buidler.setTitle("您确定要拨打电话？");
                    buidler.setMessage(_url.substring(4));
                    buidler.setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    Intent intent = new Intent(Intent.ACTION_CALL,
                                            Uri.parse(_url));
                                    startActivity(intent);
                                }
                            });
                    buidler.setNegativeButton("取消",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.cancel();
                                }
                            });
                    buidler.create().show();
                    return true;
                } else {
                    // Any other link is remembered for refresh and login reloads, and returning
                    // false lets the WebView load it itself.
                    url = _url;
                    return false;
                }
            }

        });

        // 定位
        mLocationClient = new LocationClient(this);
        mLocationClient.registerLocationListener(myListener);

        // Allows up to four streams at once; the single sound is stored under key 1, the key play
        // reads.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        soundPoolMap = new HashMap<Integer, Integer>();
        soundPoolMap.put(1, soundPool.load(this, R.raw.test, 1));
        // Cookies are synced before the first loadUrl so the first request already carries the
        // session.
        addCookieAndSyn();
        Intent intent = getIntent();
        setActivityHeaderTitle(intent.getStringExtra(KEY_EDIT_ITEM));
        if (intent != null) {
            // A missing or empty extra falls back to mainUrl.
            url = intent.getStringExtra(KEY_WEBVIEW_URL);
            if (TextUtils.isEmpty(url)) {
                url = mainUrl;
            }
        }
        webView.loadUrl(url);
    }

    /**
     * Applies a high-accuracy, bd09ll option with address, description and POI results, using ms
     * as the request interval; callers pass locMs, the interval the page asked for.
     */
    private void initLocation(int ms) {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式为高精度
        option.setCoorType("bd09ll");// 设置返回的定位结果坐标系
        option.setScanSpan(ms);// 设置发起定位请求的间隔
        option.setIsNeedAddress(true);// 需要地址信息
        option.setOpenGps(true);// 使用gps
        option.setLocationNotify(true);
        option.setIsNeedLocationDescribe(true);// 需要位置语义化结果
        option.setIsNeedLocationPoiList(true);// 需要POI结果
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);
        option.setEnableSimulateGps(false);// 过滤gps仿真结果
        mLocationClient.setLocOption(option);
    }

    @Override
    public void onBackToForeGround() {
        super.onBackToForeGround();
        // Tells the page about foreground and background changes by calling functions on its
        // KBRent object.
        webView.loadUrl("javascript:KBRent.onEnterForeground('')");
    }

    @Override
    public void onGoBackGround() {
        super.onGoBackGround();
        webView.loadUrl("javascript:KBRent.onEnterBackground('')");
    }

    // 再按一次退出应用
    long lastPressTime = 0;

    /**
     * Closes the app when two calls come within 2000 ms: a call at t=0 shows the toast, a call at
     * t=1500 closes, while a call at t=2500 would toast again. lastPressTime is updated on every
     * call.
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 同步cookie到webview中
     */
    private void syncCookie(Context context, String url, Cookie cookie) {
        // Builds a cookie string such as "sid=x; domain=d; path=/; httponly=true" and sets it
        // against url; any exception is logged and swallowed, so one bad cookie does not stop the
        // loop in addCookieAndSyn.
        try {

            // createInstance must run before CookieSyncManager.getInstance is used for the sync
            // below.
            CookieSyncManager.createInstance(context);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On Lollipop and later third-party cookies are off by default for a WebView and
                // must be enabled per view.
                cookieManager.setAcceptThirdPartyCookies(webView, true);

            }
            String cookieString = cookie.getName() + "=" + cookie.getValue()
                    + "; domain=" + cookie.getDomain() + "; path="
                    + cookie.getPath() + "; httponly=true";
            Log.i("webview_cookie", cookie.getName() + "; domain=" + cookie.getDomain());
            cookieManager.setCookie(url, cookieString);
            CookieSyncManager.getInstance().sync();
        } catch (Exception e) {
            Log.e("Nat: ", e.toString());
        }
    }

    /***
     * 去除cookie
     */
    private void removeCookie(Context context) {
        // Wipes every WebView cookie, not only the site's; used on logout.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        CookieSyncManager.getInstance().sync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts location only if onPause stopped it and the page still has a nonzero interval,
        // so stopLoc, which zeroes locMs, keeps it stopped.
        if (isNeedResumeLoc && locMs != 0) {
            initLocation(locMs);
            mLocationClient.start();
            isNeedResumeLoc = false;
        }
        // Resumes the stream paused in onPause.
        soundPool.resume(nowPlayStreamId);
        pManager = ((PowerManager) getSystemService(POWER_SERVICE));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        webView.loadUrl(null);
        soundPool.stop(nowPlayStreamId);
        soundPool.release();
        mLocationClient.unRegisterLocationListener(myListener);
    }

    public boolean isMainPage() {
        return isMainPage;
    }

    public void setIsMainPage(boolean isMainPage) {
        this.isMainPage = isMainPage;
    }

    private PowerManager.WakeLock wl;

    @Override
    public void onPause() {
        // Pauses the sound, releases the wake lock if held, and stops location while marking it
        // for onResume; exceptions from stop are ignored.
        soundPool.pause(nowPlayStreamId);
        if (mWakeLock != null) {
            mWakeLock.release();
        }
        try {
            mLocationClient.stop();
            isNeedResumeLoc = true;
        } catch (Exception e) {

        }
        super.onPause();
    }

    /**
     * Reads the cookies persisted by the async HTTP client's PersistentCookieStore and sets each
     * one on the WebView against mainUrl.
     */
    private void addCookieAndSyn() {
        PersistentCookieStore myCookieStore = new PersistentCookieStore(this);
        List<Cookie> cookies = myCookieStore.getCookies();
        for (Cookie cookie : cookies) {
            syncCookie(this, mainUrl, cookie);
        }
    }

    // 百度定位
    public LocationClient mLocationClient = null;
    public BDLocationListener myListener = new MyLocationListener();
    private String locCallback;

    private int locMs = 0;
    private float locDis = 0;
    private boolean isNeedResumeLoc = false;
    private String autoLoginCallback;

    /**
     * Treats GPS, network and offline results as a fix and calls locCallback with latitude and
     * longitude; any other result type calls it with no arguments. Each call is posted to webView
     * so loadUrl runs on the UI thread.
     */
    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location.getLocType() != BDLocation.TypeGpsLocation
                    && location.getLocType() != BDLocation.TypeNetWorkLocation
                    && location.getLocType() != BDLocation.TypeOffLineLocation) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:" + locCallback + "()");
                    }
                });
            } else {
                String mProvince = location.getProvince(); // 获取省份
                String cityCode = location.getCityCode(); // 获取城市编码
                String mCity = location.getCity(); // 获取当前城市
                String mCountry = location.getDistrict(); // 获取区县
                final String mLat = Double
                        .toString(location.getLatitude());
                final String mLon = Double.toString(location
                        .getLongitude());
                String mLocation = location.getAddrStr(); // 获取地址信息
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        // With locCallback "onLoc", latitude 30.5 and longitude 114.3 this loads
                        // "javascript:onLoc('30.5' , '114.3' )".
                        webView.loadUrl("javascript:" + locCallback
                                + "('" + mLat + "' , '" + mLon + "' )");
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_LOGIN_FIRST:
                if (data != null) {
                    addCookieAndSyn();
                }
                webView.loadUrl(url);
                break;
            // Request code used by autoLogin; on RESULT_OK cookies are re-synced, and the login
            // screen's result string is handed to autoLoginCallback when data is present.
            case 1110:
                if (resultCode == RESULT_OK) {
                    addCookieAndSyn();
                    if (data != null) {
                        String result = data.getStringExtra("result");
                        webView.loadUrl("javascript:" + autoLoginCallback
                                + "('" + result + "')");
                    }
                }
                break;
        }
    }

    /**
     * Bridge object whose annotated methods page scripts call; they run on the WebView's
     * JavaScript thread, not the UI thread.
     */
    class JsObject {
        /**
         * Stores the callback and interval, then starts location; ms is truncated to int, so
         * 5000.7 becomes 5000, and dis is only stored.
         */
        @JavascriptInterface
        public void loc(final String callback, float ms, float dis) {
            if (!isMainSite(currentPageUrl)) {
                return;
            }
            WebViewActivity.this.locCallback = callback;
            locMs = (int) ms;
            locDis = dis;
            initLocation(locMs);
            mLocationClient.start();
        }

        @JavascriptInterface
        public void loc(final String callback) {
            // An interval of 0 means onResume will not restart location after a pause.
            loc(callback, 0, 0);
        }

        @JavascriptInterface
        public void stopLoc() {
            // Zeroing locMs keeps onResume from restarting location; exceptions from stop are
            // ignored.
            locMs = 0;
            try {
                mLocationClient.stop();
            } catch (Exception e) {

            }
        }

        /*
         * 播放提示音
         */
        @JavascriptInterface
        public void play(String type) {
            // Plays the sound stored under key 1 at full volume on both channels, without looping,
            // at normal rate.
            soundPool.setVolume(
                    soundPoolMap.get(1),
                    1, 1);
            nowPlayStreamId = soundPool.play(
                    soundPoolMap.get(1), 1, 1, 0, 0, 1);
        }

        @JavascriptInterface
        public void isMainPage(String isMainPage) {
            // Only "1", after trimming, sets the flag true; every other value sets it false.
            setIsMainPage(isMainPage.trim().equals("1"));
        }

        @JavascriptInterface
        public void setPullToRefresh(String enable) {
            // Empty or "1" enables pull-down, "0" disables it, and any other value leaves it
            // unchanged.
            if (TextUtils.isEmpty(enable) || enable.trim().equals("1")) {
                webView.setCanPullDown(true);
            } else if (enable.trim().equals("0")) {
                webView.setCanPullDown(false);
            }
        }

        @JavascriptInterface
        public String getInfo() {
            // Returns a JSON object with os, type and the app version name.
            VerInfoEntity verInfoObj = new VerInfoEntity();
            verInfoObj.setOs("android");
            verInfoObj.setType("KuaibaRentPassenger");
            verInfoObj
                    .setVersion(ModelHelper.getAppVerName(WebViewActivity.this));

            return JSON.toJSONString(verInfoObj);
        }

        @JavascriptInterface
        public void update(String url) {
            // Starts UpdateAppService with the given APK URL.
            if (!isMainSite(currentPageUrl)) {
                return;
            }
            Intent intent = new Intent(WebViewActivity.this,
                    UpdateAppService.class);
            intent.putExtra(UpdateAppService.KEY_APKURL, url);

            startService(intent);
        }

        @JavascriptInterface
        public void quitApp() {
            if (!isMainSite(currentPageUrl)) {
                return;
            }
            closeApp();
        }

        @JavascriptInterface
        public void cancelQuitApp() {

        }

        @JavascriptInterface
        public void LoginOut() {
            if (!isMainSite(currentPageUrl)) {
                return;
            }
            // Clears the app's login state, the HTTP client's cookies and every WebView cookie.
            ModelHelper.logOff(WebViewActivity.this);
            DdHttpClient.clearCookies(WebViewActivity.this);
            removeCookie(WebViewActivity.this);
        }

        @JavascriptInterface
        public void autoLogin(final String callback) {
            if (!isMainSite(currentPageUrl)) {
                return;
            }
            // Saved so onActivityResult can answer the page after the login screen. If the user is
            // not logged in, the login screen opens for result 1110; otherwise
            // ExceptionUtil.autoLogin runs and on success re-syncs cookies and calls the callback
            // with the result on the UI thread.
            WebViewActivity.this.autoLoginCallback = callback;
            if (!ModelHelper.checkLoginStatus(WebViewActivity.this)) {
                Intent gologin = new Intent(WebViewActivity.this,
                        LoginByPhoneActivity.class);
                gologin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);// 清除栈内该页面之上的页面
                gologin.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);// 栈顶已是该页面时不再新建
                startActivityForResult(gologin, 1110);
            } else {
                ExceptionUtil.autoLogin(WebViewActivity.this,
                        new ExceptionUtil.Operation() {
                            @Override
                            public void autoLoginSucessed(final String result) {
                                webView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        addCookieAndSyn();
                                        webView.loadUrl("javascript:"
                                                + callback + "('" + result
                                                + "')");
                                    }
                                });
                            }
                        }, 1110);
            }
        }

    }

    /**
     * Adds nothing to WebChromeClient, so the defaults apply.
     */
    class MyWebChromeClient extends WebChromeClient {
    }

}
