/*
 * Dim-themed progress dialog with a single message line, which Back can close but a tap outside
 * cannot.
 */
package com.luck.rent.passenger;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

public class DbPostDialog extends Dialog {

    TextView messageTxt;

    public DbPostDialog(Context context) {
        super(context, R.style.KbTheme_dialog_Dim);
        this.setContentView(R.layout.dialog_post);
        messageTxt = (TextView) findViewById(R.id.tvLoad);
        setCancelable(true); // 可以按返回键消失
        setCanceledOnTouchOutside(false); // 否点击其他地方消失
    }

    public DbPostDialog(Context context, String tip) {
        this(context);
        // A null or empty tip falls back to the default text.
        if (tip == null || tip.length() == 0)
            messageTxt.setText("请求中");
        else
            messageTxt.setText(tip);
    }

    public void setDialogMessage(String mess) {
        messageTxt.setText(mess);
    }

    /**
     * Takes a string resource id, not a number to display.
     */
    public void setDialogMessage(int mess) {
        messageTxt.setText(mess);
    }
}
