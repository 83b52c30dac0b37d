/*
 * Shows a form where the signed-in user edits their full name, display name and email, sees their
 * mobile number, and replaces or removes their profile picture. The user is loaded in onCreate and
 * kept as the baseline that decides which fields count as changed. The views are filled in
 * onCreateView, which also registers the fragment on event channel 8; onDetach unregisters it.
 * Saving posts a request through LoginController, and the result comes back later through
 * eventNotify. Picture changes run from a picker, to the gallery (request 102) or camera (103),
 * then to a preview (104), then to an S3 upload watched by ProfilePictureUploadListener. Removal
 * deletes the remote object on a background handler, and the fields mediaPath and hasProfilePic
 * carry state between these flows.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.api.S3FileTransferHelper;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.media.MediaUtils;
import com.dordavia.sling.model.Country;
import com.dordavia.sling.model.UpdateUserProfilePic;
import com.dordavia.sling.model.UpdateUserProfileRequestResponse;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.util.BackgroundHandler;
import com.dordavia.sling.util.FileUtils;
import com.dordavia.sling.util.ImageUtils;
import com.dordavia.sling.util.S3Utils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;
import com.google.android.material.textfield.TextInputLayout;

import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;
import core.framework.common.logging.Logger;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks from its own views and from the picker and confirmation dialogs, and receives
 * channel 8 events through eventNotify.
 */
