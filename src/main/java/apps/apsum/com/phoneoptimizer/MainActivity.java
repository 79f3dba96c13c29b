/*
 * Hosts the app's screens as fragments in one container and offers a prompt to rate the app. A
 * fresh launch adds the start screen, bumps a stored launch counter and may post a notification.
 * When the start screen's button is pressed, the check-your-phone fragment is stacked on top and
 * given the cleaned flag that the same fragment type last reported back. Tapping the notification
 * reopens this activity with an "execute" extra, which onResume turns into the rating dialog,
 * whose YES opens the store listing.
 */
package apps.apsum.com.phoneoptimizer;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.NotificationCompat;
import android.view.View;
import android.widget.Toast;

import apps.apsum.com.phoneoptimizer.fragments.FragmentCheckYourPhone;
import apps.apsum.com.phoneoptimizer.fragments.FragmentStartScreen;
import apps.apsum.com.phoneoptimizer.utils.Utils;

public class MainActivity extends FragmentActivity implements
        View.OnClickListener, FragmentStartScreen.OnFragmentStartScreenInteractionListener,
        FragmentCheckYourPhone.OnFragmentInteractionListener {
    private NotificationManager myNotificationManager;
    /**
     * Notification id used by notify, so posting again with the same id replaces the earlier
     * notification instead of adding a second one.
     */
    private int notificationIdOne = 111;
    private static final int NOTIFY_ME_ID = 1337;
    /**
     * Starts false and changes only through onFragmentInteraction; each new check fragment
     * receives its current value.
     */
    private boolean mIsCleanedAlReady;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A recreated activity gets its fragments back from the saved state, and is not a launch.
        if (savedInstanceState == null) {
            addFragmentStartScreen(false);
            // The launch counter must be incremented before displayNotificationOne reads it.
            Utils.setSharedInt(this, "app_running", Utils.getSharedInt(this, "app_running") + 1);
            displayNotificationOne();
        }
    }

    @Override
    public void onClick(View v) {

    }


    /**
     * Uses add, not replace. On launch it is called with false, so Back from the start screen
     * leaves the activity instead of emptying the container.
     */
    private void addFragmentStartScreen(boolean stackThere) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        FragmentStartScreen mFragmentStartScreen = new FragmentStartScreen();
        if (stackThere) {
            fragmentTransaction.addToBackStack(null);
        }
        fragmentTransaction.add(R.id.rLFragmentContainer, mFragmentStartScreen);
        fragmentTransaction.commit();
    }

    /**
     * The animation order is enter, exit, pop-enter, pop-exit. Because the fragment is added with
     * a back stack entry, Back pops it and shows the start screen that stayed underneath.
     */
    private void addFragmentCheckYourPhone(boolean stackThere) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        FragmentCheckYourPhone mFragmentCheckYourPhone = FragmentCheckYourPhone.newInstance(mIsCleanedAlReady);
        if (stackThere) {
            fragmentTransaction.setCustomAnimations(R.anim.righttoleft_anim, R.anim.pullright_anim, R.anim.righttoleft_anim, R.anim.pullright_anim);
            fragmentTransaction.addToBackStack(null);
        }
        fragmentTransaction.add(R.id.rLFragmentContainer, mFragmentCheckYourPhone);
        fragmentTransaction.commit();
    }


    @Override
    public void onFragmentStartScreenButtonStartClick() {
        // True, so the check screen animates in and Back returns to the start screen.
        addFragmentCheckYourPhone(true);
    }

    @Override
    public void onFragmentInteraction(boolean isCleanedAlReady) {
        this.mIsCleanedAlReady = isCleanedAlReady;
    }
    //rate my app privately launch market
    private void launchMarket() {
        // ACTION_VIEW on this URI needs an installed store app to handle it. Without one,
        // startActivity throws ActivityNotFoundException, which becomes a toast.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, " Play store app not found on this device",
                    Toast.LENGTH_LONG).show();
        }
    }

    // show dialog mehtod
    private void showDialog() {
        new AlertDialog.Builder(this)
                .setMessage("Do you want to rate this app to get free updates in future?")
                .setPositiveButton("YES",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                launchMarket();
                                dialog.dismiss();
                            }
                        }
                )
                .setNegativeButton("NO",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                )
                .show();
    }

    //notification method
    protected void displayNotificationOne() {
        // Posts only on the launch that makes the counter exactly 2. A count of 1, or 3 and above,
        // posts nothing, so the prompt appears at most once per stored count.
        if (Utils.getSharedInt(this, "app_running") == 2) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setContentTitle(getString(R.string.notification_title));
            mBuilder.setContentText(getString(R.string.notification_msg));
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
            Intent resultIntent = new Intent(this, MainActivity.class);
            // onResume checks for this extra to decide whether to show the rating dialog.
            resultIntent.putExtra("execute", "ratenow");
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            // Adds the parent activities declared for MainActivity, so Back from a
            // notification-opened screen follows that hierarchy.
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            // With FLAG_ONE_SHOT the pending intent can be sent only once.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT);
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSound(alarmSound);
            mBuilder.setContentIntent(resultPendingIntent);
            myNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The manager is fetched here, the only place this field is assigned.
            myNotificationManager.notify(notificationIdOne, mBuilder.build());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The extra is removed once shown, so a later resume or a recreation does not ask again.
        if (getIntent().hasExtra("execute")) {
            getIntent().removeExtra("execute");
            showDialog();
        }
    }


}
