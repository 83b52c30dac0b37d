/*
 * Dialog whose showResized sets the soft input mode to show the keyboard and resize the window,
 * then shows it; plain show() leaves the mode as it was.
 */
package com.dordavia.sling.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;

public class ResizableDialog extends Dialog {
    public ResizableDialog(Context context) {
        super(context);
    }

    public void showResized() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        super.show();
    }
}
