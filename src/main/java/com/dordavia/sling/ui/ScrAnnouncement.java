/*
 * Shows an announcement screen with an animated aeroplane and a sound button. Leaving by the
 * button or by the back key goes through dismissAnnouncement, which stores IS_ANNOUNCEMENT_SHOWN
 * as true through SettingsManager before finishing. Tapping the sound icon plays a bundled sound
 * and pulses the icon.
 */
package com.dordavia.sling.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dordavia.sling.R;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.UiUtils;

public class ScrAnnouncement extends AppCompatActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_announcement);

        findViewById(R.id.btnGotIt).setOnClickListener(this);
        findViewById(R.id.ivSound).setOnClickListener(this);

        TextView tvVideoIntro = (TextView) findViewById(R.id.tvChange);
        // The whole text is made bold, and a second bold span covers its last five characters,
        // which needs the text to be at least five characters long.
        SpannableString spannable = new SpannableString(tvVideoIntro.getText());
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), spannable.length()-5, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvVideoIntro.setText(spannable);

        final View ivAeroplane = findViewById(R.id.ivAeroplane);

        // Posting defers the animation until the view has been laid out, so the Y moves apply to a
        // measured, positioned view.
        ivAeroplane.post(new Runnable() {
            @Override
            public void run() {
                // The 1 ms hide animation jumps the aeroplane to 72 dp above the top and only then
                // makes it visible, so it is never seen at its layout position.
                ObjectAnimator hide = ObjectAnimator.ofFloat(ivAeroplane,"Y", -(UiUtils.dpToPx(ScrAnnouncement.this, 72.0F)));
                hide.setDuration(1);
                hide.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        ivAeroplane.setVisibility(View.VISIBLE);
                    }
                });

                ObjectAnimator fade = ObjectAnimator.ofFloat(ivAeroplane,"Y", UiUtils.dpToPx(ScrAnnouncement.this, 72.0F));
                fade.setInterpolator(new AccelerateDecelerateInterpolator());
                fade.setDuration(1000);

                AnimatorSet animatorSet = new AnimatorSet();
                // The hide animation runs first; then, after a 300 ms delay, the aeroplane glides
                // to Y = 72 dp over one second, easing in and out.
                animatorSet.play(hide).before(fade);
                animatorSet.play(fade).after(300);
                animatorSet.start();
            }
        });
    }

    /**
     * A back press counts as a dismissal too, so the flag is stored on either way out through
     * these handlers.
     */
    @Override
    public void onBackPressed() {
        dismissAnnouncement();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnGotIt: {
                dismissAnnouncement();

                break;
            }

            case R.id.ivSound: {
                // Any exception from playback or the animation shows a short toast instead of
                // crashing. The pulse scales the icon to 120% and back over one second.
                try{
                    UiUtils.playMediaWithOptionalVibration(ScrAnnouncement.this, R.raw.say_utter, false);

                    ObjectAnimator scaleX = ObjectAnimator.ofFloat(v, "scaleX", 1.0f, 1.2f, 1.0f);
                    scaleX.setDuration(1000);

                    ObjectAnimator scaleY = ObjectAnimator.ofFloat(v, "scaleY", 1.0f, 1.2f, 1.0f);
                    scaleY.setDuration(1000);

                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.play(scaleX).with(scaleY);
                    animatorSet.start();
                } catch (Exception error) {
                    UiUtils.showToastWithDuration("error playing sound", Toast.LENGTH_SHORT);
                }
            }
        }
    }

    private void dismissAnnouncement() {
        SettingsManager.getInstance().putBoolean("IS_ANNOUNCEMENT_SHOWN", true);
        finish();
    }
}
