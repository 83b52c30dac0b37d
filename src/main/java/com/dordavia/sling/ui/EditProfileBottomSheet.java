/*
 * Lets the signed-in user edit their full name and display name and replace or remove their
 * profile photo, inside a bottom sheet. onCreate loads the session user and sets hasProfilePhoto.
 * onCreateView subscribes to event channel 8 and wires the fields. Next validates the fields and
 * posts an edit request through LoginController, and the result comes back later through
 * eventNotify, which closes the loading dialog and reports to the EditProfileCallback. A photo
 * from the gallery or camera goes through a preview activity and then into an S3 upload watched by
 * ProfilePhotoUploadListener, while removal deletes the S3 object on a background thread; both
 * flows share photoPath and hasProfilePhoto.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.api.S3FileTransferHelper;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.media.MediaUtils;
import com.dordavia.sling.model.UpdateUserProfilePic;
import com.dordavia.sling.model.UpdateUserProfileRequestResponse;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.util.BackgroundHandler;
import com.dordavia.sling.util.FileUtils;
import com.dordavia.sling.util.ImageUtils;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.S3Utils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.textfield.TextInputLayout;

import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;
import core.framework.common.logging.Logger;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;

/**
 * One onClick handles the sheet's buttons and also those of the media picker and the confirmation
 * dialog, because this fragment is passed to both as their click listener.
 */
@SuppressWarnings("ALL")
public class EditProfileBottomSheet extends BottomSheetDialogFragment implements View.OnClickListener, EventListener {
    /**
     * Used as the confirmation dialog's action id and read back from the positive button's tag in
     * onClick; the three request codes differ so onActivityResult can route each result.
     */
    private static final int ACTION_REMOVE_PROFILE_PHOTO = 1053;
    private static final int REQUEST_CODE_PICK_PHOTO = 1020;
    private static final int REQUEST_CODE_TAKE_PHOTO = 1031;
    private static final int REQUEST_CODE_PROFILE_PHOTO_PREVIEW = 1042;
    /**
     * Same key for passing the camera target path out and for reading the preview's chosen path
     * back.
     */
    private static final String EXTRA_IMAGE_PATH = "EXTRA_IMAGE_PATH";

    private View rootView;
    private EditProfileCallback editListener;
    private EditText fullNameEditText;
    private EditText userNameEditText;
    private Button nextButton;
    private ResizableDialog mediaPickerDialog;
    private ConfirmationDialog confirmDialog;
    /**
     * Holds, at different times, the gallery file path, the camera target path or the path
     * returned by the preview; the upload listener later decodes and moves whatever it holds.
     */
    private String photoPath;
    private UtterUser user;
    /**
     * Decides whether the media picker offers the remove-photo option.
     */
    private boolean hasProfilePhoto;
    private TextInputLayout fullNameLayout;
    private TextInputLayout userNameLayout;
    private RelativeLayout progressLayout;
    private CircleImageView profileImageView;
    private LoadingProgressDialog loadingDialog;

    /**
     * Shared by both name fields, so editing either one re-evaluates the Next button.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {


        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateNextButtonState();
        }
    };

    /**
     * Both values are trimmed first, so a field holding only spaces counts as blank: "Ann" plus "
     * " leaves Next disabled at alpha 0.5.
     */
    private void updateNextButtonState() {
        String fullName = fullNameEditText.getText().toString().trim();
        String userName = userNameEditText.getText().toString().trim();

        boolean enabled = StringUtils.isNotBlank(fullName) && StringUtils.isNotBlank(userName);
        nextButton.setAlpha(enabled ? 1.0f : 0.5f);
        nextButton.setEnabled(enabled);
    }

    private void unregisterEventListener() {
        EventCenter.getInstance().getChannel(8).unregister(this);
    }

