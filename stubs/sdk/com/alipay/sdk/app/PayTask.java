// Stand-in for Alipay's SDK (billing is not had here): it always answers unpaid, as a user who
// cancelled (resultStatus 6001), never 9000.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo) {
        return "resultStatus={6001};result={};memo={用户取消}";
    }
}
