/*
 * Progress dialog with the dlg_progress layout, set in the constructor, so setMessage can always
 * find tvMessage and write into it.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.widget.TextView;

import com.dordavia.sling.R;

public class LoadingProgressDialog extends ResizableDialog {

    public LoadingProgressDialog(Context context) {
        super(context);
        setContentView(R.layout.dlg_progress);
    }

    public void setMessage(String message) {
        ((TextView) findViewById(R.id.tvMessage)).setText(message);
    }
}
