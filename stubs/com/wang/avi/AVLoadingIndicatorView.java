// Stand-in for the loading indicator view of the com.wang.avi library, which no registry serves
// here. It is the platform's indeterminate ProgressBar spinner under the library's class name, so
// the layout inflates it and the code can hide it; it draws none of the library's indicators.
package com.wang.avi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class AVLoadingIndicatorView extends ProgressBar {

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
