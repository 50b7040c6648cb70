/*
 * Drives the dashboard screen against the recorded local API. Each test saves a session token,
 * sets the JSON that marketing/dashboard.php returns and builds the activity. It then waits for
 * the loads and reads views, charts, dialogs, toasts and started intents. Helpers chain as open,
 * then tap or reload, then dialog and confirm, and every wait runs the main looper so answers
 * reach the screen. Request counts on the dashboard path show when the screen reloads after an
 * action: two after opening, three after one reload.
 */
package ir.lannevel.parvazmarketer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class DashboardActivityTest extends AppTest {
    /**
     * Base dashboard answer: 8 introduced, 2 paid, a silver level at 12.5 percent, a next level
     * needing 5 paid customers, a wallet and a share link, and no team_lead key, so the team-lead
     * button shows. Tests derive variants with String.replace, so each replaced fragment must
     * occur in it exactly as written.
     */
    private static final String ANSWER = "{\"status\":1,\"marketer\":{\"name\":\"سارا کریمی\",\"province\":\"تهران\",\"referral_code\":\"LEAD01\","
            + "\"status\":\"active\",\"bank_name\":\"ملت\"},\"stats\":{\"introduced\":8,\"paid_customers\":2,\"sales_amount\":1400000},"
            + "\"level\":{\"code\":\"silver\",\"title\":\"نقره‌ای\",\"percent\":12.5,\"months\":6},"
            + "\"next_level\":{\"code\":\"gold\",\"title\":\"طلایی\",\"min_paid_customers\":5},"
            + "\"wallet\":{\"available\":150000,\"waiting\":60000,\"total_earned\":600000},\"share_url\":\"https://r.example/LEAD01\"}";
    /**
     * The activity under test, set by open and read by text, tap and the tests.
     */
    private DashboardActivity a;

    /** Opens the dashboard with a saved token, the training intro already seen unless asked. */
    private DashboardActivity open(String answer, boolean introSeen) throws InterruptedException {
        // The token must be saved before the build, since the forms the screen posts carry it as
        // token.
        Session.save(RuntimeEnvironment.getApplication(), "tok");
        // Written under marketer_onboarding before the build so the screen reads the flag when it
        // starts; false makes the training intro dialog appear.
        RuntimeEnvironment.getApplication().getSharedPreferences("marketer_onboarding", 0).edit().putBoolean("training_intro_seen", introSeen).apply();
        answers.put(DASHBOARD, answer);
        a = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Building the activity sends the dashboard request twice, so the wait is for the second
        // one; settle then lets the looper apply the answer and gives any further request time to
        // show up.
        waitFor(() -> count(DASHBOARD) == 2);
        settle();
        return a;
    }

    /**
     * Reads the text of a TextView by id; a view of another type throws ClassCastException.
     */
    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps id and waits until the dashboard's own loading indicator is gone again. */
    private void tap(int id) throws InterruptedException {
        a.findViewById(id).performClick();
        // waitFor idles the looper every 20 ms, so Volley's answer is applied and the progress
        // view hidden before this returns, or it gives up after 10 s.
        waitFor(() -> a.findViewById(R.id.progress).getVisibility() == View.GONE);
    }

    private void reload(String answer) throws InterruptedException {
        // The answer is replaced before refresh is tapped, so the next dashboard request gets the
        // new JSON.
        answers.put(DASHBOARD, answer);
        tap(R.id.refresh);
    }

    /** The latest dialog, once the main looper has run what a tap posted. */
    private static AlertDialog dialog() {
        // Clicks post their work, so the looper must run before the dialog exists; if nothing new
        // was shown, this returns the previous dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Fills the open dialog's fields with texts, taps its positive button and waits for the toast. */
    private Map<String, String> confirm(String path, String... texts) throws InterruptedException {
        AlertDialog d = dialog();
        // Fields are found depth-first in the dialog's view tree and texts fill them in that
        // order, so texts[0] goes to the first field; more texts than fields throws
        // IndexOutOfBoundsException.
        List<EditText> inputs = Phone.fields(d.getWindow().getDecorView(), new ArrayList<>());
        for (int i = 0; i < texts.length; i++) inputs.get(i).setText(texts[i]);
        // The toast count before the click lets the wait end on any new toast, whether the server
        // reported success or failure.
        int toasts = ShadowToast.shownToastCount();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        // settle gives a reload triggered by the answer time to be counted before the test checks
        // counts.
        settle();
        // The last form sent to path, or null if the click sent nothing.
        return sent(path);
    }

    @Test
    public void loadFillsScreenAndRefreshShowsTeamLead() throws Exception {
        open(ANSWER, true);
        // The dashboard request posts only the saved token.
        assertEquals(Map.of("token", "tok"), sent(DASHBOARD));
        assertEquals("سارا کریمی", text(R.id.name));
        // The status code active is shown as a label, not as sent.
        assertEquals("فعال", text(R.id.status));
        assertEquals("استان فعالیت: تهران", text(R.id.province));
        assertEquals("LEAD01", text(R.id.code));
        // The level line joins the title, the percent with a Persian percent sign and the months;
        // 12.5 keeps its decimal.
        assertEquals("نقره‌ای  •  12.5٪ پورسانت  •  6 ماه درآمد", text(R.id.level));
        assertEquals("12.5٪", text(R.id.quickPercent));
        assertEquals("6 ماه", text(R.id.quickMonths));
        assertEquals("2", text(R.id.quickActive));
        assertEquals("8", text(R.id.introducedValue));
        assertEquals("2", text(R.id.paidValue));
        assertEquals("1,400,000 تومان", text(R.id.salesValue));
        assertEquals("150,000 تومان", text(R.id.availableValue));
        assertEquals("در انتظار: 60,000 تومان", text(R.id.waitingValue));
        assertEquals("کل درآمد: 600,000 تومان", text(R.id.earnedValue));
        // Remaining customers: min_paid_customers 5 minus paid_customers 2 gives 3.
        assertEquals("3 مشتری فعال دیگر تا سطح «طلایی»", text(R.id.next));
        // Progress is paid over required: 2 / 5 = 40 percent.
        assertEquals(40, ((ProgressBar) a.findViewById(R.id.levelProgress)).getProgress());
        // The chart's private values field holds introduced, paid and remaining: 8, 2 and 5 − 2 =
        // 3.
        assertArrayEquals(new float[]{8, 2, 3}, ReflectionHelpers.getField(a.findViewById(R.id.countChart), "values"), 0);
        // The wallet chart holds available, waiting and total earned unchanged.
        assertArrayEquals(new float[]{150000, 60000, 600000}, ReflectionHelpers.getField(a.findViewById(R.id.walletChart), "values"), 0);
        // The conversion rate is paid over introduced: 2 / 8 = 25 percent.
        assertEquals("نرخ تبدیل شما 25٪ است؛ فقط 3 مشتری فعال دیگر تا سطح «طلایی» فاصله دارید.", text(R.id.countInsight));
        // Shares of total earned: 150,000 / 600,000 = 25 percent available and 60,000 / 600,000 =
        // 10 percent waiting.
        assertEquals("25٪ از کل درآمد شما قابل برداشت است و 10٪ در انتظار تسویه یا قطعی‌شدن قرار دارد.", text(R.id.walletInsight));
        // Without team_lead in the answer, a placeholder name shows and the claim button stays
        // visible.
        assertEquals("هنوز سر‌تیم ثبت نشده است", text(R.id.teamLeadName));
        assertEquals(View.VISIBLE, a.findViewById(R.id.teamLeadButton).getVisibility());

        // Inserting a team_lead object before share_url makes the reload show its name, province
        // and code and hide the claim button.
        reload(ANSWER.replace("\"share_url\"", "\"team_lead\":{\"name\":\"رضا\",\"province\":\"تهران\",\"code\":\"TL1\"},\"share_url\""));
        assertEquals("رضا", text(R.id.teamLeadName));
        assertEquals("استان: تهران  •  کد: TL1", text(R.id.teamLeadState));
        assertEquals(View.GONE, a.findViewById(R.id.teamLeadButton).getVisibility());
    }

    @Test
    public void invalidSessionClearsItAndOpensLogin() throws Exception {
        // The session_invalid error code must clear the token, finish the screen and start login
        // as a new task with the old one cleared.
        open("{\"status\":0,\"error_code\":\"session_invalid\"}", true);
        assertEquals("", Session.token(a));
        assertTrue(a.isFinishing());
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, login.getFlags());
    }

    @Test
    public void shareNeedsALoadedLink() throws Exception {
        // A failed first load shows the server message as a toast and leaves no share link.
        open("{\"status\":0,\"message\":\"خطای سرور\"}", true);
        assertEquals("خطای سرور", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.share).performClick();
        // Sharing before a link has loaded only shows a toast and starts nothing.
        assertEquals("لینک معرفی هنوز آماده نشده است", ShadowToast.getTextOfLatestToast());

        reload(ANSWER);
        a.findViewById(R.id.share).performClick();
        // With a link loaded, share starts a chooser wrapping a send intent whose text ends with a
        // newline and the share_url.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nhttps://r.example/LEAD01"));
    }

    @Test
    public void listsShowItemsOrPlaceholder() throws Exception {
        open(ANSWER, true);
        // The first referral has a null first_paid_at and the second has a date, so they get
        // different labels.
        answers.put("marketing/referrals.php", "{\"status\":1,\"items\":[{\"mobile\":\"09350000001\",\"referred_at\":\"d1\",\"first_paid_at\":null},"
                + "{\"mobile\":\"09350000002\",\"referred_at\":\"d2\",\"first_paid_at\":\"p2\"}]}");
        tap(R.id.refs);
        // Each item is a line of mobile and label, a line of its date, then a blank line, so the
        // message ends with two newlines.
        assertEquals("09350000001  •  ثبت‌نام\nd1\n\n09350000002  •  مشتری فعال\nd2\n\n", shadowOf(dialog()).getMessage().toString());
        assertEquals(Map.of("token", "tok"), sent("marketing/referrals.php"));

        answers.put("marketing/sales.php", "{\"status\":1,\"items\":[]}");
        tap(R.id.sales);
        // An empty items array shows a placeholder message instead of an empty list.
        assertEquals("موردی وجود ندارد", shadowOf(dialog()).getMessage().toString());

        answers.put("marketing/payouts.php", "{\"status\":1,\"items\":[{\"amount\":20000,\"status\":\"pending\",\"requested_at\":\"t1\",\"tracking_code\":\"TR1\"}]}");
        tap(R.id.payouts);
        // A payout line holds the amount with thousands separators, a status label, the request
        // time and the tracking code.
        assertEquals("20,000 تومان  •  در انتظار بررسی\nt1\nکد پیگیری: TR1\n\n", shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void bankDetailsAreSentTrimmedThenReloaded() throws Exception {
        open(ANSWER, true);
        answers.put("marketing/bank_save.php", "{\"status\":1,\"message\":\"ذخیره شد\"}");
        a.findViewById(R.id.bank).performClick();
        // The bank dialog's first field is prefilled with bank_name from the loaded dashboard.
        assertEquals("ملت", Phone.fields(dialog().getWindow().getDecorView(), new ArrayList<>()).get(0).getText().toString());
        // Five texts fill the five dialog fields in order; some are padded with spaces to check
        // trimming.
        Map<String, String> sent = confirm("marketing/bank_save.php", " صادرات ", " 123 ", "6037", " IR12 ", "سارا");
        assertEquals(Map.of("token", "tok", "bank_name", "صادرات", "account_number", "123", "card_number", "6037", "iban", "IR12",
                "account_owner", "سارا"), sent);
        assertEquals("ذخیره شد", ShadowToast.getTextOfLatestToast());
        // A third dashboard request shows that the screen reloaded after the save.
        assertEquals(3, count(DASHBOARD));
    }

    @Test
    public void payoutRequestSendsAmountThenReloads() throws Exception {
        open(ANSWER, true);
        answers.put("marketing/payout_request.php", "{\"status\":0,\"message\":\"موجودی کافی نیست\"}");
        a.findViewById(R.id.payout).performClick();
        // The amount is trimmed to 50000 before it is sent.
        assertEquals(Map.of("token", "tok", "amount", "50000"), confirm("marketing/payout_request.php", " 50000 "));
        assertEquals("موجودی کافی نیست", ShadowToast.getTextOfLatestToast());
        // The screen reloads even with status 0, unlike after a team-lead claim.
        assertEquals(3, count(DASHBOARD));
    }

    @Test
    public void teamLeadClaimSendsUpperCaseAndReloadsOnlyOnSuccess() throws Exception {
        open(ANSWER, true);
        a.findViewById(R.id.teamLeadButton).performClick();
        // Confirming with the code field left empty sends no claim request.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, count("marketing/claim_team_lead.php"));

        answers.put("marketing/claim_team_lead.php", "{\"status\":0,\"message\":\"کد معتبر نیست\"}");
        a.findViewById(R.id.teamLeadButton).performClick();
        // The code " tl1 " is trimmed and upper-cased to TL1.
        assertEquals(Map.of("token", "tok", "team_lead_code", "TL1"), confirm("marketing/claim_team_lead.php", " tl1 "));
        assertEquals("کد معتبر نیست", ShadowToast.getTextOfLatestToast());
        // A refused claim leaves the count at the two requests from opening.
        assertEquals(2, count(DASHBOARD));

        answers.put("marketing/claim_team_lead.php", "{\"status\":1,\"message\":\"ثبت شد\"}");
        a.findViewById(R.id.teamLeadButton).performClick();
        confirm("marketing/claim_team_lead.php", "tl1");
        // A successful claim triggers one reload, making three.
        assertEquals(3, count(DASHBOARD));
    }

    @Test
    public void logoutClearsSessionEvenWhenTheCallFails() throws Exception {
        open(ANSWER, true);
        // A body that is not JSON makes the logout call fail.
        answers.put("marketing/logout.php", "not json");
        a.findViewById(R.id.logout).performClick();
        waitFor(a::isFinishing);
        assertEquals(Map.of("token", "tok"), sent("marketing/logout.php"));
        // The token is cleared and login opened even though the call failed.
        assertEquals("", Session.token(a));
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trainingIntroShowsOnceAndOpensTraining() throws Exception {
        // Passing false for the seen flag makes the intro dialog show on load.
        open(ANSWER, false);
        AlertDialog intro = dialog();
        assertEquals("شروع همکاری با پرواز", shadowOf(intro).getTitle().toString());
        intro.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Called to run the looper so the activity start posted by the click gets recorded.
        dialog();
        Intent training = shadowOf(a).getNextStartedActivity();
        assertEquals(TrainingActivity.class.getName(), training.getComponent().getClassName());
        // The training screen receives the loaded share_url as an extra.
        assertEquals("https://r.example/LEAD01", training.getStringExtra("share_url"));

        // A second dashboard built afterwards shows no new dialog, so the latest dialog is still
        // the first intro; the seen flag was stored by the first screen.
        Robolectric.buildActivity(DashboardActivity.class).setup();
        assertSame(intro, dialog());
    }

    @Test
    public void nextLevelRules() throws Exception {
        // With 7 paid against 5 required, progress caps at 100 and the remaining count is 0 rather
        // than −2. A completed-level message replaces the count.
        open(ANSWER.replace("\"paid_customers\":2", "\"paid_customers\":7"), true);
        assertEquals(100, ((ProgressBar) a.findViewById(R.id.levelProgress)).getProgress());
        assertEquals("شرایط سطح بعدی تکمیل شده است؛ بروزرسانی سطح در حال انجام است.", text(R.id.next));
        assertEquals("عملکرد شما عالی است؛ شرایط سطح بعدی تکمیل شده و بروزرسانی سطح در حال انجام است.", text(R.id.countInsight));
        assertArrayEquals(new float[]{8, 7, 0}, ReflectionHelpers.getField(a.findViewById(R.id.countChart), "values"), 0);

        // Renaming next_level to other removes it, which the screen treats as the top level with
        // full progress.
        reload(ANSWER.replace("\"next_level\"", "\"other\""));
        assertEquals("شما به بالاترین سطح فعلی رسیده‌اید.", text(R.id.next));
        assertEquals(100, ((ProgressBar) a.findViewById(R.id.levelProgress)).getProgress());
        assertEquals("نرخ تبدیل شما 25٪ است و اکنون در بالاترین سطح فعال قرار دارید.", text(R.id.countInsight));
    }

    @Test
    public void statusLabelsPercentsAndEmptyWallet() throws Exception {
        // A total_earned of zero switches to a no-income insight instead of dividing by zero;
        // 12.34 is shown rounded to one decimal, 12.3.
        open(ANSWER.replace("\"total_earned\":600000", "\"total_earned\":0").replace("12.5", "12.34"), true);
        assertEquals("هنوز درآمدی ثبت نشده است. با جذب مشتری‌های فعال، این نمودار پر و جذاب‌تر می‌شود.", text(R.id.walletInsight));
        assertEquals("12.3٪", text(R.id.quickPercent));
        // Each pair is a status code and its expected label: case is ignored (BLOCKED), an unknown
        // code such as paused is shown as is, and an empty code gets a fallback label.
        String[][] labels = {{"pending", "در انتظار تأیید"}, {"BLOCKED", "تعلیق"}, {"rejected", "رد شده"}, {"paused", "paused"}, {"", "نامشخص"}};
        for (String[] label : labels) {
            reload(ANSWER.replace("\"active\"", "\"" + label[0] + "\"").replace("12.5", "12"));
            assertEquals(label[1], text(R.id.status));
            // A whole percent such as 12 is shown without a decimal.
            assertEquals("12٪", text(R.id.quickPercent));
        }
    }
}
