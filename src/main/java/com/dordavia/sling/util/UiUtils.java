/*
 * Static helpers for sound and vibration, bitmap caching, snackbars and toasts, overlay windows,
 * view visibility, and launching intents for URLs, email, sharing and opening files, plus small
 * formatting and device checks. Many of them use UtterApp.appContext rather than a caller's
 * context, so they work outside an Activity but depend on that field being set. No state is kept
 * between calls. Every toast helper goes through makeToastWithGravity, where -1 means the default
 * position.
 */
package com.dordavia.sling.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.controller.LoggerController;
import com.dordavia.sling.controller.PaymentController;
import com.dordavia.sling.ui.EditProfileBottomSheet;
import com.dordavia.sling.ui.LoadingProgressDialog;
import com.dordavia.sling.ui.ScrSplash;
import com.google.android.material.snackbar.Snackbar;

import core.framework.common.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class UiUtils {

    /**
     * Plays a ringtone-style alert on the ring stream once the sample loads, repeating it 20 more
     * times, and runs a one-shot vibration pattern (repeat index -1). The pool is returned
     * unreleased, so the caller owns stopping and releasing it.
     */
    public static SoundPool loadAndPlaySound(final Context context, int rawResourceId) {
        int maxSounds = 5;
        SoundPool soundPool = new SoundPool(maxSounds
                , AudioManager.STREAM_RING, 0);
        soundPool.load(context, rawResourceId, 1);

        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(final SoundPool soundPool, int sampleId, int status) {
                // Status 0 means the sample loaded. On any other status nothing plays and nothing
                // vibrates.
                if (0 == status) {
                    // playback parameters
                    float leftVolume = 0.99f;
                    float rightVolume = 0.99f;
                    int priority = 1;
                    int loop = 20;
                    float rate = 1.0f; // normal playback
                    // play the sound
                    soundPool.play(sampleId, leftVolume, rightVolume
                            , priority, loop, rate);
                    ((Vibrator) context.getSystemService(
                            Context.VIBRATOR_SERVICE)).vibrate(new long[]{0, 100, 1000
                            , 2000, 3000, 2000, 3000, 2000, 3000}, -1);
                }
            }
        });
        return soundPool;
    }

    /**
     * MediaPlayer.create returns null when the resource cannot be prepared. In that case the
     * method returns silently and skips the vibration too. Otherwise the player is released in its
     * completion listener.
     */
    public static void playMediaWithOptionalVibration(final Context context, int notificationSound, boolean shouldVibrate) {
        final MediaPlayer mp = MediaPlayer.create(context, notificationSound);
        if (null == mp) {
            return;
        }
        mp.start();
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.stop();
                mp.reset();
                mp.release();
            }
        });
        if (shouldVibrate) {
            Vibrator v = (Vibrator) UtterApp.appContext.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(700);
        }
    }

    /**
     * Plays a sound once on the music stream and releases the pool 500 ms after playback begins,
     * so longer sounds are cut off. The volume is read from the current music stream level when
     * the method is called.
     */
    public static void playSoundBriefly(final Context context, int notificationSound) {
        SoundPool.OnLoadCompleteListener onLoadCompleteListener;
        int maxSounds = 5;
        final SoundPool soundPool = new SoundPool(maxSounds
                , AudioManager.STREAM_MUSIC, 0);
        final int soundId = soundPool.load(context, notificationSound, 1);

        final float volume;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        onLoadCompleteListener = new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {

                if (0 == status) {

                    // Play sound
                    int streamId = soundId;
                    float leftVolume = volume;
                    float rightVolume = volume;
                    int priority = 1;
                    int loop = 0;
                    float rate = 1.0f;
                    soundPool.play(streamId, leftVolume, rightVolume
                            , priority, loop, rate);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            soundPool.stop(soundId);
                            soundPool.release();
                        }
                    }, 500);
                }
            }

        };
        soundPool.setOnLoadCompleteListener(onLoadCompleteListener);
    }

    public static LruCache<String, Bitmap> createBitmapCache() {
        // Both the capacity and sizeOf are in KiB, so they compare directly. For example, a 256
        // MiB heap gives 262144 / 8 = 32768 KiB, and a bitmap with 4000 row bytes and height 1000
        // weighs 3906 KiB. Bitmaps under 1024 bytes weigh 0.
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
        LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
        return bitmapCache;
    }

    /**
     * Only CONNECTED and RECONNECTED get the connected text and colour. Any other state, including
     * null, gets the not-connected style. Clearing the action removes any button set earlier.
     */
    public static void styleConnectionSnackbar(Context context, Snackbar snackbar, ConnectionState connectionState) {
        TextView snackbarTextView = snackbar.getView().findViewById(R.id.snackbar_text);
        if (connectionState == ConnectionState.CONNECTED
                || connectionState == ConnectionState.RECONNECTED) {
            snackbarTextView.setText(R.string.lbl_sys_status_connected);
            snackbarTextView.setTextColor(context.getResources().getColor(R.color.white));
            snackbar.getView().setBackgroundColor(context.getResources().getColor(R.color.snackbar_connected));
        } else {
            snackbarTextView.setText(R.string.msg_not_connected_to_internet);
            snackbarTextView.setTextColor(context.getResources().getColor(R.color.white));
            snackbar.getView().setBackgroundColor(context.getResources().getColor(R.color.snackbar_disconnected));
        }
        snackbar.setAction(null, null);
    }

    /**
     * Adds the view straight to the WindowManager as a non-focusable TYPE_PHONE window, so it
     * floats above activities. When duration is positive, the view is removed after that many
     * milliseconds. When duration is zero or negative, it stays until the caller removes it, for
     * example with removeViewFromWindow.
     */
    public static View showOverlayView(int viewResourceId, int gravity, int x, int y, int width, int height, int duration) {
        Context context = UtterApp.appContext;
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(viewResourceId, null);
        WindowManager.LayoutParams params;
        params = new WindowManager.LayoutParams(width, height,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = gravity;
        params.x = x;
        params.y = y;
        params.windowAnimations = R.style.Animation_CustomPopUp;
        wm.addView(view, params);
        if (duration > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A view already removed has no window token. The check avoids calling
                    // removeView on a detached view, which would throw.
                    if (view.getWindowToken() != null) {
                        wm.removeView(view);
                    }
                }
            }, duration);
        }
        return view;
    }

    public static void showToastMessage(String message) {
        UiUtils.makeToast(message, Toast.LENGTH_LONG).show();
    }

    public static void showToastResource(int resourceId, int duration) {
        UiUtils.makeToastWithGravity(UtterApp.appContext.getString(resourceId), duration, -1).show();
    }

    public static void showToastResourceWithGravity(int resourceId, int duration, int gravity) {
        UiUtils.makeToastWithGravity(UtterApp.appContext.getString(resourceId), duration, gravity).show();
    }

    public static void showToastWithDuration(String text, int duration) {
        UiUtils.makeToastWithGravity(text, duration, -1).show();
    }

    public static void showToastWithGravity(String text, int duration, int gravity) {
        UiUtils.makeToastWithGravity(text, duration, gravity).show();
    }

    /**
     * A null view is ignored, like in the other setters below.
     */
    public static void setViewEnabled(View view, boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
        }
    }

    public static void setGrayscale(ImageView imageView, boolean active) {
        if (imageView == null) {
            return;
        }
        if (!active) {
            imageView.clearColorFilter();
        } else {
            // Saturation 0 = Greyscale ; 1 = Full Color
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);

            ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(matrix);
            imageView.setColorFilter(colorMatrixColorFilter);
        }
    }

    /**
     * -1 acts as the sentinel for hiding the image.
     */
    public static void setImageResourceOrHide(ImageView imageView, int resourceId) {
        if (imageView == null) {
            return;
        }
        if (resourceId == -1) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(resourceId);
        }
    }

    public static void setTextOrHide(TextView view, String text) {
        if (view == null) {
            return;
        }
        // The view is hidden without clearing its text, so old text reappears if it is later made
        // visible by other means.
        if (StringUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        }
    }

    public static void setViewVisible(View view, boolean visible) {
        if (null == view) {
            return;
        }
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static void setTextIfVisible(TextView textView, boolean visible, String text) {
        if (null == textView) {
            return;
        }
        textView.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Blank text leaves the previous text in place even though the view is shown.
        if (visible && StringUtils.isNotBlank(text)) {
            textView.setText(text);
        }
    }

    public static void vibrateFor(long duration) {
        ((Vibrator) UtterApp.appContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(duration);
    }

    public static void copyToClipboard(Activity activity, String datum) {
        ClipboardManager clipboard = (ClipboardManager) activity
                .getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText(
                    activity.getString(R.string.app_name), datum);
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * Returns true only when the view was attached (had a window token) and was removed.
     */
    public static boolean removeViewFromWindow(View view) {
        if (view == null) {
            return false;
        }
        final WindowManager wm = (WindowManager) UtterApp.appContext.getSystemService(Context.WINDOW_SERVICE);
        if (view.getWindowToken() != null) {
            wm.removeView(view);
            return true;
        }
        return false;
    }

    /**
     * Builds an indefinite update notice with 15sp text. The inner child's height is forced to the
     * chat bottom bar's height. This relies on the snackbar view being a FrameLayout whose first
     * child uses FrameLayout.LayoutParams; otherwise the casts throw ClassCastException.
     */
    public static Snackbar createUpdateSnackbar(final Context context, View view) {
        Snackbar snackbar = Snackbar.make(view, R.string.msg_update_ready, Snackbar.LENGTH_INDEFINITE);
        TextView snackbarTextView = snackbar.getView().findViewById(R.id.snackbar_text);
        snackbarTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

        snackbar.getView().setBackgroundColor(context.getResources().getColor(R.color.snackbar_disconnected));
        snackbar.setActionTextColor(context.getResources().getColor(R.color.white));

        FrameLayout snackbarView = (FrameLayout) snackbar.getView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbarView.getChildAt(0).getLayoutParams();
        int chatHeight = (int) context.getResources().getDimension(R.dimen.chat_bottom_bar_height);
        params.height = chatHeight;
        snackbarView.getChildAt(0).setLayoutParams(params);

        return snackbar;
    }

    public static Snackbar createSnackbar(final Context context, View view) {
        // Starts with empty text, so the caller is expected to set the message before showing it.
        Snackbar snackbar = Snackbar.make(view, "", Snackbar.LENGTH_INDEFINITE);
        snackbar.getView().setBackgroundColor(context.getResources().getColor(R.color.snackbar_bg));
        FrameLayout snackbarView = (FrameLayout) snackbar.getView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbarView.getChildAt(0).getLayoutParams();
        int chatHeight = (int) context.getResources().getDimension(R.dimen.chat_bottom_bar_height);
        params.height = chatHeight;
        snackbarView.getChildAt(0).setLayoutParams(params);
        return snackbar;
    }

    public static Toast makeToast(String text, int length) {
        return makeToastWithGravity(text, length, -1);
    }

    /**
     * Inflates the custom toast layout with no parent. Any gravity of 0 or more is applied with
     * zero offsets; -1 keeps the system's default position.
     */
    public static Toast makeToastWithGravity(String text, int length, int gravity) {
        Context context = UtterApp.appContext;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.custom_toast, null);
        TextView tv = v.findViewById(R.id.toast_text);
        tv.setText(text);
        Toast toast = new Toast(context);
        if (gravity > -1) {
            toast.setGravity(gravity, 0, 0);
        }
        toast.setView(v);
        toast.setDuration(length);

        return toast;
    }

    public static EditProfileBottomSheet createEditProfileSheet(
            EditProfileBottomSheet.EditProfileCallback callback) {
        EditProfileBottomSheet editProfileBottomSheet = new EditProfileBottomSheet();
        editProfileBottomSheet.setEditListener(callback);
        return editProfileBottomSheet;
    }

    /**
     * Unknown methods fall back to the coupon icon, and four carrier methods share one icon.
     * paymentMethod must not be null, since equalsIgnoreCase is called on it.
     */
    public static int getPaymentIcon(String paymentMethod) {
        int iconId = R.drawable.payment_coupon_icon;
        if (paymentMethod.equalsIgnoreCase(PaymentController.PAYTM_METHOD)) {
            iconId = R.drawable.payment_paytm_icon;
        } else if (paymentMethod.equalsIgnoreCase(PaymentController.COUPON_METHOD)) {
            iconId = R.drawable.payment_coupon_icon;
        } else if (paymentMethod.equalsIgnoreCase(PaymentController.GOOGLE_PLAY_METHOD)) {
            iconId = R.drawable.payment_googleplay_icon;
        } else if (paymentMethod.equalsIgnoreCase(PaymentController.FORTUMO_METHOD)
                || paymentMethod.equalsIgnoreCase(PaymentController.ROBI_METHOD)
                || paymentMethod.equalsIgnoreCase(PaymentController.OOREDOO_MYANMAR_METHOD)
                || paymentMethod.equalsIgnoreCase(PaymentController.OOREDOO_KUWAIT_METHOD)) {
            iconId = R.drawable.payment_fortumo_icon;
        } else if (paymentMethod.equalsIgnoreCase(PaymentController.RAZORPAY_METHOD)) {
            iconId = R.drawable.drawer_ic_payments;
        }
        return iconId;
    }

    /**
     * For language "fr" and "sounds/a.mp3", the method tries the asset "locale-fr/sounds/a.mp3".
     * If it opens, that path is returned; otherwise the IOException is swallowed and the original
     * path is used.
     */
    public static final String resolveLocalizedPath(final String filepath) {
        Context ctx = UtterApp.appContext;
        final String languageFolder = "locale" + "-"
                + ctx.getResources().getConfiguration().locale.getLanguage();
        String localizedPath = new File(languageFolder, filepath).getPath();
        try {
            ctx.getAssets().open(localizedPath).close();
            return localizedPath;
        } catch (IOException e) {
        }
        return filepath;
    }

    /**
     * For example, 16 dp at density 2.0 gives 32 px.
     */
    public static float dpToPx(Context context, float dps) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, context.getResources().getDisplayMetrics());
    }

    public static LoadingProgressDialog createProgressDialog(Context context, String message) {
        LoadingProgressDialog dialog = new LoadingProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public static Point getScreenSize() {
        final WindowManager wm = (WindowManager) UtterApp.appContext.getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Each dimension that the display reports as zero is replaced independently with a fixed
        // fallback.
        if (size.x == 0) {
            size.x = 612;
        }
        if (size.y == 0) {
            size.y = 816;
        }
        return size;
    }

    /**
     * For example, "#abc" becomes "abc". An empty string throws StringIndexOutOfBoundsException.
     */
    public static String stripFirstChar(String source) {
        return source.substring(1, source.length());
    }

    /**
     * Whole values drop the decimal, so 4.0 becomes "4". Other values keep the first three
     * characters without rounding, so 4.56 becomes "4.5". Any value whose integer part is 10, such
     * as 10.5, becomes "10", which avoids a cut like "10.".
     */
    public static String formatFloat(float rating) {
        if (rating % 1 == 0 || (int) rating == 10) {
            return "" + (int) (rating);
        } else {
            String ratingVal = "" + rating;
            return ratingVal.substring(0, 3);
        }
    }

    /**
     * No intent flags are set, so only the calling activity is finished, and anything below it
     * stays in the back stack.
     */
    public static void restartToSplash(Activity activity) {
        Intent intent = new Intent(activity, ScrSplash.class);
        activity.startActivity(intent);
        activity.finish();

    }

    /**
     * Retryable codes are the listed negative codes, 401, 404 and anything 500 or above. For
     * example, 503 gives true and 400 gives false.
     */
    public static boolean isRetryableError(int errorCode) {
        switch (errorCode) {
            case -8:
            case -12:
            case -6:
            case -11:
            case -2:
            case -5:
            case -9:
            case -10:
            case 401:
            case 404:
                return true;
        }
        if (errorCode >= 500) {
            return true;
        }
        return false;
    }

    /**
     * Only PHONE_TYPE_NONE counts as not a phone.
     */
    public static final boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) UtterApp.appContext.getSystemService(Activity.TELEPHONY_SERVICE);
        int phoneType = telephonyManager.getPhoneType();
        if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * True when nextId is anywhere after prevId, not only the adjacent value. For example, (3, 7)
     * gives true and (5, 5) gives false.
     */
    public static boolean isNextOf(int prevId, int nextId) {
        return (nextId - prevId) >= 1;
    }

    public static boolean hasSim() {
        TelephonyManager telephonyManager = (TelephonyManager) UtterApp.appContext.getSystemService(Activity.TELEPHONY_SERVICE);
        int simState = telephonyManager.getSimState();
        // Only SIM_STATE_ABSENT counts as no SIM, so unknown, locked or not-ready states return
        // true.
        if (simState == TelephonyManager.SIM_STATE_ABSENT) {
            return false;
        }
        return true;
    }

    /**
     * Asked for by a chat header when the device has a SIM. The app offers no SMS channel, so
     * nothing changes.
     */
    public static void enableSms() {
    }

    public static void openUrl(String url) {
        Context context = UtterApp.appContext;
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK. If no
        // app can handle the URI, a short error toast is shown instead.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            UiUtils.showToastResource(R.string.msg_err_occurred_try_again, Toast.LENGTH_SHORT);
        }
    }

    public static void sendEmail(String[] recipients, String subject, String body) {
        Context context = UtterApp.appContext;
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits handlers to apps that accept email. No chooser is shown.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            UiUtils.showToastResource(R.string.err_email_client_not_installed, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Flushes the current log first, then attaches app and crash log files dated between 24 hours
     * ago and now, plus an optional file built from dataMap. Both listLogFilesBetween results must
     * be non-null, since their lengths are read.
     */
    public static void sendEmailWithLogs(Context context, String[] recipients, String subject, String body, HashMap<String, Object> dataMap) {
        LoggerController.updateLogFile();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        File[] appLogFiles = LoggerController.getInstance().listLogFilesBetween(new File(StoragePaths.getLogsDir()), calendar.getTime(), new Date());
        File[] appCrashFiles = LoggerController.getInstance().listLogFilesBetween(new File(StoragePaths.getCrashLogsDir()), calendar.getTime(), new Date());
        ArrayList<File> logFiles = new ArrayList<>();
        if (appLogFiles.length > 0) {
            logFiles.addAll(Arrays.asList(appLogFiles));
        }
        if (appCrashFiles.length > 0) {
            logFiles.addAll(Arrays.asList(appCrashFiles));
        }
        if (dataMap != null) {
            File sessionLogFile = LoggerController.getInstance().createLogFileFromMap(dataMap);
            if (null != sessionLogFile) {
                logFiles.add(sessionLogFile);
            }
        }
        final Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        final Intent selector = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        // The mailto selector restricts the chooser to email apps, while the outer
        // ACTION_SEND_MULTIPLE intent still carries several attachments.
        sendIntent.setSelector(selector);
        sendIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, body);
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (File file : logFiles) {
            try {
                // Each file becomes a content URI under this authority. A file that cannot be
                // mapped is logged and left out, and the rest are still sent.
                Uri uri = FileProvider.getUriForFile(context, "com.dordavia.sling.fileprovider", file);
                uris.add(uri);
            } catch (Exception e) {
                Logger.log(Log.ERROR, "UiUtils", "launchEmailIntentWithLogs " + e.getMessage());
            }
        }
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.msg_send_mail)));
    }

    public static void shareImage(Context context, final String fileName) {
        final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setType("image/*");
        File file = new File(fileName);
        // The authority is derived from the package name. getUriForFile throws
        // IllegalArgumentException for a file outside the provider's configured paths, and that
        // exception is not caught here.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        try {
            context.startActivity(shareIntent);
        } catch (ActivityNotFoundException e) {
            Logger.log(Log.ERROR, "UiUtils", "launchImageShareIntent " + e.getMessage());
            showToastResource(R.string.error_occurred, Toast.LENGTH_SHORT);
        }
    }

    public static void openFile(Context context, final String fileName) {
        // fileName is parsed as a URI. The first attempt adds NO_HISTORY and NEW_TASK; if no
        // handler is found, a second attempt without flags is made. A centred toast is shown only
        // if both attempts fail.
        final Intent launchIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(fileName));
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(launchIntent);
        } catch (ActivityNotFoundException ex) {
            Intent secondTryLaunchIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(fileName));
            try {
                context.startActivity(secondTryLaunchIntent);
            } catch (ActivityNotFoundException exNew) {
                UiUtils.showToastWithGravity(UtterApp.appContext.getString(R.string.msg_alert_for_wrong_file_name_characters), Toast.LENGTH_SHORT, Gravity.CENTER);
            }
        }
    }

    public static void shareText(Context context) {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        // The share text depends on UtterApp.isStandardUser. No chooser or error handling is used.
        sharingIntent.putExtra(Intent.EXTRA_TEXT, context.getString(UtterApp.isStandardUser ? R.string.nav_menu_share_content_learner : R.string.nav_menu_share_content_tutor));
        sharingIntent.setType("text/plain");
        context.startActivity(sharingIntent);
    }

    public static void playSoundAndVibrate(Context context, int soundResourceId) {
        // Vibration is requested from the media helper as false and done here instead. As a
        // result, the device vibrates even when the sound cannot be created.
        playMediaWithOptionalVibration(context, soundResourceId, false);
        Vibrator v = (Vibrator) UtterApp.appContext.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(700);
    }
}
