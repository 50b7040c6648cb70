/*
 * Checks registration against the local API. The mobile is verified by OTP, the form is filled and
 * create sends the account; the token is then saved and the dashboard opened. A second test checks
 * that local checks stop the form before any request is sent.
 */
package ir.lannevel.parvazmarketer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.Spinner;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RegisterActivityTest extends AppTest {
    /**
     * Built in the field initializer, so each test instance gets a new activity.
     */
    private final RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();

    private void type(int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private void tapAndWaitForToast(int id, String toast) throws InterruptedException {
        a.findViewById(id).performClick();
        // Waits for that exact toast, then asserts it, so a timeout fails showing the toast that
        // was last shown.
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registersWithVerifiedMobileAndOpensDashboard() throws Exception {
        answers.put("auth/request_otp.php", "{\"status\":1}");
        answers.put("auth/verify_otp.php", "{\"status\":1,\"verification_token\":\"v1\"}");
        answers.put("marketing/register.php", "{\"status\":1,\"token\":\"t9\",\"message\":\"حساب ساخته شد\"}");
        type(R.id.mobile, "09120000002");
        tapAndWaitForToast(R.id.sendOtp, "کد ارسال شد");
        // Changing the mobile after the code is sent must not change what verify and register
        // send: both use the mobile from the request_otp step.
        type(R.id.mobile, "09129999999");
        type(R.id.otp, "123456");
        tapAndWaitForToast(R.id.verifyOtp, "شماره تأیید شد");
        type(R.id.first, " علی ");
        type(R.id.last, "رضایی");
        type(R.id.password, "pass12");
        ((Spinner) a.findViewById(R.id.province)).setSelection(7);
        type(R.id.teamLeadCode, " ab1");
        a.findViewById(R.id.create).performClick();
        waitFor(a::isFinishing);

        assertEquals(Map.of("mobile", "09120000002", "purpose", "marketer_register"), sent("auth/request_otp.php"));
        assertEquals(Map.of("mobile", "09120000002", "purpose", "marketer_register", "code", "123456"), sent("auth/verify_otp.php"));
        // The first name and team-lead code are trimmed, the code is upper-cased, and the
        // verification_token from verify_otp is passed on.
        assertEquals(Map.of("mobile", "09120000002", "password", "pass12", "verification_token", "v1", "first_name", "علی",
                "last_name", "رضایی", "province", "تهران", "team_lead_code", "AB1"), sent("marketing/register.php"));
        assertEquals("t9", Session.token(a));
        assertEquals(DashboardActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shortMobileAndUnverifiedCreateSendNothing() throws Exception {
        // Ten digits are too few, so the field gets an error and no OTP is requested.
        type(R.id.mobile, "0912000000");
        a.findViewById(R.id.sendOtp).performClick();
        assertNotNull(((EditText) a.findViewById(R.id.mobile)).getError());

        type(R.id.first, "علی");
        type(R.id.last, "رضایی");
        type(R.id.password, "pass12");
        // Create without a verified mobile only shows a toast.
        a.findViewById(R.id.create).performClick();
        assertEquals("ابتدا موبایل را تأیید کنید", ShadowToast.getTextOfLatestToast());
        settle();
        // No request reached the server during this test.
        assertTrue(paths.isEmpty());
    }
}
