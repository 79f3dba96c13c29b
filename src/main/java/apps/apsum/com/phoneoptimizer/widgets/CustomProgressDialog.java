/*
 * Builds the dialog through the static ctor factory, since the constructor is private, and sets
 * its message from the cleaning_your_phone string before returning it without showing it.
 */
package apps.apsum.com.phoneoptimizer.widgets;

import android.app.ProgressDialog;
import android.content.Context;

import apps.apsum.com.phoneoptimizer.R;

/**
 * The spinner dialog shown while the phone is being cleaned.
 */
public class CustomProgressDialog extends ProgressDialog {

    private CustomProgressDialog(Context context) {
        super(context);
    }

    public static ProgressDialog ctor(Context context) {
        ProgressDialog dialog = new CustomProgressDialog(context);
        dialog.setMessage(context.getString(R.string.cleaning_your_phone));
        return dialog;
    }
}
