/*
 * Drives the check screen under Robolectric by launching MainActivity and tapping START, then
 * checks the scan, clean, rate and info flows through the views, dialogs, started intents and
 * shared preferences they leave behind. The scan's background worker posts its progress to the
 * main looper. The helpers handle this in two ways: waitUntil and scan keep pumping the looper
 * until a view state appears, while joinTheScan waits for the worker with the looper held so that
 * one later idle delivers every queued post at once.
 */
package apps.apsum.com.phoneoptimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import apps.apsum.com.phoneoptimizer.fragments.FragmentCheckYourPhone;
import apps.apsum.com.phoneoptimizer.utils.Utils;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FragmentCheckYourPhoneTest {
    /**
     * Text the test expects in place of the garbage value when a scan follows soon after an
     * earlier one.
     */
    private static final String REMOVED = "All bad files & garbage has been already removed";
    private final Context context = RuntimeEnvironment.getApplication();

    /** Launches the app and taps START, as a person would. */
    private Fragment openCheckScreen() {
        // setup() runs create through resume, so the start screen is already in the container
        // before the click.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.buttonStart).performClick();
        // The click only commits the fragment transaction; running pending transactions now makes
        // the next lookup return the check screen instead of the start screen.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.rLFragmentContainer);
    }

    /** The scan's worker posts to the main looper every 85 ms, so the looper must run often. */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls for at most 15 s and tests the condition before each 10 ms sleep and idle, so a
        // condition that is already true costs no wait.
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more so that a timeout fails the test instead of returning quietly.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Waits for the scan's workers (one may be left from an earlier test) to end while the main
     * looper is held, as on a busy phone.
     */
    private static void joinTheScan() throws InterruptedException {
        boolean joined = false;
        // Repeats passes every 10 ms for up to 30 s. A pass that finds no matching thread ends the
        // wait only after some earlier pass joined one; if none ever appears, the loop just runs
        // out without failing.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            boolean running = false;
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement frame : thread.getValue()) {
                    // startsWith also matches nested and anonymous classes of the fragment, whose
                    // names begin with the outer class name followed by '$'.
                    if (frame.getClassName().startsWith(FragmentCheckYourPhone.class.getName())) {
                        // Blocks up to 15 s per thread without idling the looper, so everything
                        // the worker posts stays queued; break leaves only the frame loop, and the
                        // pass goes on to other threads.
                        thread.getKey().join(15000);
                        running = joined = true;
                        break;
                    }
                }
            }
            if (joined && !running) {
                return;
            }
        }
    }

    /**
     * Taps the check button and pumps the looper until the results panel is visible, then returns
     * the same view for chaining.
     */
    private static View scan(View screen) throws InterruptedException {
        screen.findViewById(R.id.buttonCheckYourPhone).performClick();
        waitUntil(() -> screen.findViewById(R.id.scrollViewResultsContainer).getVisibility() == View.VISIBLE);
        return screen;
    }

    /**
     * The id must belong to a TextView; its text is turned into a String for equality and regex
     * checks.
     */
    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void firstScanFindsMegabytesAndFiles() throws InterruptedException {
        View screen = openCheckScreen().getView();
        // Right after the tap, before any worker post is handled, the button is gone and the
        // scanning state shows at 0%.
        screen.findViewById(R.id.buttonCheckYourPhone).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.buttonCheckYourPhone).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rLScanningInProcessProgressBar).getVisibility());
        assertEquals(context.getString(R.string.title_scan_screen_scanning), text(screen, R.id.textViewInfoStatus));
        assertEquals("0%", text(screen, R.id.textViewPercentage));

        // Joining first and then idling once delivers every queued progress post together, as a
        // busy phone would deliver them late; the final state must still read 100%.
        joinTheScan();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("100%", text(screen, R.id.textViewPercentage));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.scrollViewResultsContainer).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.avloadingIndicatorView).getVisibility());
        // Only the shape is checked, digits followed by the unit, since the test does not fix the
        // amount.
        assertTrue(text(screen, R.id.textViewGarbageCollectedValue).matches("\\d+ MB"));
        assertTrue(text(screen, R.id.textViewVirusFilesFoundValue).matches("\\d+ files"));
    }

    @Test
    public void aScanLeftRunningIsNotCountedOnceTheScreenIsGone() throws InterruptedException {
        Fragment fragment = openCheckScreen();
        MainActivity activity = (MainActivity) fragment.getActivity();
        fragment.getView().findViewById(R.id.buttonCheckYourPhone).performClick();
        // Back pops the check screen while its worker is still running.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the worker has ended and its posts have run, the stored scan time must still read
        // 0, so a scan that finishes after the screen is gone records nothing.
        joinTheScan();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0L, Utils.getSharedLong(activity, "currentTimeLong"));
    }

    @Test
    public void laterScansWithinSevenMinutesFindKilobytesThenNothing() throws InterruptedException {
        // Seeds the preferences file the app reads with a click count of 0 and a scan time of now,
        // so the next scan counts as one made shortly after another.
        context.getSharedPreferences("my_preferences", Context.MODE_PRIVATE).edit()
                .putInt("noOfClicks", 0).putLong("currentTimeLong", System.currentTimeMillis()).commit();
        View screen = scan(openCheckScreen().getView());
        // The first such scan reports kilobytes and no files.
        assertTrue(text(screen, R.id.textViewGarbageCollectedValue).matches("\\d+ kb"));
        assertEquals("0 files", text(screen, R.id.textViewVirusFilesFoundValue));

        // A fresh check screen scans again; this time the garbage row shows REMOVED and the rest
        // of the results, Clean Now included, is gone.
        screen = scan(openCheckScreen().getView());
        assertEquals(REMOVED, text(screen, R.id.textViewGarbageCollectedValue));
        for (int id : new int[] {R.id.textView7, R.id.textView9, R.id.textViewVirusFilesFoundValue, R.id.buttonCleanNow}) {
            assertEquals(View.GONE, screen.findViewById(id).getVisibility());
        }
    }

    @Test
    public void cleanNowShowsProgressThenTheRateNowPanelAndTellsTheHost() throws InterruptedException {
        Fragment fragment = openCheckScreen();
        View screen = scan(fragment.getView());
        screen.findViewById(R.id.buttonCleanNow).performClick();
        // The latest dialog carries the message that CustomProgressDialog.ctor sets.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(context.getString(R.string.cleaning_your_phone), shadowOf(progress).getMessage());

        // The dialog closes by itself once the cleaning work ends.
        waitUntil(() -> !progress.isShowing());
        assertEquals(View.GONE, screen.findViewById(R.id.avloadingIndicatorView).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.scrollViewResultsContainer).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.scrollViewLastContainer).getVisibility());

        MainActivity activity = (MainActivity) fragment.getActivity();
        FragmentManager fragments = activity.getSupportFragmentManager();
        // Going back and opening the check screen again shows the host was told of the clean: it
        // passes param1 true in the new fragment's arguments.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.buttonStart).performClick();
        fragments.executePendingTransactions();
        assertTrue(fragments.findFragmentById(R.id.rLFragmentContainer).getArguments().getBoolean("param1"));
    }

    @Test
    public void rateNowAsksAndYesOpensTheStore() {
        Fragment fragment = openCheckScreen();
        // Rate Now is tapped without a scan first; performClick fires the listener whatever the
        // button's visibility.
        View rateNow = fragment.getView().findViewById(R.id.buttonRateNow);
        rateNow.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to rate now to get free updates in future?", shadowOf(dialog).getMessage().toString());
        // No only dismisses the dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        rateNow.performClick();
        // On the second tap, Yes starts a VIEW intent at this package's store listing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=apps.apsum.com.phoneoptimizer", store.getDataString());
    }

    @Test
    public void infoPopsUpOnASpringAndCloses() {
        Fragment fragment = openCheckScreen();
        View info = fragment.getView().findViewById(R.id.imageViewInfoMessage);
        info.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View close = dialog.findViewById(R.id.buttonClose);
        // The close button's parent is the popup's content: its first child holds the info text,
        // and the spring drives its translation.
        ViewGroup content = (ViewGroup) close.getParent();
        assertEquals(context.getString(R.string.info_message), ((TextView) content.getChildAt(0)).getText().toString());
        // At rest on its end value 1, the spring maps the popup to a 1 px lift.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(-1f, content.getTranslationY(), 0.01f);

        // Close dismisses the dialog once its queued work has run.
        close.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // Closed mid-swing, then the screen is left while the spring still runs.
        info.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonClose).performClick();
        // Leaving mid-swing must not throw while the spring keeps ticking through 10 s of looper
        // time, and the fragment ends up removed.
        fragment.getActivity().onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(fragment.isAdded());
    }
}
