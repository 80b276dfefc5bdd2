/*
 * Drives the password login screen under Robolectric against the local test server that each test
 * starts first. One test reaches the password screen through the phone login screen's link. It
 * logs in there, then feeds the password screen's result back into the phone screen to check that
 * the phone screen finishes and passes the same "result" extra on. The other two tests cover the
 * server's wrong-password toast with the screen left open, and the password visibility switch
 * together with the register and forgot-password links.
 */
package com.luck.rent.passenger;

import android.app.Activity;
import android.support.v7.widget.SwitchCompat;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.TextView;

import com.luck.rent.passenger.utils.ModelHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Password login. */
@RunWith(RobolectricTestRunner.class)
public class LoginByPwdActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so the register and login calls below have a server to answer
        // them.
        TestServer.start();
    }

    @Test
    public void hashedPasswordLoginPassesBackThroughThePhoneScreen() throws Exception {
        // The account must exist on the server first, or the login below has no credentials to
        // match.
        TestServer.register("13900000020", "abc123");
        LoginByPhoneActivity phoneScreen = Robolectric.buildActivity(LoginByPhoneActivity.class).setup().get();
        phoneScreen.findViewById(R.id.tv_gopwdlogin).performClick();
        // This intent is used twice: it builds the password screen, and later it routes that
        // screen's result back to the phone screen.
        ShadowActivity.IntentForResult toPwd = shadowOf(phoneScreen).getNextStartedActivityForResult();

        LoginByPwdActivity activity = Robolectric.buildActivity(LoginByPwdActivity.class, toPwd.intent).setup().get();
        ((TextView) activity.findViewById(R.id.et_login_phonenumber)).setText("13900000020");
        ((TextView) activity.findViewById(R.id.et_login_pwd_real)).setText("abc12");
        // With five characters the button stays disabled and the sixth enables it, so in this case
        // the enabling threshold lies between 5 and 6 characters.
        assertFalse(activity.findViewById(R.id.btn_login_login).isEnabled());
        ((TextView) activity.findViewById(R.id.et_login_pwd_real)).setText("abc123");
        assertTrue(activity.findViewById(R.id.btn_login_login).isEnabled());
        activity.findViewById(R.id.btn_login_login).performClick();
        // The login reply arrives off the main thread, so the test polls until the activity
        // finishes instead of asserting right after the click.
        TestServer.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The stored user's login type "kb" shows which login path saved it.
        assertEquals("kb", ModelHelper.getLoginUser(activity).getLoginType());

        // receiveResult delivers the password screen's result to the phone screen the way
        // onActivityResult would, using the intent it originally started.
        shadowOf(phoneScreen).receiveResult(toPwd.intent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        assertTrue(phoneScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(phoneScreen).getResultCode());
        // Matching "result" extras show that the phone screen forwards the password screen's
        // payload unchanged.
        assertEquals(shadowOf(activity).getResultIntent().getStringExtra("result"),
                shadowOf(phoneScreen).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        TestServer.register("13900000021", "abc123");
        LoginByPwdActivity activity = Robolectric.buildActivity(LoginByPwdActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.et_login_phonenumber)).setText("13900000021");
        ((TextView) activity.findViewById(R.id.et_login_pwd_real)).setText("abc124");
        activity.findViewById(R.id.btn_login_login).performClick();
        // The toast text comes from the server's reply, so the test waits for it; the screen must
        // stay open after a failed login.
        TestServer.waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void showHideSwitchAndLinks() {
        LoginByPwdActivity activity = Robolectric.buildActivity(LoginByPwdActivity.class).setup().get();
        TextView pwd = activity.findViewById(R.id.et_login_pwd_real);
        SwitchCompat visible = activity.findViewById(R.id.switch_pwd_visible);
        // When checked, the switch shows the password as plain text through
        // HideReturnsTransformationMethod; when unchecked, it masks it again.
        visible.setChecked(true);
        assertTrue(pwd.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        visible.setChecked(false);
        assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);

        activity.findViewById(R.id.tv_login_register).performClick();
        // getNextStartedActivity pops started intents in order, so each click is checked right
        // after it happens.
        assertEquals(RegisterAccountActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.tv_login_forgetpwd).performClick();
        assertEquals(ResetPasswordActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