public class EditProfileFragment extends BaseFragment implements
        View.OnClickListener, EventListener {

    /**
     * Host activity, cast in onAttach; eventNotify casts it further to ScrSettings to read its
     * editProfile flag.
     */
    private PermissionActivity settingsActivity;

    /**
     * Snapshot of the session user taken in onCreate; updateProfile compares edited values against
     * it, and removeProfilePic and the upload build the remote key from its id.
     */
    private UtterUser user;

    private View rootView;
    private CircleImageView profileImage;
    private RelativeLayout profilePicLoading;
    private LinearLayout mobileNoLayout;
    private ImageView countryFlag;
    private TextView countryCodeView;
    private EditText mobileNoEdit;

    private TextInputLayout userNameLayout;
    private TextInputLayout emailLayout;
    private TextInputLayout fullNameLayout;

    private EditText userNameEdit;
    private EditText emailEdit;
    private EditText fullNameEdit;

    private Button updateButton;
    private ConfirmationDialog confirmDialog;
    private LoadingProgressDialog progressDialog;
    private ResizableDialog mediaPickerDialog;
    /**
     * Path of the image being handled: the camera target, the gallery result, then the path
     * returned by the preview; the upload listener reads it on completion and removal clears it.
     */
    private String mediaPath;
    /**
     * Decides whether the media picker offers the remove option; set when a stored photo decodes,
     * after a completed upload, and after a removal attempt.
     */
    private boolean hasProfilePic = false;

    /**
     * Attached to the full name, display name and email fields only, so every edit to one of them
     * re-evaluates the update button; the mobile number is not watched.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1,
                int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1,
                int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Runs after each change, including programmatic setText calls once the watcher is
            // attached.
            updateSaveButtonState();
        }
    };

    /**
     * Hides the mobile row when no number is stored; otherwise it shows the flag and calling code
     * of the user's country and puts the rest of the number in the field.
     */
    private void initMobileNo() {
        mobileNoLayout = (LinearLayout) rootView
                .findViewById(R.id.llMobileNo);

        String contactNo = user.getContactNo();
        if (StringUtils.isEmpty(contactNo)) {
            mobileNoLayout.setVisibility(View.GONE);
            return;
        }

        countryFlag = (ImageView) rootView.findViewById(R.id.ivCountryFlag);
        countryCodeView = (TextView) rootView.findViewById(R.id.tvCountryCode);
        mobileNoEdit = (EditText) rootView.findViewById(R.id.etMobileNo);
        // The ISO code is turned into a list index through getCountryIndexByIso, and that index
        // selects the Country.
        Country country = LoginController.getInstance().getCountries()
                .get(LoginController.getInstance().getCountryIndexByIso(user.getCountryISOCode()));
        countryFlag.setImageResource(country.getFlagResId());
        countryCodeView.setText(country.getCallingCode());
        // The stored number starts with the calling code, which is not shown in the field.
        int codeLength = UiUtils.stripFirstChar(country.getCallingCode()).length();
        // Skips as many leading characters as stripFirstChar leaves of the calling code; for
        // example, if that gives two characters, the first two characters of the stored number are
        // dropped from the field.
        mobileNoEdit.setText(contactNo.substring(codeLength,
                user.getContactNo().length()));
    }

    /**
     * Checks the display name when the field loses focus; the view must be the app's custom
     * EditText subclass for the cast to succeed.
     */
    private void initUserName() {
        userNameLayout = (TextInputLayout) rootView
                .findViewById(R.id.tlUserName);
        userNameEdit = (EditText) rootView
                .findViewById(R.id.etUserName);
        ((com.dordavia.sling.ui.utils.views.EditText) userNameEdit).focusChangeListener =
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        if (!b) {
                            String username = userNameEdit.getText().toString();
                            if (StringUtils.isNotBlank(username)) {
                                int errCode = LoginController.getInstance().validateUsername(username);
                                // A positive result from validateUsername is used as a string
                                // resource id for the error; zero or less counts as valid.
                                if (errCode > 0) {
                                    userNameLayout.setError(getString(errCode));
                                    return;
                                }
                            }
                            // Reached for a blank name or a valid one, so a leftover error from an
                            // earlier check is cleared.
                            userNameLayout.setError(null);
                        }
                    }
                };
        userNameEdit.setText(user.getDisplayName());

    }

    /**
     * Fills the email and locks it for accounts whose login method is "google_login", greying the
     * text to show it cannot be edited.
     */
    private void initEmail() {
        emailLayout = (TextInputLayout) rootView
                .findViewById(R.id.tlEmail);
        emailEdit = (EditText) rootView
                .findViewById(R.id.etEmail);
        emailEdit.setText(user.getUserEmail());

        if (LoginController.getInstance().isLoginMethod("google_login")) {
            emailLayout.setEnabled(false);
            emailEdit.setTextColor(getResources().getColor(R.color.grey_4));
        }
    }

    /**
     * Same focus-loss pattern as the display name, but the check is the boolean isValidFullName
     * with one fixed error message.
     */
    private void initFullName() {
        fullNameLayout = (TextInputLayout) rootView
                .findViewById(R.id.tlFullName);
        fullNameEdit = (EditText) rootView
                .findViewById(R.id.etFullName);
        ((com.dordavia.sling.ui.utils.views.EditText) fullNameEdit).focusChangeListener =
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        if (!b) {
                            String fullName = fullNameEdit.getText().toString();
                            if (StringUtils.isNotBlank(fullName)
                                    && !LoginController.getInstance().isValidFullName(fullName)) {
                                fullNameLayout.setError(
                                        getString(R.string
                                                .error_invalid_full_name_format));
                            } else {
                                fullNameLayout.setError(null);
                            }
                        }
                    }
                };
        fullNameEdit.setText(user.getFullName());
    }

    /**
     * Puts this fragment on channel 8, the channel whose results eventNotify handles; onDetach
     * undoes it.
     */
    private void registerEventListener() {
        EventCenter eventCenter = EventCenter.getInstance();
        eventCenter.getChannel(8).register(this, 1000);
    }

    /**
     * Sets up the avatar with a placeholder background and the stored photo on top; both the
     * avatar and the separate update button open the picker.
     */
    private void initProfileImage() {
        profilePicLoading = (RelativeLayout) rootView
                .findViewById(R.id.rlProfilePicLoading);

        profileImage = (CircleImageView) rootView
                .findViewById(R.id.ivProfile);
        // Below Lollipop the vector placeholder is built through VectorDrawableCompat, because
        // setBackgroundResource cannot inflate vector drawables on those platform versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable drawable = VectorDrawableCompat
                    .create(getResources(), R.drawable.ic_settings_profile,
                            null);
            profileImage.setBackground(drawable);
        } else {
            profileImage.setBackgroundResource(
                    R.drawable.ic_settings_profile);
        }
        profileImage.setOnClickListener(this);

        // Decodes the stored photo at the navigation-header size; a successful decode is what
        // marks the user as having a picture.
        int profileImageSize = (int) UtterApp.appContext.getResources()
                .getDimension(R.dimen.profile_image_nav_header_width);
        Bitmap profilePic = ImageUtils
                .decodeBitmap(user.getProfilePhotoPath(), profileImageSize,
                        profileImageSize);

        if (profilePic != null) {
            hasProfilePic = true;
        }

        if (profilePic == null) {
            // When no stored photo decodes, the image is set from the framework's transparent
            // color resource instead, over the placeholder background set above.
            profilePic = BitmapFactory
                    .decodeResource(getResources(), android.R.color.transparent);
        }
        profileImage.setImageBitmap(profilePic);

        View profileUpdateButton = rootView
                .findViewById(R.id.btnUpdatePhoto);
        profileUpdateButton.setOnClickListener(this);
    }

    /**
     * The init methods must run before the watchers are attached, and updateButton must be
     * assigned before any watcher can fire. The setText calls in the init methods therefore never
     * reach updateSaveButtonState while updateButton is still null.
     */
    private void initViews() {
        initProfileImage();
        initMobileNo();
        initFullName();
        initUserName();
        initEmail();

        fullNameEdit.addTextChangedListener(textWatcher);
        userNameEdit.addTextChangedListener(textWatcher);
        emailEdit.addTextChangedListener(textWatcher);

        updateButton = (Button) rootView.findViewById(R.id.btnUpdate);
        updateButton.setOnClickListener(this);

        // Non-cancelable progress dialog shown by updateProfile and dismissed by eventNotify when
        // the save result arrives.
        progressDialog = new LoadingProgressDialog(rootView.getContext());
        progressDialog
                .setMessage(rootView.getContext()
                        .getString(R.string.str_progress_update_profile_msg));
        progressDialog.setCancelable(false);

    }

    /**
     * Shows the loading overlay, cancels any pending upload retry, then deletes the remote picture
     * on a background handler. All view work is posted back through the activity captured here, so
     * the runnable does not call getActivity later. A true result from deleteFile clears the
     * picture locally and on the server record; a false one keeps hasProfilePic true and shows a
     * failure toast.
     */
    private void removeProfilePic() {
        profilePicLoading.setVisibility(View.VISIBLE);
        LoginController.getInstance().cancelProfilePicRetry();

        final Activity activity = getActivity();
        BackgroundHandler handler = new BackgroundHandler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Same key that the upload in onActivityResult writes to: the profile folder
                // followed by the user id.
                String filePath = S3FileTransferHelper.getInstance().getProfileFolder()
                        + user.getId();
                boolean fileDidNotExist = S3Utils
                        .deleteFile(filePath);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The overlay is hidden whatever deleteFile returned.
                        profilePicLoading.setVisibility(View.GONE);
                    }
                });

                if (fileDidNotExist) {
                    hasProfilePic = false;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap profilePic = BitmapFactory
                                    .decodeResource(activity.getResources(), android.R.color.transparent);
                            profileImage.setImageBitmap(profilePic);

                            UiUtils.showToastMessage(activity.getString(R.string.msg_profile_pic_removed));
                        }
                    });
                    // Cleared so a later upload cannot pick up the path of the removed image.
                    mediaPath = null;

                    // Re-reads the user from the session rather than the fragment's snapshot to
                    // find the cached photo file to delete.
                    if (UserSessionManager.getInstance().getUserName() != null) {
                        UtterUser user = UserSessionManager.getInstance()
                                .getUser(UserSessionManager.getInstance().getUserName());
                        if (user.getProfilePhotoPath() != null) {
                            File file = new File(
                                    user.getProfilePhotoPath());
                            if (file.exists()) {
                                file.delete();
                            }

                            //Issuing the profile picture updated event.
                            EventLogger.notifyEvent(8,
                                    103,
                                    user.getId());

                        }
                    }

                    //Always delete the temp file.
                    File file = new File(StoragePaths.getProfileTempDir());
                    if (file.exists()) {
                        file.delete();
                    }

                    // Records the picture state with 0 here, where a completed upload sends 1.
                    UpdateUserProfilePic data = new UpdateUserProfilePic(
                            UserSessionManager.getInstance().getUserName(),
                            0);
                    LoginController.getInstance().uploadProfilePic(data);

                } else {
                    hasProfilePic = true;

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
     * Passes 105 as the dialog's event type; onClick runs removeProfilePic only when the positive
     * button's tag equals 105.
     */
    private void showRemovePhotoDialog(int message, boolean addItemsInRightOrder) {
        confirmDialog = new ConfirmationDialog(getActivity(),
                105, getString(message),
                getString(R.string.yes_cap), getString(R.string.no_cap),
                addItemsInRightOrder, this);
        confirmDialog.show();
    }

    /**
     * The preview returns the final image path as EXTRA_IMAGE_PATH under request 104, which starts
     * the upload.
     */
    private void openImagePreview() {
        Intent intent = new Intent(getActivity(), ScrAddProfileImagePreview.class);
        intent.putExtra("mediaPath", mediaPath);
        startActivityForResult(intent,
                104);
    }

    /**
     * One-button dialog with event type 0 and no listener, so pressing OK only closes it.
     */
    private void showErrorDialog(int messageResource) {
        String message = getString(messageResource);
        ConfirmationDialog errorDialog = new ConfirmationDialog(getActivity(),
                0, message, getString(R.string.dlg_btn_ok),
                true, null);
        errorDialog.show();
    }

    /**
     * Builds a fresh picker on each call; the remove option and its divider are shown only when
     * hasProfilePic is true, and its listener is removed when hidden.
     */
    private void showMediaPicker() {
        mediaPickerDialog = new ResizableDialog(getActivity());
        mediaPickerDialog.setContentView(R.layout.dlg_media_picker);
        View btnGallery = mediaPickerDialog
                .findViewById(R.id.btnFromGallery);
        btnGallery.setOnClickListener(this);
        View btnCapture = mediaPickerDialog
                .findViewById(R.id.btnCaptureImage);
        btnCapture.setOnClickListener(this);

        mediaPickerDialog.setCanceledOnTouchOutside(true);
        View dividerView = mediaPickerDialog.findViewById(R.id.vDiv);
        Button removePhotoBtn = (Button) mediaPickerDialog
                .findViewById(R.id.btnRemovePhoto);
        if (hasProfilePic) {
            dividerView.setVisibility(View.VISIBLE);
            removePhotoBtn.setVisibility(View.VISIBLE);
            removePhotoBtn.setOnClickListener(this);
        } else {
            dividerView.setVisibility(View.GONE);
            removePhotoBtn.setVisibility(View.GONE);
            removePhotoBtn.setOnClickListener(null);
        }

        mediaPickerDialog.show();
    }

    private void updateProfile() {
        UpdateUserProfileRequestResponse request = new UpdateUserProfileRequestResponse();

        // The request is keyed by the user's id, sent as the user name.
        request.setUserName(user.getId());

        String fullName = fullNameEdit.getText().toString().trim();
        request.setFullName(fullName);
        boolean isValid = true;
        if (!LoginController.getInstance().isValidFullName(request.getFullName())) {
            fullNameLayout.setError(
                    getString(R.string.error_invalid_full_name_format));
            isValid = false;
        }

        String displayName = userNameEdit.getText().toString().trim();
        request.setDisplayName(displayName);
        // An empty display name is an error only when the user already had one; if both are empty
        // the field passes and gets no key.
        if (StringUtils.isEmpty(request.getDisplayName())) {
            if (StringUtils.isNotBlank(user.getDisplayName())) {
                int errCode = R.string
                        .error_invalid_username_cannot_be_empty;
                userNameLayout.setError(
                        getString(errCode));
                isValid = false;
            }

        } else {
            int errCode = LoginController.getInstance()
                    .validateUsername(request.getDisplayName());
            if (errCode > 0) {
                userNameLayout.setError(getString(errCode));
                isValid = false;
            }
        }

        String email = emailEdit.getText().toString().trim();
        request.setEmail(email);

        // An empty email passes validation; only a non-blank value is checked for format.
        if (StringUtils.isNotBlank(request.getEmail()) && !LoginController.getInstance()
                .isValidEmail(request.getEmail())) {
            emailLayout.setError(getString(R.string.error_invalid_email));
            isValid = false;
        }

        if (isValid) {
            showDialog(progressDialog);

            // A delete needs an empty new value and an update needs a non-blank one, so for any
            // field at most one of the two flags is true.
            boolean fullNameIsToBeDeleted = false;
            if (StringUtils.isNotBlank(user.getFullName()) && StringUtils
                    .isEmpty(request.getFullName())) {
                fullNameIsToBeDeleted = true;
                request.addIsToBeDeleted("KEY_FULL_NAME");
            }

            boolean fullNameIsToBeUpdated = false;
            if (StringUtils.isNotBlank(request.getFullName()) && !request
                    .getFullName().equals(user.getFullName())) {
                fullNameIsToBeUpdated = true;
            }

            if (fullNameIsToBeUpdated && !fullNameIsToBeDeleted) {
                request.addIsToBeUpdated("KEY_FULL_NAME");
            }

            boolean userNameIsToBeDeleted = false;
            if (StringUtils.isNotBlank(user.getDisplayName()) && StringUtils
                    .isEmpty(request.getDisplayName())) {
                userNameIsToBeDeleted = true;
                request.addIsToBeDeleted("KEY_DISPLAY_NAME");
            }

            boolean userNameIsToBeUpdated = false;
            if (StringUtils.isNotBlank(request.getDisplayName()) && !request
                    .getDisplayName().equals(user.getDisplayName())) {
                userNameIsToBeUpdated = true;
            }

            if (userNameIsToBeUpdated && !userNameIsToBeDeleted) {
                request.addIsToBeUpdated("KEY_DISPLAY_NAME");
            }

            boolean emailIsToBeDeleted = false;
            if (StringUtils.isNotBlank(user.getUserEmail()) && StringUtils
                    .isEmpty(request.getEmail())) {
                emailIsToBeDeleted = true;
                request.addIsToBeDeleted("KEY_EMAIL");
            }

            boolean emailIsToBeUpdated = false;
            if (StringUtils.isNotBlank(request.getEmail()) && !request.getEmail()
                    .equals(user.getUserEmail())) {
                emailIsToBeUpdated = true;
            }

            if (emailIsToBeUpdated && !emailIsToBeDeleted) {
                request.addIsToBeUpdated("KEY_EMAIL");
            }

            // The full, trimmed values are always sent; the delete and update keys tell which of
            // them changed. The outcome arrives later as an event handled by eventNotify, which
            // dismisses the progress dialog.
            LoginController.getInstance().postEditProfile(request);
        }

    }

    private void updateSaveButtonState() {
        // The button is disabled and drawn at half opacity when StringUtils.allEmpty reports the
        // trimmed fields empty.
        boolean enableButton = !StringUtils.allEmpty(
                fullNameEdit.getText().toString().trim(),
                userNameEdit.getText().toString().trim(),
                emailEdit.getText().toString().trim());
        // Half opacity is only a visual cue; setEnabled below is what blocks the click.
        float alpha = enableButton ? 1f : 0.5f;

        updateButton.setAlpha(alpha);
        updateButton.setEnabled(enableButton);
    }

    /**
     * Counterpart of registerEventListener, called from onDetach.
     */
    private void unregisterEventListener() {
        EventCenter eventCenter = EventCenter.getInstance();
        eventCenter.getChannel(8)
                .unregister(this);
    }

    /**
     * Handles the three image steps by request code. Only for RESULT_OK: 102 resolves the gallery
     * Uri to a file path, 103 goes on to preview the camera file, and 104 uploads the previewed
     * image. A cancelled camera capture (103) deletes the temp file it may have left.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 102: {
                    Uri selectedImageUri = data.getData();
                    // MediaUtils turns the content Uri into a filesystem path; an empty result or
                    // a path with no file stops with a centered toast and no preview.
                    mediaPath = MediaUtils.getPathFromUri(getContext(), selectedImageUri);

                    if (StringUtils.isEmpty(mediaPath)) {
                        String errorMessage = getString(R.string.error_something_went_wrong);
                        UiUtils.showToastWithGravity(errorMessage, Toast.LENGTH_SHORT,
                                Gravity.CENTER);
                        return;
                    }

                    boolean fileExists = new File(mediaPath).exists();
                    if (!fileExists) {
                        String errorMsg = getString(R.string.msg_file_does_not_exist);
                        UiUtils.showToastWithGravity(errorMsg, Toast.LENGTH_SHORT,
                                Gravity.CENTER);
                        return;
                    } else {
                        openImagePreview();
                    }
                    break;
                }
                case 103: {
                    openImagePreview();
                    break;
                }
                case 104: {
                    profilePicLoading.setVisibility(View.VISIBLE);
                    // The preview's returned path replaces mediaPath, and the listener reads it
                    // once the upload completes.
                    mediaPath = data.getStringExtra("EXTRA_IMAGE_PATH");
                    // A retry scheduled by an earlier failed upload's onError is cancelled before
                    // this new upload starts.
                    LoginController.getInstance().cancelProfilePicRetry();
                    ProfilePictureUploadListener listener = new ProfilePictureUploadListener();
                    int currentTransferId = S3FileTransferHelper.getInstance()
                            .uploadFile(mediaPath, S3FileTransferHelper.getInstance().getProfileFolder()
                                    + user.getId(), listener, null);

                    // A transfer id of -1 means the upload could not be started.
                    if (currentTransferId == -1) {
                        // Reuses the listener's FAILED path, so the loading overlay is hidden and
                        // the failure toast shown, just as for a transfer that fails later.
                        listener.onStateChanged(-1, TransferState.FAILED);
                    }
                    break;
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case 103: {
                    // mediaPath still holds the temp target set in onClick before the camera
                    // opened.
                    File file = new File(mediaPath);
                    file.delete();
                }
                break;
            }
        }

    }

    /**
     * The host must be a PermissionActivity, or the cast throws a ClassCastException; the title is
     * set here on attach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        settingsActivity = (PermissionActivity) activity;
        settingsActivity.setTitle(R.string.title_edit_profile);
    }

    /**
     * Loads the session user before any view exists; the 50 by 50 decode only tests whether a
     * stored photo can be read, to seed hasProfilePic.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UserSessionManager userSessionManager = UserSessionManager.getInstance();
        String userId = userSessionManager.getUserName();
        user = UserSessionManager.getInstance().getUser(userId);
        Bitmap profileImage = ImageUtils
                .decodeBitmap(user.getProfilePhotoPath(), 50, 50);
        if (profileImage != null) {
            hasProfilePic = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(
                R.layout.frg_edit_profile, null);

        initViews();

        // Registered after initViews, so events that touch progressDialog or userNameLayout find
        // them already built.
        registerEventListener();

        return rootView;
    }

    /**
     * Resets LoginController's selected country to the user's stored country when the view goes
     * away.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        UserSessionManager userSessionManager = UserSessionManager.getInstance();
        String userId = userSessionManager.getUserName();
        UtterUser user = UserSessionManager.getInstance().getUser(userId);
        String countryCode = user.getCountryISOCode();
        LoginController.getInstance().setSelectedCountryIndex(
                LoginController.getInstance().getCountryIndexByIso(countryCode));
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Stops channel 8 delivery once the fragment is detached from its activity.
        unregisterEventListener();
    }

    @Override
    public void onPause() {
        super.onPause();

        String screenName = "FrgEditProfile";
        // Same screen name as trackScreen in onResume, so each tracked period is closed on pause.
        AnalyticsHelper.getInstance().stopScreen(getActivity(), screenName);
    }

    @Override
    public void onResume() {
        super.onResume();

        String screenName = "FrgEditProfile";
        AnalyticsHelper.getInstance()
                .trackScreen(getActivity(), screenName,
                        new AnalyticsEvent.Builder()
                                .setScreenName(
                                        getString(R.string.anl_scr_edit_profile))
                                .build());
    }

    /**
     * Hides the toolbar shadow while this screen is started; onStop shows it again, and both skip
     * a missing activity or view.
     */
    @Override
    public void onStart() {
        super.onStart();

        PermissionActivity activity = (PermissionActivity) getActivity();
        if (activity != null) {
            View shadowView = activity
                    .findViewById(R.id.vToolbarShadow);
            if (shadowView != null) {
                shadowView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        PermissionActivity activity = (PermissionActivity) getActivity();
        if (activity != null) {
            View shadowView = activity
                    .findViewById(R.id.vToolbarShadow);
            if (shadowView != null) {
                shadowView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Handles save results from channel 8: 105 success, 106 failure, 107 unknown user, and 205
     * display name already taken. Each branch posts its view work to the UI thread and returns its
     * own code; any other event type returns 3.
     */
    @Override
    public int eventNotify(int eventType, final Object data) {
        switch (eventType) {
            case 105:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);

                        // When ScrSettings.editProfile is false the fragment is popped and the
                        // user stays in settings; when true, the toast is shown and the whole
                        // activity finishes.
                        if (!((ScrSettings) settingsActivity).editProfile) {
                            settingsActivity.popBackStack();
                        }
                        UiUtils.showToastMessage(
                                getString(R.string.msg_profile_updated));

                        if (((ScrSettings) settingsActivity).editProfile) {
                            settingsActivity.finish();
                        }
                    }
                });

                return 1;

            case 106:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                        int errorResource = R.string
                                .error_profile_update_failed;

                        showErrorDialog(errorResource);
                    }
                });

                return 1;
            case 107:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(progressDialog);
                        int errorResource = R.string
                                .error_user_does_not_exist;
                        showErrorDialog(errorResource);
                    }
                });

                return 2;
            case 205:
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Dismisses only a dialog that is actually showing, then marks the display
                        // name field as taken.
                        if (progressDialog != null
                                && progressDialog.isShowing()) {
                            Logger.log(Log.INFO,
                                    "FrgEditProfile",
                                    "Dismissing dialog");
                            dismissDialog(progressDialog);
                        }

                        userNameLayout.setError(
                                getString(R.string
                                        .error_username_already_exists));
                    }
                });

                return 1;
        }

        return 3;
    }

    /**
     * Routes clicks from the form, the media picker and the confirmation dialog; the avatar and
     * btnUpdatePhoto share one case.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivProfile:
            case R.id.btnUpdatePhoto:
                // The overlay is visible while an upload or removal is running, so a second picker
                // cannot be opened then.
                if (profilePicLoading.getVisibility() != View.VISIBLE) {
                    showMediaPicker();
                }
                break;
            case R.id.btnFromGallery: {
                Intent intentGallery = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // The chooser result comes back as request 102 in onActivityResult.
                intentGallery.setType("image/*");

                Intent chooser = Intent
                        .createChooser(intentGallery, getString(R.string.title_select_media));
                startActivityForResult(chooser,
                        102);

                mediaPickerDialog.dismiss();
                break;
            }
            case R.id.btnCaptureImage: {
                Intent intent = new Intent(getActivity(), ScrCameraPreview.class);
                // The camera screen writes to the temp path passed here; the same path is
                // previewed on success and deleted on cancel.
                mediaPath = StoragePaths.getProfileTempDir();
                intent.putExtra("EXTRA_IMAGE_PATH", mediaPath);
                startActivityForResult(intent,
                        103);

                mediaPickerDialog.dismiss();

                break;
            }

            case R.id.btnRemovePhoto: {
                mediaPickerDialog.dismiss();

                showRemovePhotoDialog(R.string.dlg_msg_remove_photo, true);
                // The dialog is made non-cancelable after showRemovePhotoDialog has shown it, so
                // it closes only through its buttons.
                confirmDialog.setCancelable(false);
                break;
            }

            case R.id.btnUpdate: {
                updateProfile();
                break;
            }

            case R.id.btnPositive:
                // The positive button carries the dialog's event type as an Integer tag; only 105,
                // remove photo, has an action.
                int eventType = (Integer) v.getTag();
                switch (eventType) {
                    case 105: {
                        confirmDialog.dismiss();
                        removeProfilePic();
                    }
                    break;
                    default:
                        break;
                }
        }

    }

    /**
     * Reacts to the profile picture's S3 transfer. Completion shows the new image, moves the file
     * from its temp path into the profile directory, records the new state and issues event 103.
     * Errors record a failed upload and schedule a retry, and the FAILED state also shows a toast
     * and hides the overlay.
     */
    private class ProfilePictureUploadListener implements TransferListener {

        @Override
        public void onError(int id, Exception ex) {
            Logger.log(Log.DEBUG,
                    "S3ProfilePictureUploadListener:onError");
            SettingsManager.getInstance()
                    .putBoolean("PROFILE_PICTURE_UPLOADED",
                            false);
            // This retry is what case 104 and removeProfilePic cancel before starting their own
            // work.
            LoginController.getInstance().scheduleProfilePicRetry();
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent,
                long bytesTotal) {
        }

        @Override
        public void onStateChanged(int id, TransferState newState) {
            switch (newState) {
                case COMPLETED: {
                    // Any exception after a completed transfer is only printed, so the later steps
                    // of this branch are skipped without telling the user.
                    try {
                        Logger.log(Log.INFO,
                                "S3ProfilePictureUploadListener: Profile Picture Uploaded.");
                        SettingsManager.getInstance()
                                .putBoolean("PROFILE_PICTURE_UPLOADED", true);
                        profilePicLoading.setVisibility(View.GONE);
                        // Decodes the uploaded image at profile_photo_width; if the decode fails,
                        // the avatar keeps its previous image.
                        int profileImageSize = (int) UtterApp.appContext
                                .getResources()
                                .getDimension(R.dimen.profile_photo_width);
                        Bitmap profilePic = ImageUtils
                                .decodeBitmap(mediaPath, profileImageSize,
                                        profileImageSize);

                        if (profilePic != null) {
                            profileImage.setImageBitmap(profilePic);
                            hasProfilePic = true;
                        }

                        UiUtils.showToastMessage(UtterApp.appContext.getString(R.string.msg_profile_pic_updated));

                        UtterUser user = UserSessionManager.getInstance()
                                .getUser(UserSessionManager.getInstance().getUserName());

                        try {
                            // The file is copied into the profile directory under the user's id
                            // before the temp file is deleted; on IOException the temp file stays
                            // and only a log line is written.
                            byte[] data = FileUtils.readBytes(mediaPath);
                            FileUtils.writeBytes(StoragePaths.getProfileDir() + File.separator
                                    + user.getId(), data, false);
                            //Now delete file on success.
                            FileUtils.deleteFile(mediaPath);
                        } catch (IOException e) {
                            Logger.log(Log.INFO,
                                    "S3ProfilePictureUploadListener: Moving from temp location to actual location failed.");
                        }
                        UpdateUserProfilePic data = new UpdateUserProfilePic(
                                UserSessionManager.getInstance().getUserName(),
                                1);
                        // Records the picture state with 1 after a completed upload.
                        LoginController.getInstance().uploadProfilePic(data);
                        //Issuing the profile picture updated event.
                        EventLogger.notifyEvent(8,
                                103,
                                user.getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case CANCELED:
                    Logger.log(Log.INFO,
                            "S3ProfilePictureUploadListener: Profile Picture Upload Cancelled.");
                    break;
                // Also reached directly from onActivityResult with id -1 when uploadFile cannot
                // start the transfer.
                case FAILED:
                    try {
                        Logger.log(Log.INFO,
                                "S3ProfilePictureUploadListener: Profile Picture Upload Failed.");
                        UiUtils.showToastMessage(UtterApp.appContext.getString(R.string.msg_profile_pic_update_failed));
                        SettingsManager.getInstance().putBoolean(
                                "PROFILE_PICTURE_UPLOADED", false);
                        profilePicLoading.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }
}
