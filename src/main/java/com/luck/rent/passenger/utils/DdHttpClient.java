/*
 * Keeps one static AsyncHttpClient, its persistent cookie store and two base URLs read from string
 * resources. initDdHttpClient must run before the other methods, because they use these static
 * fields. Requests go to the API base plus a path, and H5 links are built on the H5 base.
 */
package com.luck.rent.passenger.utils;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.luck.rent.passenger.R;

/**
 * 全局唯一的 HTTP 客户端；登录 cookie 存在 PersistentCookieStore 中，网页也从这里同步 cookie
 */
public class DdHttpClient {

    private static AsyncHttpClient client;
    private static PersistentCookieStore cookieStore;
    private static String urlApiBase;
    private static String urlH5Base;

    public static void initDdHttpClient(Context context) {
        urlApiBase = context.getString(R.string.url_api_base);
        urlH5Base = context.getString(R.string.url_h5_base);
        cookieStore = new PersistentCookieStore(context);
        client = new AsyncHttpClient();
        client.setCookieStore(cookieStore);
    }

    /**
     * The context is unused; each call returns a new, empty parameter set.
     */
    public static RequestParams getRequestParam(Context context) {
        return new RequestParams();
    }

    public static void postBase(Context context, String path, RequestParams params, ResponseHandlerInterface handler) {
        client.post(context, urlApiBase + path, params, handler);
    }

    public static void clearCookies(Context context) {
        cookieStore.clear();
    }

    /**
     * H5 页面的根地址，以 "/" 结尾
     */
    public static String getUrlH5Base() {
        return urlH5Base;
    }

    public static String getCompleteH5Url(Context context, String path) {
        // One leading slash is dropped because the base already ends with '/': "/rent" and "rent"
        // both give the base followed by "rent?opsrc=haoyun".
        return urlH5Base + (path.startsWith("/") ? path.substring(1) : path) + "?opsrc=haoyun";
    }
}
