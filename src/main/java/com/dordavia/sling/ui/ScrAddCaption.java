/*
 * Lets the user preview a picked photo, GIF or video and add a caption before sending it back to
 * the caller. onCreate reads the media path and type flags from the intent, shows a
 * non-cancellable loading dialog and starts MediaLoadTask. Off the main thread, that task makes a
 * video thumbnail or a screen-sized compressed copy of a still image. When the task ends,
 * showPreview draws the media and the dialog closes. The OK and cancel buttons finish the activity
 * with a result intent that carries the path to use.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.gif.GifDrawable;

import core.framework.common.logging.Logger;

import com.dordavia.sling.R;
import com.dordavia.sling.media.MediaUtils;
import com.dordavia.sling.util.ImageUtils;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;

import uk.co.senab.photoview.PhotoViewAttacher;

import java.io.File;

public class ScrAddCaption extends PermissionActivity implements View.OnClickListener{

    /**
     * compressedImagePath is where the still-image copy is written, and it is the path returned
     * for still images.
     */
    private String imagePath, compressedImagePath, caption;
    private boolean isVideo, isGif;
    private EditText captionEditText;
    private LoadingProgressDialog loadingDialog;
    private MediaLoadTask loadTask;
    /**
     * Written by the load task on a background thread and read only in onPostExecute, after the
     * task has finished.
     */
    private Bitmap previewBitmap;
    private String logTag = "ScrAddCaption";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // Without extras, the paths stay null and both flags stay false.
        if(extras != null){
            imagePath = extras.getString("EXTRA_IMAGE_PATH");
            compressedImagePath = extras.getString("EXTRA_COMPRESSED_IMAGE_PATH");
            isVideo = extras.getBoolean("EXTRA_IS_VIDEO", false);
            isGif = extras.getBoolean("EXTRA_IS_GIF", false);
        }

        setContentView(R.layout.scr_add_caption);

        loadingDialog = new LoadingProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.str_progress_loading_msg));
        loadingDialog.setCancelable(false);
        // The dialog is shown before the task starts and dismissed in onPostExecute, so it stays
        // up until the media is ready.
        showDialog(loadingDialog);

        loadTask = new MediaLoadTask();

        loadTask.execute();

        ImageView playButton = findViewById(R.id.ivPlayButton);

        // The play button gets a listener only for videos.
        if(isVideo){
            playButton.setVisibility(View.VISIBLE);
            playButton.setOnClickListener(this);
        }

        captionEditText = findViewById(R.id.etCaption);

        findViewById(R.id.ivCancel).setOnClickListener(this);
        findViewById(R.id.ivOk).setOnClickListener(this);

    }

    private class MediaLoadTask extends AsyncTask<String, Void, Void>{
        @Override
        protected Void doInBackground(String... args) {

            if(!StringUtils.isEmpty(imagePath)){
                if(isVideo){
                    // Videos get a 480 by 480 thumbnail and GIFs need no preparation. Still images
                    // are compressed to the screen size into compressedImagePath, but only when
                    // that path is set.
                    previewBitmap = MediaUtils.getInstance().createVideoThumbnail(imagePath, 480, 480);
                }
                else if(!isGif && !StringUtils.isEmpty(compressedImagePath)){
                    Point displaySize = UiUtils.getScreenSize();
                    ImageUtils.saveCompressedImage(imagePath, compressedImagePath, displaySize.x, displaySize.y);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // This runs on the main thread, so showPreview can touch views. The dialog closes only
            // after the preview is set.
            showPreview();
            dismissDialog(loadingDialog);
        }
    }

    private void showPreview(){

        if(!StringUtils.isEmpty(imagePath)) {

            ImageView mediaView = findViewById(R.id.ivMediaPreview);

            File mediaFile = new File(imagePath);
            // Checks the original file, even for still images, whose preview is decoded from the
            // compressed copy.
            if (!mediaFile.exists()) {
                UiUtils.showToastWithGravity(getString(R.string.msg_file_does_not_exist), Toast.LENGTH_SHORT, Gravity.CENTER);
                return;
            }
            if (isVideo) {
                if(previewBitmap != null) {
                    mediaView.setImageBitmap(previewBitmap);
                }
            }
            else if(isGif){
                RequestBuilder<GifDrawable> gifRequest = Glide.with(this).asGif();
                gifRequest.load(imagePath);
                gifRequest.placeholder(new ColorDrawable(Color.BLACK))
                        .error(new ColorDrawable(Color.BLACK)).into(mediaView);
            }
            else {
                Point displaySize = UiUtils.getScreenSize();
                Bitmap bmp = ImageUtils.decodeBitmap(compressedImagePath, displaySize.x, displaySize.y);
                if(bmp == null){
                    UiUtils.showToastWithGravity(getString(R.string.msg_image_not_available), Toast.LENGTH_SHORT, Gravity.CENTER);
                }
                else {
                    mediaView.setImageBitmap(bmp);
                }
                // Zoom and pan are attached even when decoding failed and the view has no new
                // bitmap.
                new PhotoViewAttacher(mediaView);
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ivCancel:
                Intent cancelIntent = new Intent();
                // Cancel hands back the original path for videos and the compressed path
                // otherwise.
                cancelIntent.putExtra("EXTRA_IMAGE_PATH", isVideo ? imagePath : compressedImagePath);
                setResult(Activity.RESULT_CANCELED, cancelIntent);
                finish();
                break;
            case R.id.ivOk:
                caption = captionEditText.getText().toString().trim();
                Intent okClickIntent = new Intent();
                okClickIntent.putExtra("EXTRA_IS_VIDEO", isVideo);
                okClickIntent.putExtra("EXTRA_IS_GIF", isGif);
                // OK returns the original file for videos and GIFs and the compressed copy for
                // still images, along with the trimmed caption and both flags.
                okClickIntent.putExtra("EXTRA_IMAGE_PATH", (isVideo || isGif) ? imagePath : compressedImagePath);
                okClickIntent.putExtra("EXTRA_CAPTION", caption);
                setResult(Activity.RESULT_OK, okClickIntent);
                finish();
                break;
            case R.id.ivPlayButton:
                Intent videoPlayIntent = null;
                try {
                    videoPlayIntent = new Intent(Intent.ACTION_VIEW);
                    // FileProvider.getUriForFile throws IllegalArgumentException when the file
                    // lies outside the provider's configured paths. That exception is caught and
                    // shown as an error toast.
                    videoPlayIntent.setDataAndType(FileProvider.getUriForFile(this, "com.dordavia.sling.fileprovider", new File(imagePath)), "video/*");
                    startActivity(videoPlayIntent);
                } catch (IllegalArgumentException e) {
                    Logger.log(Log.ERROR, logTag, "OnClick : " + e.getMessage());
                    UiUtils.showToastResource(R.string.error_occurred, Toast.LENGTH_SHORT);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(loadTask != null){
            // cancel(true) keeps onPostExecute from running once the activity is gone, so no views
            // or dialog are touched after destruction.
            loadTask.cancel(true);
            loadTask = null;
        }
    }
}
