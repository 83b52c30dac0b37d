/*
 * Routes keyboard and dialog requests from a fragment to its hosting PermissionActivity, and does
 * nothing when the fragment has no activity. Whenever the fragment stops, the keyboard is hidden
 * through updateActivityState. Subclasses get an empty click handler, so they can pass themselves
 * as a listener and override only what they need.
 */
package com.dordavia.sling.ui;

import android.app.Dialog;
import android.view.View;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment implements View.OnClickListener {

    /**
     * Runs after super.onStop(), so the keyboard is hidden on every stop, including when the
     * fragment is only being replaced.
     */
    @Override
    public void onStop () {
        super.onStop();
        updateActivityState();
    }

    public void dismissDialog (Dialog dialog) {

        // A non-null getActivity() that is not a PermissionActivity makes this cast throw. A null result
        // skips the call.
        PermissionActivity activity = (PermissionActivity) getActivity();
        if (activity != null) {
            activity.dismissDialog(dialog);
        }
    }

    public void updateActivityState () {
        if (getActivity() != null && getActivity() instanceof PermissionActivity) {
            ((PermissionActivity) getActivity()).hideKeyboard();
        }
    }

    /**
     * False when getActivity() is null or is finishing.
     */
    boolean isFragmentActive () {
        return getActivity() != null && !getActivity().isFinishing();
    }

    /**
     * Mirrors dismissDialog: it casts the same way and skips the call when the fragment is
     * detached.
     */
    public void showDialog (Dialog dialog) {
        PermissionActivity activity = (PermissionActivity) getActivity();
        if (activity != null) {
            activity.showDialog(dialog);
        }
    }

    public void showKeyboard () {
        if (getActivity() != null && getActivity() instanceof PermissionActivity) {
            ((PermissionActivity) getActivity()).showKeyboard();
        }
    }

    /**
     * Left empty on purpose. Subclasses override it and can register themselves as listeners.
     */
    @Override
    public void onClick (View v) {

    }
}
