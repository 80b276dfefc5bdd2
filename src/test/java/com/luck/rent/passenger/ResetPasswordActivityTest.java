/*
 * Tests the password screen in its two modes against the local test server: reset by SMS code, and
 * change via FLAG_MODIFY. Each flow enters a code the server issued, read back with lastCode,
 * together with a new password, then submits. The reset test then logs in on the server with the
 * new password. The change test prefills the phone number from the stored login and takes its code
 * through the not-received link and the dialog that link opens. Countdowns started by sending
 * codes are ended after every test.
 */
package com.luck.rent.passenger;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.luck.rent.passenger.utils.DdPreference;
import com.luck.rent.passenger.utils.ModelHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Reset and change password. */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordActivityTest {

    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    @After
    public void tearDown() throws Exception {
        TestServer.endCountdowns();
    }

    @Test
    public void resetBySmsCodeStoresTheNewPasswordAndLogsOff() throws Exception {
        TestServer.register("13900000040", "abc123");
        ResetPasswordActivity activity = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        // Logs in after the screen is built, so the test can check that a reset logs off.
        TestServer.login(activity, "13900000040");
        // With no flag extra the screen opens in reset mode, shown by its title.
        assertEquals("重置密码", activity.getActivityHeaderTitle());
        TextView codeButton = activity.findViewById(R.id.act_reset_pwd_codeBtn);
        ((TextView) activity.findViewById(R.id.act_reset_pwd_phone)).setText("13900000040");
        codeButton.performClick();
        // The countdown label confirms that the server accepted the code request; type 1 codes are
        // used below.
        TestServer.waitFor(() -> codeButton.getText().toString().startsWith("重新获取("));

        ((TextView) activity.findViewById(R.id.act_reset_pwd_verifycode)).setText(TestServer.lastCode("13900000040", 1));
        ((TextView) activity.findViewById(R.id.act_reset_pwd_password)).setText("newpass1");
        activity.findViewById(R.id.reset_mobverifycode).performClick();
        TestServer.waitFor(activity::isFinishing);
        assertEquals("密码重置成功。", ShadowToast.getTextOfLatestToast());
        // A successful reset leaves no user logged in.
        assertFalse(ModelHelper.checkLoginStatus(activity));
        // Logging in with the new password proves the server stored it; the password is sent as
        // hex(hex(password) + "dadabus"), built here with TestServer.hex.
        assertEquals("0", TestServer.post("user/kbUser/userLogin.json", "account=13900000040&password="
                + TestServer.hex(TestServer.hex("newpass1") + "dadabus")).getString("code"));
    }

    @Test
    public void changeModePrefillsThePhoneAndTakesAVoiceCode() throws Exception {
        TestServer.register("13900000041", "abc123");
        TestServer.login(RuntimeEnvironment.getApplication(), "13900000041");
        // FLAG_MODIFY switches the screen to changing the logged-in user's password.
        ResetPasswordActivity activity = Robolectric.buildActivity(ResetPasswordActivity.class,
                new Intent().putExtra("flag", ResetPasswordActivity.FLAG_MODIFY)).setup().get();
        assertEquals("修改密码", activity.getActivityHeaderTitle());
        TextView phone = activity.findViewById(R.id.act_reset_pwd_phone);
        assertEquals("13900000041", phone.getText().toString());
        // In change mode the phone field is filled from the login and locked.
        assertFalse(phone.isEnabled());

        // Writes the switch preference before handling a message with arg1 0 directly; afterwards
        // the not-received link is visible.
        DdPreference.spWriteSwitchSuccess(activity, 1, true, "400-1234-5678");
        Message end = new Message();
        end.arg1 = 0;
        activity.handler.handleMessage(end);
        TextView notReceived = activity.findViewById(R.id.tv_not_receive);
        assertEquals(View.VISIBLE, notReceived.getVisibility());
        notReceived.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(() -> TestServer.lastCode("13900000041", 7) != null);

        ((TextView) activity.findViewById(R.id.act_reset_pwd_verifycode)).setText(TestServer.lastCode("13900000041", 7));
        ((TextView) activity.findViewById(R.id.act_reset_pwd_password)).setText("newpass2");
        activity.findViewById(R.id.reset_mobverifycode).performClick();
        TestServer.waitFor(activity::isFinishing);
        // Change mode finishes with its own success toast, different from the reset toast.
        assertEquals("密码修改成功。", ShadowToast.getTextOfLatestToast());
    }
}
