package apps.apsum.com.phoneoptimizer.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apps.apsum.com.phoneoptimizer.R;
import apps.apsum.com.phoneoptimizer.utils.Utils;
import apps.apsum.com.phoneoptimizer.widgets.CustomProgressDialog;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;
import com.facebook.rebound.ui.Util;
import com.wang.avi.AVLoadingIndicatorView;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link FragmentCheckYourPhone.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link FragmentCheckYourPhone#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentCheckYourPhone extends Fragment implements View.OnClickListener {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";

    private AVLoadingIndicatorView mAVLoadingIndicatorView;
    private ImageView mImageViewInfoMessage;
    private Button mButtonCheckYourPhone;
    private RelativeLayout mRelativeLayoutScanningInProcess;
    private TextView mTextViewPercentage,mTextViewScanRunningOrNot, mTextViewLabelGarbage,mTextViewVirusFilesOfResultsView,mTextViewLabelVirus,mTextViewGarbageFactorsValueOfResultsView;
    private Animation mAnim;
    private ScrollView mScannedResultsContainer;
    private Button mButtonCleanNowOfResultsView,mButtonRateNow;
    private OnFragmentInteractionListener mListener;
    private int mProgressBarStatus = 0;
    /**
     * Created on the thread that builds the fragment, so posted runnables run on the UI thread and
     * may touch views.
     */
    private Handler mProgressBarHandler = new Handler();
    private long mFileSize = 0;
    private ScrollView mScrollViewLastContainer;
    private boolean mIsCleanedAlReady;
    private SpringRunnable runnable1;

    /**
     * Friction is very low compared with tension, so the popup spring swings past its target
     * several times before settling.
     */
    private static final SpringConfig SPRING_CONFIG = SpringConfig.fromOrigamiTensionAndFriction(40, 1);
    private Spring mSpring1;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @return A new instance of fragment FragmentCheckYourPhone.
     */
    public static FragmentCheckYourPhone newInstance(boolean param1) {
        // The flag travels in the arguments Bundle, which the framework restores on recreation;
        // that is why only the empty constructor is used.
        FragmentCheckYourPhone fragment = new FragmentCheckYourPhone();
        Bundle args = new Bundle();
        args.putBoolean(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentCheckYourPhone() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built without newInstance, and then the flag
        // stays false.
        if (getArguments() != null) {
            mIsCleanedAlReady = getArguments().getBoolean(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_fragment_check_your_phone, container, false);
        initialize(view);
        return view;
    }

    private void initialize(View view){
        mAVLoadingIndicatorView = (AVLoadingIndicatorView) view.findViewById(R.id.avloadingIndicatorView);
        mImageViewInfoMessage  = (ImageView) view.findViewById(R.id.imageViewInfoMessage);
        mButtonCheckYourPhone = (Button) view.findViewById(R.id.buttonCheckYourPhone);
        mRelativeLayoutScanningInProcess = (RelativeLayout) view.findViewById(R.id.rLScanningInProcessProgressBar);
        mTextViewPercentage = (TextView) view.findViewById(R.id.textViewPercentage);
        mTextViewScanRunningOrNot = (TextView) view.findViewById(R.id.textViewInfoStatus);
        mTextViewLabelGarbage = (TextView) view.findViewById(R.id.textView7);
        mTextViewLabelVirus = (TextView) view.findViewById(R.id.textView9);
        mAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slideup_anim);
        mScannedResultsContainer = (ScrollView) view.findViewById(R.id.scrollViewResultsContainer);
        mTextViewGarbageFactorsValueOfResultsView = (TextView) view.findViewById(R.id.textViewGarbageCollectedValue);
        mTextViewVirusFilesOfResultsView = (TextView) view.findViewById(R.id.textViewVirusFilesFoundValue);
        mButtonCleanNowOfResultsView = (Button) view.findViewById(R.id.buttonCleanNow);
        mScrollViewLastContainer = (ScrollView) view.findViewById(R.id.scrollViewLastContainer);
        mButtonRateNow = (Button) view.findViewById(R.id.buttonRateNow);
        // All four views share this listener; onClick tells them apart by id, so their ids must
        // differ.
        mImageViewInfoMessage.setOnClickListener(this);
        mButtonCheckYourPhone.setOnClickListener(this);
        mButtonCleanNowOfResultsView.setOnClickListener(this);
        mButtonRateNow.setOnClickListener(this);
    }

    public void onButtonPressed(Uri uri) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time when the host does not implement the callback, rather than
            // later on first use.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // resetValues checks for null, so a cleaning task that finishes after detach skips the
        // callback.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == mImageViewInfoMessage.getId()) {
            infoPopUp();
        } else if (v.getId() == mButtonCheckYourPhone.getId()) {
            checkYourPhoneNow();
        } else if(v.getId() == mButtonCleanNowOfResultsView.getId()) {
            // A new task is built for each click because an AsyncTask instance can be executed
            // only once.
            new StartCleaningTask(getActivity()).execute();
        } else if(v.getId() == mButtonRateNow.getId()) {
            showDialog();
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(boolean isCleanedAlReady);
    }

    // rate my app privately launch market
    private void launchMarket() {
        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), " Play store app not found on this device",
                    Toast.LENGTH_LONG).show();
        }
    }

    // rate my app in amazon store
    private void openAmazonRating() {
        Intent goToAppstore = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.amazon.com/gp/mas/dl/android" + getActivity().getPackageName()));
        goToAppstore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(goToAppstore);
    }


    // show dialog mehtod
    private void showDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage("Do you want to rate now to get free updates in future?")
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

    //hide views of check your phone state
    private void hideViewsOfCheckYourPhoneState() {
        mButtonCheckYourPhone.setVisibility(View.GONE);
        mTextViewScanRunningOrNot.setText(getText(R.string.title_scan_screen_scanning));
    }

    //hide views of results container
    private void hideViewsOfResultsContainer() {
        mTextViewVirusFilesOfResultsView.setVisibility(View.GONE);
        mButtonCleanNowOfResultsView.setVisibility(View.GONE);
        mTextViewLabelGarbage.setVisibility(View.GONE);
        mTextViewLabelVirus.setVisibility(View.GONE);
    }

    //hide views of progress bar
    private void hideViewsOfProgressBar() {
        mAVLoadingIndicatorView.setVisibility(View.GONE);
    }

    //hide results container
    private void hideViewOfResultContainer() {
        mScannedResultsContainer.setVisibility(View.GONE);
    }

    //show views of progress bar
    private void showViewsOfProgressBar() {
        mRelativeLayoutScanningInProcess.setVisibility(View.VISIBLE);
        mTextViewPercentage.setVisibility(View.VISIBLE);
    }

    //show views of initial state
    private void showViewsOfCheckYourPhoneState() {
        mButtonCheckYourPhone.setVisibility(View.VISIBLE);
        mTextViewScanRunningOrNot.setText(getText(R.string.title_start_screen_turn_analyzer));
    }

    // show last container view
    private void showViewOfLastRateNowContainer() {
        mScrollViewLastContainer.setVisibility(View.VISIBLE);
        mScrollViewLastContainer.startAnimation(mAnim);
    }

    //set visibilty after check your phone now click
    private void checkYourPhoneNow(){
        // Both counters are reset so that a repeated scan starts again from 0%.
        mProgressBarStatus = 0;
        mFileSize = 0;
        hideViewsOfCheckYourPhoneState();
        showViewsOfProgressBar();
        mTextViewPercentage.setText(mProgressBarStatus+"%");
        new Thread(new Runnable() {
            public void run() {
                // doSomeTasks adds one per pass up to 110, and each pass sleeps 85 ms, so the loop
                // runs 110 times, about 9.35 s. The label stops at 100%, and results show when the
                // value reaches 109, about 0.77 s after that.
                while (mProgressBarStatus < 110) {
                    mProgressBarStatus = doSomeTasks();
                    try {
                        Thread.sleep(85);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Each runnable gets the value of its own pass, so none is skipped or seen twice.
                    final int progress = mProgressBarStatus;
                    mProgressBarHandler.post(new Runnable() {
                        public void run() {
                            // A scan left running when the screen goes away updates nothing.
                            if (!isAdded()) {
                                return;
                            }
                            if(progress <= 100) {
                                mTextViewPercentage.setText(progress + "%");
                            }
                            if(progress == 109){
                                updateContentAfterScanning();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Caps at 110, the value that ends the scan loop.
     */
    public int doSomeTasks() {
        if(mFileSize < 110){
            mFileSize++;
        } return (int)mFileSize;
    }

    private void updateContentAfterScanning(){
        // Runs before cleanYourPhoneIfAllowed, so the stored count already includes this scan.
        // Each branch below rereads the same unchanged preferences.
        updatePhoneCleanerTriesInPredefinedTime();
        mAVLoadingIndicatorView.setVisibility(View.GONE);
        mScannedResultsContainer.setVisibility(View.VISIBLE);
        mScannedResultsContainer.startAnimation(mAnim);
        // 0 shows MB figures and 1 shows kb figures. 2, and 3 through the else branch, hide the
        // figures and show the removed message.
        if(cleanYourPhoneIfAllowed() == 0){
            mTextViewGarbageFactorsValueOfResultsView.setText(Utils.collectGarbageValue()+" MB");
            mTextViewVirusFilesOfResultsView.setText(Utils.collectVirusFiles()+ " files");
        } else if(cleanYourPhoneIfAllowed() == 2){
            mTextViewGarbageFactorsValueOfResultsView.setText("All bad files & garbage has been already removed");
            hideViewsOfResultsContainer();
        } else if(cleanYourPhoneIfAllowed() == 1) {
            mTextViewGarbageFactorsValueOfResultsView.setText(Utils.collectGarbageValueInKb() + " kb");
            mTextViewVirusFilesOfResultsView.setText(Utils.collectVirusFilesLess()+ " files");
        } else {
            mTextViewGarbageFactorsValueOfResultsView.setText("All bad files & garbage has been already removed");
            hideViewsOfResultsContainer();
        }
    }

    //shows a progress dialog for a fixed time, then resets the screen to the rate now container
    class StartCleaningTask extends AsyncTask<Void, Void, Void> {
        private final ProgressDialog progressDialog;

        public StartCleaningTask(Context ctx) {
            progressDialog = CustomProgressDialog.ctor(ctx);
        }

        /**
         * Runs on the UI thread before {@link #doInBackground}.
         *
         * @see #onPostExecute
         * @see #doInBackground
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        /**
         * Override this method to perform a computation on a background thread. The
         * specified parameters are the parameters passed to {@link #execute}
         * by the caller of this task.
         * <p/>
         * This method can call {@link #publishProgress} to publish updates
         * on the UI thread.
         *
         * @param params The parameters of the task.
         * @return A result, defined by the subclass of this task.
         * @see #onPreExecute()
         * @see #onPostExecute
         * @see #publishProgress
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Fixed 3 s pause; nothing is done in the background.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * <p>Runs on the UI thread after {@link #doInBackground}. The
         * specified result is the value returned by {@link #doInBackground}.</p>
         * <p/>
         * <p>This method won't be invoked if the task was cancelled.</p>
         *
         * @param result The result of the operation computed by {@link #doInBackground}.
         * @see #onPreExecute
         * @see #doInBackground
         * @see #onCancelled(Object)
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismissed so that its window goes. After a recreation the old activity has already
            // removed it, and dismiss would throw.
            if (isAdded()) {
                progressDialog.dismiss();
            }
            // Runs on the UI thread, so resetValues may change views. It is skipped if the task
            // was cancelled.
            resetValues();
        }
    }

    private void resetValues(){
        // Reported to the host, which passes it into the next instance through newInstance.
        mIsCleanedAlReady = true;
        if(mListener != null){
            mListener.onFragmentInteraction(mIsCleanedAlReady);
        }
        mProgressBarStatus = 0;
        mFileSize = 0;
        hideViewsOfProgressBar();
        hideViewOfResultContainer();
        showViewOfLastRateNowContainer();
    }

    /**
     * Returns the stored scan count (1–3) while still inside the blocking window, and 0 otherwise.
     * For example, with a count of 0 saved, three scans inside the window return 1, 2 and 3.
     */
    private int cleanYourPhoneIfAllowed(){
        int result = 0;
        long savedTime =  Utils.getSharedLong(getActivity(), "currentTimeLong");
        long currentTimeLong = System.currentTimeMillis();
        long passedTimeFromAllowedTime = currentTimeLong - savedTime;
        if(passedTimeFromAllowedTime < Utils.getBlockingTime() && Utils.getSharedInt(getActivity(), "noOfClicks") <= 3){
            result = Utils.getSharedInt(getActivity(), "noOfClicks");
        }
        return result;
    }

    /** if someone try to clean phone greater then 3 times before time out expiration or click in starting screen than get error
     message**/
    private void updatePhoneCleanerTriesInPredefinedTime(){
        int clickNo = Utils.getSharedInt(getActivity(), "noOfClicks");
        long currentTimeLong = System.currentTimeMillis();
        long start = Utils.getSharedLong(getActivity(), "currentTimeLong");
        long passedTimeFromAllowedTime = currentTimeLong - start;
        // The window is measured from the last saved scan, and each counted scan moves it forward.
        // A scan after the window resets the count to 0.
        if(passedTimeFromAllowedTime < Utils.getBlockingTime()){
            clickNo++;
        } else{
            clickNo = 0;
        }
        // A fourth scan gives 4 and is not saved, so the count stays at 3. The timestamp then
        // stops moving, and the window ends one blocking time after the third scan.
        if(clickNo <= 3){
            Utils.setSharedLong(getActivity(), "currentTimeLong", currentTimeLong);
            Utils.setSharedInt(getActivity(), "noOfClicks", clickNo);
        }
    }

    private void infoPopUp() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View myView = inflater.inflate(R.layout.dialog_message_info, null);
        // dialog box
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);
        Button buttonClose = (Button) myView.findViewById(R.id.buttonClose);

        // setup system springs
        SpringSystem mSpringSystem = SpringSystem.create();

        // setup spring one
        // create a new spring by id and setting config
        mSpring1 = mSpringSystem.createSpring();
        mSpring1.setSpringConfig(SPRING_CONFIG);
        mSpring1.addListener(new ViewSpringListener(myView));

        // create runnable to update springs
        runnable1 = new SpringRunnable(mSpring1);

        // handler for posting to spring
        Handler springHandler = new Handler();

        // A new spring's end value is 0, so this single run sets it to 1 and starts the popup
        // animation.
        springHandler.post(runnable1);


        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(myView);
        dialog.show();
    }


    /** render is a method that actually maps the value of the
     * Spring to Y-scale and Y-translation values allowing for
     * the expanding Header View Cell
     *
     * @param v
     * @param spring
     */

    private void render(View v, Spring spring) {
        Resources r = v.getResources();

        // expand the height of view 1 using transform
        // get spring's current value
        double value = spring.getCurrentValue();

        // map value from 1, 0 to 1, 0 yielding Y-scale
        float yScale = (float) SpringUtil.mapValueFromRangeToRange(value, 0, 1, 1, 0);
        // The mapping gives 1 − value: 0 → 1, 0.4 → 0.6 (clamped to 1), and −0.2 → 1.2. The view
        // only stretches when the spring swings below 0.
        yScale = Math.max(yScale, 1f);
        v.setScaleY(yScale);

        // map value from 0.5, 1 to dpToPx(80f), 1 yielding Y-translation
        float translate = (float)
                SpringUtil.mapValueFromRangeToRange(value, 0.5, 1, Util.dpToPx(80, r), 1);
        v.setTranslationY(-translate);
    }

    // SpringRunnable class to update springs with an end value
    public class SpringRunnable implements Runnable {
        Spring _spring;

        SpringRunnable(Spring s) {
            _spring = s;
        }

        public void run() {
            // Each run reverses the target, so posting it again would close the animation back
            // toward 0.
            if (_spring.getEndValue() == 0) {
                _spring.setEndValue(1);
            } else {
                _spring.setEndValue(0);
            }
        }
    }


    //Spring Listener
    public class ViewSpringListener implements SpringListener {
        View _view;

        ViewSpringListener(View v) {
            _view = v;
        }

        /**
         * Called on every spring frame, so render runs many times per animation.
         */
        public void onSpringUpdate(Spring s) {
            // render view with new Spring
            render(_view, s);
        }

        @Override
        public void onSpringAtRest(Spring spring) {
        }

        @Override
        public void onSpringActivate(Spring spring) {
        }

        @Override
        public void onSpringEndStateChange(Spring spring) {
        }
    }
}
