package com.dordavia.sling.ui;

import android.app.Dialog;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Base fragment whose click handler does nothing until a subclass overrides it.
 */
public class BaseFragment extends Fragment implements View.OnClickListener {

    @Override
    public void f1 () {
        super.f1();
        updateActivityState();
    }

    public void showDialog (Dialog dialog) {

        // A non-null z() that is not a PermissionActivity makes this cast throw. A null result
        // skips the call.
        PermissionActivity activity = (PermissionActivity) z();
        if (activity != null) {
            activity.dismissDialog(dialog);
        }
    }

    public void updateActivityState () {
        // instanceof is false for null as well, so any host type passes through without a call.
        if (z() != null && z() instanceof PermissionActivity) {
            ((PermissionActivity) z()).hideKeyboard();
        }
    }

    /**
     * False when z() is null or is finishing.
     */
    boolean isActivityAlive () {
        return z() != null && !z().isFinishing();
    }

    public void hideDialog (Dialog dialog) {
        PermissionActivity activity = (PermissionActivity) z();
        if (activity != null) {
            activity.showDialog(dialog);
        }
    }

    public void resetActivityState () {
        if (z() != null && z() instanceof PermissionActivity) {
            ((PermissionActivity) z()).showKeyboard();
        }
    }

    @Override
    public void onClick (View v) {

    }
}
