package com.dordavia.sling.ui;

import android.app.Dialog;
import android.content.Context;

public class ResizableDialog extends Dialog {
    public ResizableDialog(Context context) {
        super(context);
    }

    /**
     * The soft input mode is set before super.show(), so the window opens with it.
     */
    public void showResized() {
        getWindow().setSoftInputMode(4);
        super.show();
    }
}
