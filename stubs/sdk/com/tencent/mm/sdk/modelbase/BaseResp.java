// Stand-in for WeChat's SDK (WeChat is not on this device): WeChat's answer to a request.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }

    public int errCode;
    public String errStr;

    /** 1 login (auth), 2 share, 5 pay */
    public abstract int getType();
}
