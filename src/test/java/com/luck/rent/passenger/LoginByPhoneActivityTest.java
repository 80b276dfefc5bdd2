package com.luck.rent.passenger;

import android.app.Activity;
import android.widget.Button;
import android.widget.TextView;

import com.luck.rent.passenger.utils.ModelHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginByPhoneActivityTest {

    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    @Test
    public void smsCodeLoginStoresTheUserAndReturnsOk() throws Exception {
        final LoginByPhoneActivity activity = Robolectric.buildActivity(LoginByPhoneActivity.class).setup().get();
        TextView getCode = activity.findViewById(R.id.tv_getverifycode);
        Button login = activity.findViewById(R.id.btn_login_login);
        ((TextView) activity.findViewById(R.id.et_login_phonenumber)).setText("13900000001");
        assertTrue(getCode.isEnabled());
        getCode.performClick();
        TestServer.waitFor(() -> "验证码已发送至您手机，请注意查收".equals(ShadowToast.getTextOfLatestToast()));
        TestServer.waitFor(() -> getCode.getText().toString().startsWith("重新获取("));
        assertFalse(getCode.isEnabled());

        String code = TestServer.lastCode("13900000001", 5);
        ((TextView) activity.findViewById(R.id.cetv_vercode)).setText(code);
        assertTrue(login.isEnabled());
        login.performClick();
        TestServer.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNotNull(shadowOf(activity).getResultIntent().getStringExtra("result"));
        assertTrue(ModelHelper.checkLoginStatus(activity));
        assertEquals("13900000001", ModelHelper.getLoginUser(activity).getAccount());
    }
}
