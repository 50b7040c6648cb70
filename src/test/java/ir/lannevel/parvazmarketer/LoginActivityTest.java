/*
 * Checks the login flow end to end against the local API. The app is opened through its launcher
 * intent and the form is filled. The test then waits for the activity to finish or for toasts
 * before reading what was posted to marketing/login.php, the saved session and the next started
 * activity. One test also counts Volley's network threads to check that repeated logins reuse one
 * request queue.
 */
package ir.lannevel.parvazmarketer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.android.volley.NetworkDispatcher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTest {
    /**
     * The application context, used for the package manager and the session.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Opens the app as the launcher does, through the manifest's MAIN/LAUNCHER intent. */
    private Activity launch() throws Exception {
        // The launch intent comes from the manifest, so this fails if no activity declares
        // MAIN/LAUNCHER.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(intent);
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        // The class is loaded by name and built with the launch intent, as the launcher would
        // start it.
        return (Activity) Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
    }

    /** Launches the app, fills the login form and taps login. */
    private Activity login(String mobile, String password, String code) throws Exception {
        Activity a = launch();
        ((EditText) a.findViewById(R.id.mobile)).setText(mobile);
        ((EditText) a.findViewById(R.id.password)).setText(password);
        ((EditText) a.findViewById(R.id.teamLeadCode)).setText(code);
        // Returns without waiting; each caller chooses what to wait for.
        a.findViewById(R.id.login).performClick();
        return a;
    }

    @Test
    public void launcherShowsLoginOrGoesOnWithSavedToken() throws Exception {
        Activity login = launch();
        assertTrue(login instanceof LoginActivity);
        assertFalse(login.isFinishing());
        assertNotNull(login.findViewById(R.id.mobile));
        assertNull(shadowOf(login).getNextStartedActivity());

        // With a saved token, the launcher activity finishes at once and starts the dashboard.
        Session.save(context, "saved");
        Activity skipped = launch();
        assertTrue(skipped.isFinishing());
        assertEquals(DashboardActivity.class.getName(), shadowOf(skipped).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void goodLoginSavesTokenAndOpensDashboard() throws Exception {
        answers.put("marketing/login.php", "{\"status\":1,\"token\":\"t1\",\"team_lead_assignment\":{\"already_assigned\":0}}");
        // The mobile and team-lead code are padded to check trimming; the password's leading space
        // must be kept.
        Activity a = login(" 09120000001 ", " secret", "ab12 ");
        waitFor(a::isFinishing);

        assertEquals("09120000001", sent("marketing/login.php").get("mobile"));
        assertEquals(" secret", sent("marketing/login.php").get("password"));
        // The team-lead code is trimmed and upper-cased, so ab12 becomes AB12.
        assertEquals("AB12", sent("marketing/login.php").get("team_lead_code"));
        assertEquals("t1", Session.token(context));
        // already_assigned 0 marks a new assignment, which gets a toast.
        assertEquals("کد سر\u200cتیم ثبت شد", ShadowToast.getTextOfLatestToast());
        assertEquals(DashboardActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void teamLeadToastOnlyForNewAssignment() throws Exception {
        answers.put("marketing/login.php", "{\"status\":1,\"token\":\"t2\",\"team_lead_assignment\":{\"already_assigned\":1}}");
        Activity a = login("09120000001", "secret", "");
        waitFor(a::isFinishing);

        // An empty team-lead code is left out of the form entirely.
        assertFalse(sent("marketing/login.php").containsKey("team_lead_code"));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void refusedOrEmptyLoginStaysOnScreen() throws Exception {
        answers.put("marketing/login.php", "{\"status\":0,\"message\":\"رمز اشتباه است\"}");
        // An empty password is rejected locally, so no request is recorded.
        Activity a = login("09120000001", "", "");
        settle();
        assertTrue(paths.isEmpty());

        ((EditText) a.findViewById(R.id.password)).setText("wrong");
        a.findViewById(R.id.login).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("رمز اشتباه است", ShadowToast.getTextOfLatestToast());
        assertEquals("", Session.token(context));
        assertFalse(a.isFinishing());
        // After a refusal the login button is enabled again for another try.
        assertTrue(a.findViewById(R.id.login).isEnabled());
    }

    /**
     * Counts live threads across the whole JVM that are Volley NetworkDispatchers.
     */
    private static long dispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void requestsShareOneQueue() throws Exception {
        long before = dispatchers();
        Activity a = login("09120000001", "wrong", "");
        // Each pass waits for the toast of the previous refused login before clicking again, so
        // the three requests go out one after another.
        for (int i = 1; i < 3; i++) {
            int done = i;
            waitFor(() -> ShadowToast.shownToastCount() == done);
            a.findViewById(R.id.login).performClick();
        }
        waitFor(() -> ShadowToast.shownToastCount() == 3);
        assertEquals(3, count("marketing/login.php"));
        // A Volley queue starts a fixed pool of dispatcher threads, four by default, so at most
        // four new threads means the three logins did not each create a queue.
        assertTrue(dispatchers() - before <= 4);
    }
}
