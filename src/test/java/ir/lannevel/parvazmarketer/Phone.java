/*
 * Runs the app interactively under Robolectric: it opens the launcher activity, then applies each
 * line from standard input as a command and prints the screen. A list of activity controllers
 * plays the part of the task. open pushes started activities, pump drains started intents and pops
 * finishing activities while driving their lifecycle, and show prints the top one. Commands go to
 * the showing dialog first, otherwise to views named by resource id. After a command that may use
 * the network, waiting lasts until no indeterminate progress bar shows or 10 s pass.
 */
package ir.lannevel.parvazmarketer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for the phone: the host that runs the app here, on Robolectric's Android. It opens the
 * app through the manifest's launcher intent, follows the activities it starts, and reads commands
 * from standard input, one a line:
 *   type ID TEXT   writes TEXT into the field ID (in a dialog, its fields are 1, 2, ...)
 *   pick ID ITEM   selects ITEM in the list ID
 *   tap ID         taps ID (in a dialog: ok or cancel)
 *   back           presses Back
 *   quit
 * After each command it prints the screen: each view with an id, the open dialog, a new toast and
 * what the app shares. Started by the README's command (exec:java runs main).
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    /**
     * Controllers of the open activities, with the last one on top; empty means the app has
     * closed.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Number of toasts already printed, so each toast appears once.
     */
    private int toasts;

    public static void main(String[] args) {
        // Runs this class's single test through JUnit so Robolectric sets up Android first; the
        // exit status is 0 only when the run succeeded.
        System.exit(new JUnitCore().run(Phone.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        open(launch);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // The first pump waits for the launcher activity's network loads before the first screen
        // is printed.
        pump(true);
        // show prints before each read and ends the loop once the stack is empty; end of input
        // also ends it.
        for (String line; show() && (line = in.readLine()) != null; ) {
            // Split into at most three words (command, ID and the rest), so typed text may contain
            // spaces.
            String[] w = line.trim().split("\\s+", 3);
            if (w[0].equals("quit")) return;
            try {
                // A bad id, a missing argument or a wrong view type throws a RuntimeException; it
                // is printed and the session goes on.
                command(w);
            } catch (RuntimeException e) {
                System.out.println("! " + e.getMessage());
            }
            // type and pick get a single looper pass; other commands may send requests, so they
            // wait for the network.
            pump(!w[0].equals("type") && !w[0].equals("pick"));
        }
    }

    private void command(String[] w) {
        // An open dialog takes back, tap and type; pick always goes to the activity's views.
        AlertDialog dialog = dialog();
        Activity top = stack.get(stack.size() - 1).get();
        if (w[0].equals("back")) {
            // Back cancels the dialog if one shows, otherwise it goes to the top activity.
            if (dialog != null) dialog.cancel(); else top.onBackPressed();
        } else if (dialog != null && w[0].equals("tap")) {
            // Any word other than ok presses the negative button.
            dialog.getButton(w[1].equals("ok") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        } else if (dialog != null && w[0].equals("type")) {
            // Dialog field numbers start at 1 and follow the order from fields; a missing TEXT
            // clears the field.
            fields(dialog.getWindow().getDecorView(), new ArrayList<>()).get(Integer.parseInt(w[1]) - 1).setText(w.length > 2 ? w[2] : "");
        } else {
            // getIdentifier returns 0 for an unknown name, which becomes the no view error.
            int id = top.getResources().getIdentifier(w[1], "id", top.getPackageName());
            View view = id == 0 ? null : top.findViewById(id);
            if (view == null) throw new IllegalArgumentException("no view " + w[1]);
            if (w[0].equals("tap")) view.performClick();
            else if (w[0].equals("type")) ((EditText) view).setText(w.length > 2 ? w[2] : "");
            else if (w[0].equals("pick")) {
                Spinner spinner = (Spinner) view;
                // Items are compared by their string form; with no match the selection is
                // unchanged, and with several matches the last one wins.
                for (int i = 0; i < spinner.getCount(); i++) if (String.valueOf(spinner.getItemAtPosition(i)).equals(w[2])) spinner.setSelection(i);
            } else throw new IllegalArgumentException("unknown command " + w[0]);
        }
    }

    /** The fields in view and below it, in order. */
    static List<EditText> fields(View view, List<EditText> found) {
        // Pre-order walk, so fields come in layout order; found is filled and returned, so callers
        // can pass in a new list.
        if (view instanceof EditText) found.add((EditText) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) fields(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    private static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a showing dialog counts, so a dismissed one no longer catches commands.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private void open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The covered activity is paused and stopped before the new one starts.
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
        // CLEAR_TASK destroys every activity on the stack before the new one is pushed.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> c : stack) c.destroy();
            stack.clear();
        }
        // setup takes the new activity through create, start and resume.
        stack.add(Robolectric.buildActivity(cls, intent).setup());
    }

    /** Runs the main looper, where Volley's answers arrive, until the app has settled. */
    private void pump(boolean network) throws Exception {
        long start = System.currentTimeMillis();
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Drains every started intent: a chooser is printed as shared text instead of being
            // opened, and any other intent opens a screen.
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_CHOOSER.equals(next.getAction())) {
                    Intent send = next.getParcelableExtra(Intent.EXTRA_INTENT);
                    System.out.println("* shared: " + send.getStringExtra(Intent.EXTRA_TEXT));
                } else {
                    open(next);
                }
            }
            // The top is read after new screens were pushed, so only the resumed activity counts
            // as top.
            ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
                if (!c.get().isFinishing()) continue;
                // The resumed top needs pause and stop before destroy; lower ones were already
                // stopped when they were covered.
                stack.remove(c);
                (c == top ? c.pause().stop() : c).destroy();
            }
            // Back on the screen below a closed one: it comes to the front again.
            if (!stack.isEmpty() && stack.get(stack.size() - 1) != top) stack.get(stack.size() - 1).restart().resume();
            // Without network one pass is enough. Otherwise it polls for at least 1.5 s, stops
            // after that once nothing is busy, and gives up at 10 s.
            long spent = System.currentTimeMillis() - start;
            if (!network || spent > 10000 || (spent > 1500 && !busy())) return;
            Thread.sleep(50);
        }
    }

    private boolean busy() {
        // Busy means the top window shows an indeterminate progress bar anywhere in its tree.
        return !stack.isEmpty() && busy(stack.get(stack.size() - 1).get().getWindow().getDecorView());
    }

    private static boolean busy(View view) {
        if (view instanceof ProgressBar && ((ProgressBar) view).isIndeterminate() && view.isShown()) return true;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (busy(((ViewGroup) view).getChildAt(i))) return true;
        return false;
    }

    /** Prints the screen; false when the app has closed. */
    private boolean show() {
        // An empty stack means every activity has finished.
        if (stack.isEmpty()) {
            System.out.println("* the app has closed");
            return false;
        }
        Activity top = stack.get(stack.size() - 1).get();
        System.out.println("== " + top.getClass().getSimpleName());
        print(top.getWindow().getDecorView(), top);
        AlertDialog dialog = dialog();
        if (dialog != null) {
            System.out.println("-- dialog: " + shadowOf(dialog).getTitle());
            if (shadowOf(dialog).getMessage() != null) System.out.println(shadowOf(dialog).getMessage());
            int n = 1;
            // Fields are numbered from 1, as the type command expects, with their hints in
            // brackets.
            for (EditText field : fields(dialog.getWindow().getDecorView(), new ArrayList<>())) System.out.println("  " + n++ + ": " + field.getText() + " (" + field.getHint() + ")");
            for (int b : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                // Only visible buttons are listed, named ok or cancel as the tap command expects.
                if (dialog.getButton(b).getVisibility() == View.VISIBLE) System.out.println("  [" + (b == AlertDialog.BUTTON_POSITIVE ? "ok" : "cancel") + "] " + dialog.getButton(b).getText());
            }
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("* toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.print("> ");
        System.out.flush();
        return true;
    }

    private static void print(View view, Activity activity) {
        // A hidden view is skipped together with all its children.
        if (!view.isShown()) return;
        String line = null;
        // EditText is tested before TextView because it is a TextView too; clickable texts are
        // shown as buttons and marked off when disabled.
        if (view instanceof EditText) line = " [field]: " + ((EditText) view).getText() + " (" + ((EditText) view).getHint() + ")";
        else if (view instanceof TextView) line = (view.isClickable() ? " [button" + (view.isEnabled() ? "]: " : ", off]: ") : ": ") + ((TextView) view).getText();
        else if (view instanceof Spinner) line = " [list]: " + ((Spinner) view).getSelectedItem();
        else if (view instanceof ProgressBar) line = ((ProgressBar) view).isIndeterminate() ? ": loading" : ": " + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax();
        else if (view instanceof InsightBarChartView) line = ": [chart]";
        // An id whose top byte is 0x7f belongs to the app's own resources, so it has a name that
        // commands can use; other views with text print as plain lines.
        if (line != null && view.getId() >>> 24 == 0x7f) System.out.println("  " + activity.getResources().getResourceEntryName(view.getId()) + line);
        else if (view instanceof TextView && ((TextView) view).length() > 0) System.out.println("  - " + ((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), activity);
    }
}
