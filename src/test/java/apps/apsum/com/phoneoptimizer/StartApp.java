/*
 * Runs as a JUnit test so that a plain test command can drive the app from system properties and
 * print its screens. The activity field holds the most recently started activity. Each tap looks
 * up its label first in a showing dialog, then in that activity's window, and only when neither
 * has it, among posted notifications, whose tap intent then starts a new activity. After all taps,
 * print walks the visible view tree, and a summary lists any showing dialog, the latest toast, the
 * next started activity and each notification.
 */
package apps.apsum.com.phoneoptimizer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a phone does, through the manifest's launcher intent, with Robolectric as its
 * host, and prints what the screen shows. -Dlaunches=2 launches it twice. -Dpress="START,CHECK YOUR PHONE"
 * taps those buttons in turn (a dialog's first, or a notification by its title), letting the app
 * run for 10 s after each tap.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private Activity activity;

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launches property defaults to 1; each pass starts from the package's launcher intent
        // and goes through the full launch path again, with preferences kept from earlier passes.
        for (int i = 0; i < Integer.getInteger("launches", 1); i++) {
            start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        }
        ShadowNotificationManager notifications = shadowOf(
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // An unset press property splits into one empty label, which is skipped below. Labels are
        // compared exactly, so "START, CHECK YOUR PHONE" would look for " CHECK YOUR PHONE" with
        // its leading space.
        for (String label : System.getProperty("press", "").split(",")) {
            if (!label.isEmpty()) {
                System.out.println("> tap " + label);
                View view = find(dialogView(), label);
                // Searching the dialog first means its button wins over a view with the same label
                // behind it.
                view = view != null ? view : find(activity.getWindow().getDecorView(), label);
                if (view != null) {
                    view.performClick();
                }
                for (Notification notification : notifications.getAllNotifications()) {
                    // Only tried when no view matched; view is then set to the new window, so the
                    // not-on-screen note is skipped.
                    if (view == null && label.equals(shadowOf(notification).getContentTitle().toString())) {
                        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
                        start(intents[intents.length - 1]);
                        view = activity.getWindow().getDecorView();
                    }
                }
                if (view == null) {
                    System.out.println("  (not on screen)");
                }
                // Pumps the main looper every 10 ms for 10 s of wall time, so background work and
                // its posts can finish before the next tap.
                for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
                    Thread.sleep(10);
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
        }
        print(activity.getWindow().getDecorView());
        if (dialogView() != null) {
            System.out.println("-- dialog --");
            print(dialogView());
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
        }
        // peek leaves the started intent queued, so the second call returns the same one.
        if (shadowOf(activity).peekNextStartedActivity() != null) {
            System.out.println("-- started: " + shadowOf(activity).peekNextStartedActivity());
        }
        for (Notification notification : notifications.getAllNotifications()) {
            System.out.println("-- notification: " + shadowOf(notification).getContentTitle()
                    + " / " + shadowOf(notification).getContentText());
        }
    }

    /**
     * Builds whatever activity class the intent's component names, so a notification can reopen
     * its own target.
     */
    private void start(Intent intent) throws ClassNotFoundException {
        activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    /**
     * Only a dialog that is still showing counts; a dismissed latest dialog yields null.
     */
    private static View dialogView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    /**
     * Searches depth-first in child order and returns the first match. A view that is not VISIBLE
     * hides its whole subtree, so GONE and INVISIBLE buttons are never tapped.
     */
    private static View find(View view, String label) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (label.equals(text(view))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void print(View view) {
        if (view.getVisibility() == View.VISIBLE) {
            String text = text(view);
            if (text != null && !text.isEmpty()) {
                // Buttons print in brackets, other clickable views in parentheses and plain text
                // as it is; for example, a Button labelled START prints as [START].
                System.out.println(view instanceof Button ? "[" + text + "]" : view.isClickable() ? "(" + text + ")" : text);
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * TextViews, Buttons included, give their text; other views give their content description, or
     * null when none is set.
     */
    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        return view.getContentDescription() == null ? null : view.getContentDescription().toString();
    }
}
