package com.dordavia.sling.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.util.BackgroundHandler;
import com.dordavia.sling.util.ImageUtils;
import com.dordavia.sling.util.UiUtils;

import core.framework.app.events.EventListener;

/**
 * Singleton that shows an incoming chat request overlay. OK, Cancel and a 20-second timeout each
 * send event type 6 with their own code, and each releases the wake lock.
 */
public class CustomPopUpController implements EventListener, View.OnClickListener {

    private static final CustomPopUpController INSTANCE = new CustomPopUpController();
    private View popupView;
    private BackgroundHandler handler = new BackgroundHandler();
    /**
     * Acts only if the overlay was still attached. A popup already closed by a button therefore
     * sends no timeout event.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (UiUtils.removeViewFromWindow(popupView)) {
                EventLogger.notifyEvent(
                        6,
                        40,
                        null);
                wakeLock.release();
            }
        }
    };
    private PowerManager.WakeLock wakeLock;

    private CustomPopUpController() {
    }

    public static CustomPopUpController getInstance() {
        return INSTANCE;
    }

    /**
     * Incoming events are ignored.
     */
    @Override
    public int eventNotify(int iEventType, Object intent) {
        return 0;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCancel:
                EventLogger.notifyEvent(
                        6,
                        39,
                        null);
                wakeLock.release();
                UiUtils.removeViewFromWindow(popupView);
                break;
            case R.id.btnOk:
                EventLogger.notifyEvent(
                        6,
                        38,
                        null);
                wakeLock.release();
                UiUtils.removeViewFromWindow(popupView);
                break;
            default:
                break;
        }
    }

    public void showChatRequest(final String tutorName,
                                final String tutorUrl, final String topicName) {
        // Posted to the main looper, so callers may use any thread while the overlay and its views
        // are built on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int height = (int) UtterApp.appContext.getResources().getDimension(R.dimen.custom_pop_up_large_height);
                popupView = UiUtils.showOverlayView(R.layout.popup_chat_request, Gravity.TOP, 0, 0, LayoutParams.MATCH_PARENT,
                        height, 0);
                ImageView imageView = popupView.findViewById(R.id.ivIcon);
                int imageSize = (int) UtterApp.appContext.getResources().getDimension(R.dimen.profile_image_popup_chat_width);
                Bitmap bitmap = ImageUtils.decodeBitmap(tutorUrl, imageSize, imageSize);
                // Falls back to the bundled profile picture when the tutor image cannot be loaded.
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(popupView.getResources(),
                            R.drawable.chat_request_profile_pic);
                }
                imageView.setImageBitmap(bitmap);

                Button btnCancel = popupView.findViewById(R.id.btnCancel);
                btnCancel.setOnClickListener(CustomPopUpController.this);
                Button btnOk = popupView.findViewById(R.id.btnOk);
                btnOk.setOnClickListener(CustomPopUpController.this);

                TextView tvTutorName = popupView.findViewById(R.id.tvLearnerName);
                TextView tvTopicName = popupView.findViewById(R.id.tvTopicName);
                Html.fromHtml(String.format(UtterApp.appContext.getString(R.string.msg_chat_req), tutorName, topicName));
                String caller = String.format(UtterApp.appContext.getString(R.string.msg_chat_req_callername), tutorName);
                String topic = String.format(UtterApp.appContext.getString(R.string.msg_chat_req_topic), topicName);

                tvTutorName.setText(caller);
                tvTopicName.setText(topic);

                // Clears any pending timeout so only the latest popup's 20-second timer (20 * 1000
                // ms) is running.
                handler.removeCallbacks(timeoutRunnable);
                handler.postDelayed(timeoutRunnable, 20 * 1000);
                PowerManager powerManager = (PowerManager) UtterApp.appContext.getSystemService(android.content.Context.POWER_SERVICE);
                // Turns the screen on and keeps it bright while the popup is up. With reference
                // counting off, one release frees the lock however many times it was acquired.
                wakeLock = powerManager.newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "CustomPopUpController");
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        });
    }
}
