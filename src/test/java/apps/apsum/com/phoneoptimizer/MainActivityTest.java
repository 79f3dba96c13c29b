/*
 * Launches MainActivity under Robolectric and checks what a launch leaves behind: the fragment
 * shown, the app_running launch counter, the rate notification, the rating dialog that an
 * "execute" extra brings up, and the START navigation with its back stack. Preferences and posted
 * notifications carry over between launches within one test, so calling launch several times is
 * enough to count launches.
 */
package apps.apsum.com.phoneoptimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import apps.apsum.com.phoneoptimizer.fragments.FragmentCheckYourPhone;
import apps.apsum.com.phoneoptimizer.fragments.FragmentStartScreen;
import apps.apsum.com.phoneoptimizer.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * setup() takes the activity through create, start, resume and visible; a null intent lets
     * Robolectric supply a default one.
     */
    private ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void launchShowsTheStartScreenAndCountsTheLaunchButNotARecreation() {
        ActivityController<MainActivity> controller = launch(null);
        MainActivity activity = controller.get();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.rLFragmentContainer);
        assertTrue(shown instanceof FragmentStartScreen);
        assertTrue(shown.getView().findViewById(R.id.buttonStart).isShown());
        // The launch counter in shared preferences reads 1 after the first launch.
        assertEquals(1, Utils.getSharedInt(activity, "app_running"));

        // Recreating, as on a rotation, must neither add a second fragment to the container nor
        // count another launch.
        activity = controller.recreate().get();
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.rLFragmentContainer)).getChildCount());
        assertEquals(1, Utils.getSharedInt(activity, "app_running"));
    }

    @Test
    public void theRateNotificationIsPostedOnTheSecondLaunchOnly() {
        ShadowNotificationManager notifications = shadowOf(
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // Robolectric starts each test with empty preferences, so this is the first launch, and it
        // posts nothing.
        launch(null);
        assertEquals(0, notifications.size());

        // The second launch posts a single notification with id 111.
        launch(null);
        assertEquals(1, notifications.size());
        Notification notification = notifications.getNotification(111);
        assertEquals(context.getString(R.string.notification_title), shadowOf(notification).getContentTitle());
        assertEquals(context.getString(R.string.notification_msg), shadowOf(notification).getContentText());
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), notification.sound);
        // The tap intent is the last one the PendingIntent saved; it reopens MainActivity with the
        // execute extra.
        Intent[] opened = shadowOf(notification.contentIntent).getSavedIntents();
        Intent tapped = opened[opened.length - 1];
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
        assertTrue(tapped.hasExtra("execute"));

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // After clearing, a third launch posts nothing, so only the second launch posts the
        // notification, not every launch after the first.
        launch(null);
        assertEquals(0, notifications.size());
    }

    @Test
    public void theNotificationsIntentAsksForARating() {
        // Carries the same extra as the notification's tap intent.
        Intent fromNotification = new Intent(context, MainActivity.class).putExtra("execute", "ratenow");
        ActivityController<MainActivity> controller = launch(fromNotification);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to rate this app to get free updates in future?",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // No dismisses the dialog without starting any activity.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        // Pausing, resuming and recreating must not raise the dialog again: the latest dialog is
        // still the dismissed one.
        controller.pause().resume().recreate();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

        controller = launch(new Intent(fromNotification).putExtra("execute", "ratenow"));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // On a second launch, Yes opens the store listing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        Intent store = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=apps.apsum.com.phoneoptimizer", store.getDataString());
    }

    @Test
    public void rateYesWithoutAStoreShowsAToast() {
        // With activity checking on, Robolectric fails startActivity for an intent that no
        // registered activity resolves. The store intent therefore cannot open, and the app
        // reports this with a toast whose expected text starts with a space.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        launch(new Intent(context, MainActivity.class).putExtra("execute", "ratenow"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(" Play store app not found on this device", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startOpensTheCheckScreenAndBackReturns() {
        MainActivity activity = launch(null).get();
        FragmentManager fragments = activity.getSupportFragmentManager();
        activity.findViewById(R.id.buttonStart).performClick();
        fragments.executePendingTransactions();
        Fragment check = fragments.findFragmentById(R.id.rLFragmentContainer);
        assertTrue(check instanceof FragmentCheckYourPhone);
        // The check screen's view enters with an animation.
        assertNotNull(check.getView().getAnimation());
        // The transaction went on the back stack, so Back pops it.
        assertEquals(1, fragments.getBackStackEntryCount());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, fragments.getBackStackEntryCount());
        assertTrue(fragments.findFragmentById(R.id.rLFragmentContainer) instanceof FragmentStartScreen);
    }
}
