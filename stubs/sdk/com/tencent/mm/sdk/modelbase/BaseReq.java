// Stand-in for WeChat's SDK (WeChat is not on this device): a request to WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
