/*
 * Lets the user crop a chosen picture into a circular profile image. onCreate reads the source
 * path, shows a non-cancellable loading dialog and starts ImageProcessTask. That task writes a
 * compressed copy, sized to fit above the bottom bar, into the profile temp path. When the task
 * ends, setupCropper loads that copy into the CropImageView with a fixed square, oval crop. The
 * tick button writes the crop over the temp file and returns its path, while cancel returns no
 * data. onResume and onPause report the screen to analytics.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.util.FileUtils;
import com.dordavia.sling.util.ImageUtils;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class ScrAddProfileImagePreview extends PermissionActivity implements View.OnClickListener{
    private String sourcePath, outputPath;
    private Bitmap croppedBitmap;
    private ImageView tickButton, cancelButton;
    private CropImageView cropImageView;
    private LoadingProgressDialog loadingDialog;
    private ImageProcessTask loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_add_profile_image_preview);

        Bundle extras = getIntent().getExtras();

        if(extras != null){
            sourcePath = extras.getString("mediaPath");
        }

        loadingDialog = new LoadingProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.str_progress_loading_msg));
        loadingDialog.setCancelable(false);
        showDialog(loadingDialog);

        // The same temp path is the compressed copy's destination, the cropper's source and the
        // file handed back on tick.
        outputPath = StoragePaths.getProfileTempDir();

        loadTask = new ImageProcessTask();
        // Starting the task before the views are found still works. onPostExecute runs on the main
        // thread only after onCreate has returned, so cropImageView is set by then.
        loadTask.execute();
        tickButton = findViewById(R.id.ivTick);
        tickButton.setOnClickListener(this);

        cancelButton = findViewById(R.id.ivCancel);
        cancelButton.setOnClickListener(this);

        cropImageView = findViewById(R.id.civProfileImage);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsHelper.getInstance().stopScreen(this, ScrAddProfileImagePreview.class.getSimpleName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper analyticsHelper = AnalyticsHelper.getInstance();
        AnalyticsEvent.Builder eventBuilder = new AnalyticsEvent.Builder();
        eventBuilder.setScreenName(getString(R.string.anl_scr_profile_image_selection));
        analyticsHelper.trackScreen(this, ScrAddProfileImagePreview.class.getSimpleName(), eventBuilder.build());
    }

    private class ImageProcessTask extends AsyncTask<String, Void, Void>{
        @Override
        protected Void doInBackground(String... args) {
            if(!StringUtils.isEmpty(sourcePath) && !StringUtils.isEmpty(outputPath)) {
                Point displaySize = UiUtils.getScreenSize();
                Resources resources = UtterApp.appContext.getResources();
                // The usable height leaves room for the divider and the bottom bar, with each
                // dimension truncated to whole pixels. For example, on a 1920-pixel-tall screen
                // with a 2.5 divider and a 144.0 bar, this gives 1920 - (2 + 144) = 1774.
                int maxHeight = displaySize.y - ((int) resources.getDimension(R.dimen.divider_height) +
                        (int) resources.getDimension(R.dimen.profile_image_preview_bottom_bar_height));
                ImageUtils.saveCompressedImage(sourcePath, outputPath, displaySize.x, maxHeight);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            setupCropper();
            dismissDialog(loadingDialog);
        }
    }

    private void setupCropper(){
        // The checks run in order: source path present, source file present, compressed copy
        // present. Each failure shows a toast and leaves the cropper empty.
        if(StringUtils.isEmpty(sourcePath)) {
            UiUtils.showToastWithGravity(getString(R.string.error_something_went_wrong), Toast.LENGTH_SHORT, Gravity.CENTER);
            return;
        }

        File file = new File(sourcePath);
        if (!file.exists()) {
            UiUtils.showToastWithGravity(getString(R.string.msg_file_does_not_exist), Toast.LENGTH_SHORT, Gravity.CENTER);
            return;
        }

        File imageFile = new File(outputPath);
        if (!imageFile.exists()) {
            UiUtils.showToastWithGravity(getString(R.string.msg_image_not_available), Toast.LENGTH_SHORT, Gravity.CENTER);
            return;
        }

        if(!StringUtils.isEmpty(sourcePath)){
            Point displaySize = UiUtils.getScreenSize();
            Resources resources = UtterApp.appContext.getResources();
            int maxHeight = displaySize.y - ((int) resources.getDimension(R.dimen.divider_height) +
                    (int) resources.getDimension(R.dimen.profile_image_preview_bottom_bar_height));
            // Decoded with the same width and height limits that were used when the copy was
            // written.
            croppedBitmap = ImageUtils.decodeBitmap(outputPath, displaySize.x, maxHeight);
            cropImageView.setImageBitmap(croppedBitmap);
            // A fixed 10:10 ratio with an oval shape makes the crop a circle.
            cropImageView.setAspectRatio(10, 10);
            cropImageView.setFixedAspectRatio(true);
            cropImageView.setGuidelines(CropImageView.Guidelines.ON_TOUCH);
            cropImageView.setCropShape(CropImageView.CropShape.OVAL);
            cropImageView.setScaleType(CropImageView.ScaleType.FIT_CENTER);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ivTick:
                // If no crop is available, the temp file is left as the compressed copy and its
                // path is still returned as a success.
                croppedBitmap = cropImageView.getCroppedImage();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                if(croppedBitmap != null) {
                    // Quality 100 with append false replaces the temp file's contents with the
                    // cropped image.
                    croppedBitmap.compress(ImageUtils.COMPRESS_FORMAT, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    FileUtils.writeBytes(outputPath, byteArray, false);
                    croppedBitmap = null;
                }
                Intent menuClick = new Intent();
                menuClick.putExtra("EXTRA_IMAGE_PATH", outputPath);
                setResult(Activity.RESULT_OK, menuClick);
                finish();
                break;
            case R.id.ivCancel:
                if(sourcePath != null) {
                    File file = new File(sourcePath);
                    // The source file is deleted only when its path equals the profile temp path
                    // and the file exists. A source file anywhere else is left in place.
                    if (sourcePath.equals(StoragePaths.getProfileTempDir()) && file.exists()) {
                        file.delete();
                    }
                }
                // Cancel passes a null data intent, so the caller receives RESULT_CANCELED with no
                // data.
                setResult(Activity.RESULT_CANCELED, null);
                finish();
                break;
        }
    }
}