    /**
     * The cast needs the layout to use the app's own EditText view, whose focusChangeListener
     * field carries the validation.
     */
    private void setupUserNameField() {
        userNameLayout = (TextInputLayout) rootView.findViewById(R.id.tlUserName);

        userNameEditText = (EditText) rootView.findViewById(R.id.etUserName);

        //add the focus listener for name field
        com.dordavia.sling.ui.utils.views.EditText editText =
                (com.dordavia.sling.ui.utils.views.EditText) userNameEditText;

        // Validates only on losing focus, so typing never shows an error midway.
        editText.focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                //validate once the field loses focus
                if (!hasFocus) {
                    String displayName = userNameEditText.getText().toString();

                    if (StringUtils.isNotBlank(displayName)) {
                        // A positive return is a string resource id for the error message; zero or
                        // less means the name passed.
                        int displayNameError = LoginController.getInstance().validateUsername(displayName);
                        if (displayNameError > 0) {
                            userNameLayout.setError(getString(displayNameError));
                            return;
                        }
                    }
                    // Reached when the field is blank or valid, so a stale error is cleared.
                    userNameLayout.setError(null);
                }
            }
        };
        // Prefilled before setupViews attaches textWatcher, so this setText does not run
        // updateNextButtonState yet.
        userNameEditText.setText(user.getDisplayName());

    }

    /**
     * Mirrors setupUserNameField, except that full-name validation is a yes/no check with one
     * fixed error message.
     */
    private void setupFullNameField() {
        fullNameLayout = (TextInputLayout) rootView.findViewById(R.id.tlFullName);
        fullNameEditText = (EditText) rootView.findViewById(R.id.etFullName);

        //add the focus listener for name field
        com.dordavia.sling.ui.utils.views.EditText editText =
                (com.dordavia.sling.ui.utils.views.EditText) fullNameEditText;

        editText.focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                //validate once the field loses focus
                if (hasFocus) {
                    //pass
                } else {
                    String fullName = fullNameEditText.getText().toString();
                    if (StringUtils.isNotBlank(fullName)) {
                        // Blank input skips this check and only clears the error; blank names are
                        // instead blocked by the disabled Next button.
                        if (!LoginController.getInstance().isValidFullName(fullName)) {
                            fullNameLayout.setError(getString(R.string.error_invalid_full_name_format));
                            return;
                        }
                    }
                    fullNameLayout.setError(null);

                }
            }
        };
        // Also runs before textWatcher is attached.
        fullNameEditText.setText(user.getFullName());
    }

    private void registerEventListener() {
        // Must use the same channel as unregisterEventListener, or this fragment stays subscribed
        // after onDetach.
        EventCenter.getInstance().getChannel(8).register(this, 1000);
    }

    /**
     * Order matters: both fields must exist before the watcher is attached, and nextButton must
     * exist before the final updateNextButtonState call sets the initial enabled state.
     */
    private void setupViews() {
        setupFullNameField();
        setupUserNameField();
        nextButton = (Button) rootView.findViewById(R.id.btnNext);
        nextButton.setOnClickListener(this);
        progressLayout = (RelativeLayout) rootView.findViewById(R.id.rlProfilePicLoading);
        profileImageView = (CircleImageView) rootView.findViewById(R.id.ivProfile);
        profileImageView.setOnClickListener(this);
        rootView.findViewById(R.id.btnUpdatePhoto).setOnClickListener(this);

        userNameEditText.addTextChangedListener(textWatcher);
        fullNameEditText.addTextChangedListener(textWatcher);

        //initialize the loading dialog
        loadingDialog = new LoadingProgressDialog(rootView.getContext());
        loadingDialog.setMessage(rootView.getContext().getString(R.string.str_progress_update_profile_msg));
        loadingDialog.setCancelable(false);
        // Sets the button's state for the prefilled values, since the setText calls ran before the
        // watcher was attached.
        updateNextButtonState();
    }

    /**
     * Shows the spinner, cancels pending upload retries and deletes the S3 object off the UI
     * thread. On success it clears the shown image, the local photo files and photoPath, then
     * reports the change with flag 0. On failure it keeps hasProfilePhoto true so the remove
     * option stays offered.
     */
    private void removeProfilePhoto() {

        progressLayout.setVisibility(View.VISIBLE);

        //Cancel any scheduled retries
        LoginController.getInstance().cancelProfilePicRetry();

        // Captured once on the UI thread and used for every later runOnUiThread call from the
        // background task.
        final Activity activity = getActivity();
        (new BackgroundHandler()).post(new Runnable() {
            @Override
            public void run() {


                // Same key, profile folder plus user id, that the upload in onActivityResult
                // writes to.
                boolean response = S3Utils.deleteFile(S3FileTransferHelper.getInstance()
                        .getProfileFolder() + user.getId());
                // The spinner is hidden whether or not the delete succeeded.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressLayout.setVisibility(View.GONE);
                    }
                });
                if (response) {
                    //if we have deleted it on S3 then i.e user doesn't have profile photo
                    hasProfilePhoto = false;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            profileImageView.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(),
                                    android.R.color.transparent));
                            UiUtils.showToastMessage(activity.getString(R.string.msg_profile_pic_removed));
                        }
                    });
                    photoPath = null;
                    // Reads a fresh user from the session to get the stored photo path.
                    if (UserSessionManager.getInstance().getUserName() != null) {
                        UtterUser user = UserSessionManager.getInstance().getUser(UserSessionManager.getInstance().getUserName());
                        //delete actual profile photo
                        if (user.getProfilePhotoPath() != null) {
                            String actualPhotoPath = user.getProfilePhotoPath();
                            File actualFile = new File(actualPhotoPath);
                            if (actualFile.exists()) {
                                actualFile.delete();
                            }

                            //log a event
                            EventLogger.notifyEvent(8, 103, user.getId());
                        }
                    }
                    //delete temporary location path
                    File actualFile = new File(StoragePaths.getProfileTempDir());
                    if (actualFile.exists()) {
                        actualFile.delete();
                    }

                    // Flag 0 here versus 1 after a completed upload tells LoginController which
                    // change to send.
                    LoginController.getInstance().uploadProfilePic(new UpdateUserProfilePic(UserSessionManager.getInstance()
                            .getUserName(), 0));
                } else {
                    hasProfilePhoto = true;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UiUtils.showToastMessage(activity.getString(R.string.msg_profile_pic_remove_failed));
                        }
                    });
                }
            }

        });

    }


    /**
     * The dialog is given this fragment as listener; its positive button is handled in onClick
     * under btnPositive.
     */
    private void showConfirmDialog(int messageStringId, boolean cancelable) {
        confirmDialog = new ConfirmationDialog(getActivity(), ACTION_REMOVE_PROFILE_PHOTO,
                getString(messageStringId), getString(R.string.yes_cap),
                getString(R.string.no_cap), cancelable, this);
        confirmDialog.show();
    }

    /**
     * The preview's result returns as REQUEST_CODE_PROFILE_PHOTO_PREVIEW, carrying the final path
     * under EXTRA_IMAGE_PATH.
     */
    private void openImagePreview() {
        Intent intent = new Intent(getActivity(), ScrAddProfileImagePreview.class);
        intent.putExtra("mediaPath", photoPath);
        startActivityForResult(intent, REQUEST_CODE_PROFILE_PHOTO_PREVIEW);
    }

    /**
     * A new dialog is built on each call; its gallery, camera and remove buttons all route to
     * onClick.
     */
    private void showMediaPickerDialog() {
        mediaPickerDialog = new ResizableDialog(getActivity());
        mediaPickerDialog.setContentView(R.layout.dlg_media_picker);
        mediaPickerDialog.findViewById(R.id.btnFromGallery).setOnClickListener(this);
        mediaPickerDialog.findViewById(R.id.btnCaptureImage).setOnClickListener(this);
        mediaPickerDialog.setCanceledOnTouchOutside(true);

        //show or hide remove profile photo option
        View divider = mediaPickerDialog.findViewById(R.id.vDiv);
        Button btnRemovePhoto = (Button) mediaPickerDialog.findViewById(R.id.btnRemovePhoto);

        // The remove button's listener is set or cleared together with its visibility.
        if (hasProfilePhoto) {
            divider.setVisibility(View.VISIBLE);
            btnRemovePhoto.setVisibility(View.VISIBLE);
            btnRemovePhoto.setOnClickListener(this);
        } else {
            divider.setVisibility(View.GONE);
            btnRemovePhoto.setVisibility(View.GONE);
            btnRemovePhoto.setOnClickListener(null);
        }

        mediaPickerDialog.show();
    }

    /**
     * Validates both fields, then builds a request listing only the fields that changed. Example:
     * stored full name "Ann Lee" and field "Ann Li" adds KEY_FULL_NAME to the updates; an
     * unchanged value adds nothing.
     */
    private void saveProfile() {

        //check if there is really any change in the fields
        UpdateUserProfileRequestResponse request = new UpdateUserProfileRequestResponse();
        request.setUserName(user.getId());
        request.setFullName(fullNameEditText.getText().toString().trim());

        // Both checks run before returning, so both fields can show their errors at once.
        boolean valid = true;
        if (!LoginController.getInstance().isValidFullName(request.getFullName())) {
            fullNameLayout.setError(getString(R.string.error_invalid_full_name_format));
            valid = false;
        }

        request.setDisplayName(userNameEditText.getText().toString().trim());

        // An empty display name is accepted only when the stored one was already blank.
        if (StringUtils.isEmpty(request.getDisplayName())) {
            if (StringUtils.isNotBlank(user.getDisplayName())) {
                userNameLayout.setError(getString(R.string.error_invalid_username_cannot_be_empty));
                valid = false;
            }
        } else {
            int displayNameError = LoginController.getInstance().validateUsername(request.getDisplayName());
            if (displayNameError > 0) {
                userNameLayout.setError(getString(displayNameError));
                valid = false;
            }
        }

        if (!valid) {
            return;
        }

        // The loading dialog is shown only once validation passes; eventNotify dismisses it.
        showDialog(loadingDialog);
        boolean fullNameDeleted = false;
        boolean displayNameDeleted = false;
        if (StringUtils.isNotBlank(user.getFullName()) && StringUtils.isEmpty(request.getFullName())) {
            request.addIsToBeDeleted("KEY_FULL_NAME");
            fullNameDeleted = true;
        }

        // A non-blank value equal to the stored one is not an update: "Ann Lee" against "Ann Lee"
        // adds nothing.
        boolean isFullNameUpdated = StringUtils.isNotBlank(request.getFullName())
                && !request.getFullName().equals(user.getFullName());
        if (isFullNameUpdated && !fullNameDeleted) {
            request.addIsToBeUpdated("KEY_FULL_NAME");
        }

        if (StringUtils.isNotBlank(user.getDisplayName()) && StringUtils.isEmpty(request.getDisplayName())) {
            request.addIsToBeDeleted("KEY_DISPLAY_NAME");
            displayNameDeleted = true;
        }

        boolean isDisplayNameUpdated = StringUtils.isNotBlank(request.getDisplayName())
                && !request.getDisplayName().equals(user.getDisplayName());

        if (isDisplayNameUpdated && !displayNameDeleted) {
            request.addIsToBeUpdated("KEY_DISPLAY_NAME");
        }
        // Asynchronous; the outcome arrives as an event in eventNotify.
        LoginController.getInstance().postEditProfile(request);
    }

    /**
     * Gallery and camera results go to the preview; the preview result starts the upload. A
     * cancelled camera deletes its target file.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK == resultCode) {

            switch (requestCode) {
                case REQUEST_CODE_PICK_PHOTO:
                    //Gallery photo selected
                    Uri uri = data.getData();
                    // The content Uri is resolved to a file path; an empty result or a missing
                    // file stops with a toast before the preview opens.
                    photoPath = MediaUtils.getPathFromUri(getContext(), uri);

                    if (StringUtils.isEmpty(photoPath)) {
                        UiUtils.showToastWithGravity(getString(R.string.error_something_went_wrong),
                                Toast.LENGTH_SHORT, Gravity.CENTER);
                        return;
                    }


                    File file = new File(photoPath);
                    if (!file.exists()) {
                        UiUtils.showToastWithGravity(getString(R.string.msg_file_does_not_exist),
                                Toast.LENGTH_SHORT, Gravity.CENTER);
                        return;
                    }

                    openImagePreview();
                    break;

                case REQUEST_CODE_TAKE_PHOTO:
                    // photoPath already holds the camera target set in onClick before the camera
                    // was launched.
                    openImagePreview();
                    break;

                case REQUEST_CODE_PROFILE_PHOTO_PREVIEW:
                    // While this spinner is visible, onClick refuses to open the media picker.
                    progressLayout.setVisibility(View.VISIBLE);
                    photoPath = data.getStringExtra(EXTRA_IMAGE_PATH);
                    //Cancel any scheduled retries
                    LoginController.getInstance().cancelProfilePicRetry();

                    TransferListener transferListener = new ProfilePhotoUploadListener();

                    // A -1 return means the transfer did not start; the listener is then called
                    // directly with FAILED, so the failure toast and spinner hiding run as for a
                    // failed upload.
                    if (S3FileTransferHelper.getInstance().uploadFile(photoPath,
                            S3FileTransferHelper.getInstance().getProfileFolder() +
                                    user.getId(), transferListener, null) == -1) {
                        transferListener.onStateChanged(-1, TransferState.FAILED);
                    }
                    break;
            }

        } else if (Activity.RESULT_CANCELED == resultCode) {
            //Camera was cancelled
            if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
                //If camera was cancelled then delete the file path
                File file = new File(photoPath);
                file.delete();
            }
        }
    }


    /*
    Test whether we have profile photo
     */

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing or unreadable stored photo makes decodeBitmap return null, which leaves
        // hasProfilePhoto false; the 50 by 50 decode only tests whether a photo exists.
        user = UserSessionManager.getInstance().getUser(UserSessionManager.getInstance().getUserName());
        Bitmap bitmap = ImageUtils.decodeBitmap(user.getProfilePhotoPath(), 50, 50);
        if (bitmap != null) {
            hasProfilePhoto = true;
        }
    }

    /**
     * Dialogs go through the PermissionActivity host. This does nothing when getActivity() returns null.
     */
    public void dismissDialog(Dialog dialog) {
        // The host activity must be a PermissionActivity, or this cast throws.
        PermissionActivity activity = (PermissionActivity) getActivity();
        if (activity != null) {
            activity.dismissDialog(dialog);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_bottomsheet_editprofile, null);
        // Paired with unregisterEventListener in onDetach.
        registerEventListener();
        setupViews();
        return rootView;
    }

    /**
     * Optional; every use checks for null.
     */
    public void setEditListener(EditProfileCallback editListener) {
        this.editListener = editListener;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unregisterEventListener();
    }

    /**
     * Same host routing as dismissDialog; nothing is shown when getActivity() returns null.
     */
    public void showDialog(Dialog dialog) {
        PermissionActivity activity = (PermissionActivity) getActivity();
        if (activity != null) {
            activity.showDialog(dialog);
        }
    }

    /**
     * Hops to the UI thread for every handled event. 105 closes the loading dialog and reports
     * success; 106 and 107 close it and report different error messages; 205 shows a
     * username-taken error. Returns 1 for 105, 106 and 205, 2 for 107, and 3 for any other id.
     */
    @Override
    public int eventNotify(int eventID, Object argument) {
        switch (eventID) {
            case 105:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(loadingDialog);
                        if (editListener != null) {
                            editListener.onUpdateSuccess();
                        }
                    }
                });
                return 1;
            case 106:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        dismissDialog(loadingDialog);
                        if (editListener != null) {
                            editListener.onUpdateError(getString(R.string.error_profile_update_failed));
                        }

                    }
                });
                return 1;
            case 107:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        dismissDialog(loadingDialog);
                        if (editListener != null) {
                            editListener.onUpdateError(getString(R.string.error_user_does_not_exist));
                        }

                    }
                });
                return 2;
            case 205:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only dismissed if still showing; the sheet stays open so the user can
                        // change the name.
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            Logger.log(Log.INFO, "FrgBottomSheetEditProfile", "Dismissing dialog");
                            dismissDialog(loadingDialog);
                        }
                        userNameLayout.setError(getString(R.string.error_username_already_exists));
                    }
                });
                return 1;
            default:
                return 3;
        }
    }

    /**
     * On show, the sheet is fully expanded and skips the collapsed state, so a swipe down hides it
     * in one step.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;

                FrameLayout bottomSheet = (FrameLayout) d.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
                BottomSheetBehavior.from(bottomSheet).setSkipCollapsed(true);
                BottomSheetBehavior.from(bottomSheet).setHideable(true);
            }
        });
        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNext:

                if (NetworkUtils.isConnected()) {
                    saveProfile();
                } else {
                    UiUtils.showToastResource(R.string.msg_not_connected_to_internet_and_retry, Toast.LENGTH_SHORT);
                }
                break;

            case R.id.btnPositive:
                // The tag carries the action id, so only the remove-photo confirmation triggers
                // removal here.
                int alertEventId = (int) v.getTag();

                if (alertEventId == ACTION_REMOVE_PROFILE_PHOTO) {
                    confirmDialog.dismiss();
                    removeProfilePhoto();
                }
                break;

            case R.id.ivProfile:
            case R.id.btnUpdatePhoto:
                // A visible spinner means an upload or removal is in progress, so the picker is
                // blocked until it ends.
                if (progressLayout.getVisibility() != View.VISIBLE) {
                    showMediaPickerDialog();
                }
                break;

            case R.id.btnFromGallery:
                Intent intent = new Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, getString(R.string.title_select_media)),
                        REQUEST_CODE_PICK_PHOTO);
                mediaPickerDialog.dismiss();
                break;

            case R.id.btnCaptureImage:
                Intent cameraIntent = new Intent(getActivity(), ScrCameraPreview.class);
                // Set before the camera starts so both the TAKE_PHOTO result and the cancel branch
                // can use this path.
                photoPath = StoragePaths.getProfileTempDir();
                cameraIntent.putExtra(EXTRA_IMAGE_PATH, photoPath);
                startActivityForResult(cameraIntent, REQUEST_CODE_TAKE_PHOTO);
                mediaPickerDialog.dismiss();
                break;

            case R.id.btnRemovePhoto:
                mediaPickerDialog.dismiss();
                showConfirmDialog(R.string.dlg_msg_remove_photo, true);
                confirmDialog.setCancelable(false);
                break;
        }

    }

    /**
     * Fires however the sheet closes, so the callback hears of every dismissal.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (editListener != null) {
            editListener.onDismissed();
        }
    }

    public interface EditProfileCallback {
        public void onUpdateError(String message);

        public void onDismissed();

        public void onUpdateSuccess();
    }


    /**
     * Receives S3 transfer callbacks for the profile photo. Errors and failures set
     * PROFILE_PICTURE_UPLOADED to false, with onError also scheduling a retry. Completion shows
     * the new image, moves the file into the profile folder and reports the change.
     */
    private class ProfilePhotoUploadListener implements TransferListener {

        @Override
        public void onError(int id, Exception ex) {
            Logger.log(Log.DEBUG, "S3ProfilePictureUploadListener:onError");
            SettingsManager.getInstance().putBoolean("PROFILE_PICTURE_UPLOADED", false);
            LoginController.getInstance().scheduleProfilePicRetry();
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

        }

        @Override
        public void onStateChanged(int id, TransferState newState) {
            //Upon Failure show an alert to user show remove the progress dialog
            switch (newState) {
                case COMPLETED:
                    try {
                        Logger.log(Log.INFO, "S3ProfilePictureUploadListener: Profile Picture Uploaded.");
                        SettingsManager.getInstance().putBoolean("PROFILE_PICTURE_UPLOADED", true);

                        progressLayout.setVisibility(View.GONE);
                        // The image is decoded as a square sized by the profile_photo_width
                        // dimension.
                        int displayWidth = (int) UtterApp.appContext.getResources().getDimension(R.dimen.profile_photo_width);
                        Bitmap bitmap = ImageUtils.decodeBitmap(photoPath, displayWidth,
                                displayWidth);

                        if (bitmap != null) {
                            profileImageView.setImageBitmap(bitmap);
                            hasProfilePhoto = true;
                        }

                        UiUtils.showToastMessage(UtterApp.appContext.getString(R.string.msg_profile_pic_updated));

                        //save this copy to actual location
                        UtterUser user = UserSessionManager.getInstance().getUser(UserSessionManager.getInstance().getUserName());

                        //Copy the file to original location
                        try {
                            // The file is moved by copy and delete into the profile folder, named
                            // by user id; on IOException the temp file stays, but the change is
                            // still reported below.
                            byte[] bytes = FileUtils.readBytes(photoPath);
                            FileUtils.writeBytes(StoragePaths.getProfileDir() + File.separator + user.getId(), bytes, false);
                            FileUtils.deleteFile(photoPath);
                        } catch (IOException e1) {
                            Logger.log(Log.INFO, "S3ProfilePictureUploadListener: Moving from temp location to actual location failed.");
                        }
                        //send the event to profile
                        LoginController.getInstance().uploadProfilePic(new UpdateUserProfilePic(UserSessionManager.getInstance()
                                .getUserName(), 1));
                        //log a event
                        EventLogger.notifyEvent(8, 103, user.getId());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case CANCELED:
                    Logger.log(Log.INFO, "S3ProfilePictureUploadListener: Profile Picture Upload Cancelled.");
                    break;
                case FAILED:
                    try {
                        Logger.log(Log.INFO, "S3ProfilePictureUploadListener: Profile Picture Upload Failed.");
                        UiUtils.showToastMessage(UtterApp.appContext.getString(R.string.msg_profile_pic_update_failed));
                        SettingsManager.getInstance().putBoolean("PROFILE_PICTURE_UPLOADED", false);
                        progressLayout.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }
}
