package apps.apsum.com.phoneoptimizer.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import apps.apsum.com.phoneoptimizer.R;

/**
 * The start screen. Activities that contain this fragment must implement the
 * {@link FragmentStartScreen.OnFragmentStartScreenInteractionListener} interface, which is told
 * when the start button is clicked.
 */
public class FragmentStartScreen extends Fragment implements View.OnClickListener {
    private OnFragmentStartScreenInteractionListener mListener;

    public FragmentStartScreen() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_start_screen, container, false);
        view.findViewById(R.id.buttonStart).setOnClickListener(this);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentStartScreenInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentStartScreenInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.onFragmentStartScreenButtonStartClick();
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to be told that the start button was clicked.
     */
    public interface OnFragmentStartScreenInteractionListener {
        void onFragmentStartScreenButtonStartClick();
    }
}
