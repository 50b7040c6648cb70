/*
 * Robolectric tests for TrainingActivity: each test builds the activity with an optional share_url
 * extra, waits for the rules load to finish, then checks the summaries, level rows, retry button,
 * share toast and back button. The answers map, sent, paths, waitFor and DASHBOARD come from
 * AppTest and stand in for the server and record its requests. A token must be saved with
 * Session.save before opening or retrying, or no request is made.
 */
package ir.lannevel.parvazmarketer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class TrainingActivityTest extends AppTest {
    /**
     * Canned dashboard reply: two paid customers at silver, with gold next at five. Gold needs 5 -
     * 2 = 3 more customers, which the next-level summary must show. The 20.5 percent checks that
     * fractional percents print unrounded.
     */
    private static final String ANSWER = "{\"status\":1,\"stats\":{\"paid_customers\":2},"
            + "\"level\":{\"code\":\"silver\",\"title\":\"نقره‌ای\",\"percent\":15,\"months\":6},"
            + "\"next_level\":{\"code\":\"gold\",\"title\":\"طلایی\",\"min_paid_customers\":5,\"percent\":20.5,\"months\":9},"
            + "\"levels\":[{\"code\":\"starter\",\"title\":\"شروع\",\"min_paid_customers\":0,\"percent\":10,\"months\":3},"
            + "{\"code\":\"silver\",\"title\":\"نقره‌ای\",\"min_paid_customers\":2,\"percent\":15,\"months\":6},"
            + "{\"code\":\"gold\",\"title\":\"طلایی\",\"min_paid_customers\":5,\"percent\":20.5,\"months\":9}]}";
    /**
     * Activity under test, reassigned by every open call so the helpers below read the latest
     * instance.
     */
    private TrainingActivity a;

    /**
     * setup drives the activity through create, start and resume, and the method returns only
     * after the rules load has settled.
     */
    private TrainingActivity open(String shareUrl) throws InterruptedException {
        a = Robolectric.buildActivity(TrainingActivity.class, new Intent().putExtra("share_url", shareUrl)).setup().get();
        waitForRules();
        return a;
    }

    /**
     * The loading view turning GONE marks the end of both the first load and each retry, so every
     * assertion on rules waits for it.
     */
    private void waitForRules() throws InterruptedException {
        waitFor(() -> a.findViewById(R.id.trainingRulesLoading).getVisibility() == View.GONE);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private LinearLayout rows() {
        return a.findViewById(R.id.trainingLevelsContainer);
    }

    @Test
    public void showsLiveLevelsWithCurrentMarked() throws Exception {
        Session.save(RuntimeEnvironment.getApplication(), "tok");
        answers.put(DASHBOARD, ANSWER);
        open(null);
        assertEquals(Map.of("token", "tok"), sent(DASHBOARD));
        assertEquals("وضعیت فعلی شما\n2 مشتری فعالِ پرداخت‌کننده  •  نقره‌ای  •  15٪ پورسانت  •  6 ماه درآمد از هر مشتری", text(R.id.trainingCurrentSummary));
        assertEquals("مرحله بعدی: «طلایی»\nبا 3 مشتری فعال دیگر، پورسانت شما به 20.5٪ و مدت درآمد به 9 ماه می‌رسد.", text(R.id.trainingNextSummary));
        assertEquals(3, rows().getChildCount());
        assertEquals("شروع\nاز 0 مشتری فعالِ پرداخت‌کننده: 10٪ پورسانت و 3 ماه درآمد از هر مشتری", ((TextView) rows().getChildAt(0)).getText().toString());
        // Only the silver row at index 1 is marked as the current level, and the gold row after it
        // must not carry the check mark.
        assertTrue(((TextView) rows().getChildAt(1)).getText().toString().startsWith("✓ سطح فعلی شما — نقره‌ای\n"));
        assertFalse(((TextView) rows().getChildAt(2)).getText().toString().startsWith("✓"));
        assertEquals(View.GONE, a.findViewById(R.id.retryTrainingRules).getVisibility());
    }

    @Test
    public void errorsShowRetryAndRetryDoesNotDoubleRows() throws Exception {
        // With no saved session the activity shows the sign-in hint and sends nothing, so paths
        // stays empty.
        open(null);
        assertTrue(text(R.id.trainingRulesStatus).endsWith("\nبرای مشاهده قوانین به‌روز، ابتدا وارد حساب بازاریاب شوید."));
        assertTrue(paths.isEmpty());

        Session.save(a, "tok");
        answers.put(DASHBOARD, "{\"status\":0,\"message\":\"خطای سرور\"}");
        a.findViewById(R.id.retryTrainingRules).performClick();
        waitForRules();
        assertTrue(text(R.id.trainingRulesStatus).endsWith("\nخطای سرور"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.retryTrainingRules).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.trainingCurrentSummary).getVisibility());
        assertEquals(0, rows().getChildCount());

        answers.put(DASHBOARD, ANSWER);
        // Two successful retries in a row must still leave exactly three rows, so rows are
        // replaced, not appended.
        for (int i = 0; i < 2; i++) {
            a.findViewById(R.id.retryTrainingRules).performClick();
            waitForRules();
            assertEquals(3, rows().getChildCount());
        }
    }

    @Test
    public void shareNeedsTheLinkAndBackCloses() throws Exception {
        // A blank share_url counts as not ready: a toast appears and no activity starts.
        open(" ");
        a.findViewById(R.id.shareFromTraining).performClick();
        assertEquals("لینک معرفی هنوز آماده نشده است", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(a).getNextStartedActivity());

        open("https://r.example/LEAD01");
        a.findViewById(R.id.shareFromTraining).performClick();
        // Sharing starts a chooser, and the real send intent is its EXTRA_INTENT, whose text must
        // end with the link.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nhttps://r.example/LEAD01"));
        a.findViewById(R.id.backDashboard).performClick();
        assertTrue(a.isFinishing());
    }
}
