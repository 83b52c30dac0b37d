/*
 * Draws a record button and a skip button for one Answer in the bot chat. Both buttons carry the
 * Answer as tag and send clicks to the hosting ScrBotChatConversation, so the context must be that
 * activity. startRecording hides skip and starts startTimer, which runs a looping color animation
 * on the record button and a Timer that rewrites its mm:ss label every second. stopRecording ends
 * the animations and replaces the Timer, and resetRecording does the same, then restores the label
 * and the skip button.
 */
package com.dordavia.sling.ui;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import com.dordavia.sling.R;
import com.dordavia.sling.controller.BotController;
import com.dordavia.sling.model.Answer;
import com.dordavia.sling.ui.utils.views.Button;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import core.framework.common.logging.Logger;

public class ResponseRecordView extends LinearLayout {

  LayoutInflater inflater;
  Button recordButton;
  Button skipButton;
  Context context;
  Answer answer;
  private ValueAnimator backgroundAnimator;
  private ValueAnimator textColorAnimator;
  private ValueAnimator pendingAnimator;

  public ResponseRecordView(Context context, Answer answer) {
    super(context);
    this.context = context;
    this.answer = answer;
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.response_record_layout, this);
    recordButton = findViewById(R.id.btResponseRecord);
    // This cast throws ClassCastException unless the context is a ScrBotChatConversation.
    recordButton.setOnClickListener((ScrBotChatConversation) context);
    recordButton.setTag(answer);
    skipButton = findViewById(R.id.btResponseSkip);
    skipButton.setText(BotController.getResString(R.string.bot_answer_skip));
    skipButton.setOnClickListener((ScrBotChatConversation) context);
    skipButton.setTag(answer);
  }

  private void animateButton(boolean animationNeeded, LinearLayout layoutToAnimate,
      Button buttonToAnimate) {

    // The colors run light, primary, light, so each 3800 ms cycle ends where the next begins and
    // the repeat shows no jump.
    int[] backgroundColors =
        new int[]{getResources().getColor(R.color.primary_light), getResources().getColor(R.color.primary),
            getResources().getColor(R.color.primary_light)};
    // All three text colors are white, so the text animator keeps the text white.
    int[] textColors =
        new int[]{getResources().getColor(R.color.white), getResources().getColor(R.color.white),
            getResources().getColor(R.color.white)};

    if (animationNeeded) {
      // The background animation always targets recordButton; only the text color follows
      // buttonToAnimate.
      backgroundAnimator =
          createColorAnimator(recordButton, "backgroundColor", backgroundColors);
      textColorAnimator =
          createColorAnimator(buttonToAnimate, "textColor", textColors);
      backgroundAnimator.start();
      textColorAnimator.start();
    } else {
      cancelAnimator(backgroundAnimator);
      cancelAnimator(textColorAnimator);
      cancelAnimator(pendingAnimator);
    }
  }

  private void cancelAnimator(ValueAnimator animator) {
    // Only running animators are ended, so null fields from before any start are skipped.
    if (animator != null && animator.isRunning()) {
      animator.end();
    }
  }

  private ValueAnimator createColorAnimator(Object targetObject, String propertyName,
      int[] colors) {
    // ArgbEvaluator blends each color channel separately; plain int interpolation would give wrong
    // colors between the keyframes.
    ValueAnimator animator = ObjectAnimator.ofInt(targetObject, propertyName, colors);
    animator.setDuration(3800);
    animator.setRepeatCount(ValueAnimator.INFINITE);
    animator.setEvaluator(new ArgbEvaluator());
    animator.setInterpolator(new LinearInterpolator());
    return animator;
  }

  private void updateTimerText(final String currentTime) {

    ((ScrBotChatConversation) context).runOnUiThread(new Runnable() {
      @Override
      public void run() {
        recordButton.setText(
            String.format(BotController.getResString(R.string.str_btn_record_audio), currentTime));
      }
    });
  }

  public void startRecording() {
    // The label first shows the start text until the first timer tick overwrites it.
    recordButton.setText(
        String.format(BotController.getResString(R.string.str_btn_record_audio),
            context.getResources().getString(R.string.lbl_audio_progress_start)));
    skipButton.setVisibility(GONE);
    startTimer();
    Logger.log(Log.ERROR, "TIMER STARTED");
  }

  public void resetRecording() {
    // Stopping first ends the animations and swaps the Timer before the label is reset.
    stopRecording();
    recordButton.setText(BotController.getResString(R.string.str_btn_record_audio_reset));
    skipButton.setVisibility(VISIBLE);
  }

  public void startTimer(){
    animateButton(true, ResponseRecordView.this, recordButton);
    // startTime is set before scheduling, and the first tick runs at delay 0, so it shows 00:00.
    startTime = System.currentTimeMillis();
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        long millis = System.currentTimeMillis() - startTime;
        // Minutes drop whole hours, and seconds drop whole minutes. Example: 125000 ms gives 2
        // minutes and 5 seconds, shown as "02:05". 3725000 ms gives 62 - 60 = 2 minutes and 5
        // seconds, also "02:05".
        String text = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(
            TimeUnit.MILLISECONDS.toHours(millis)),
            TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES
                .toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
        updateTimerText(text);

      }
    }, 0, 1000);
  }

  public Answer getAnswer() {
    return answer;
  }

  public Button getButton() {
    return recordButton;
  }

  /**
   * Field initializers run before the constructor body, so timer exists from construction. A
   * cancelled Timer takes no new tasks, so stopRecording replaces it with a fresh one.
   */
  Timer timer = new Timer();
  long startTime;

  public void stopRecording() {
    animateButton(false, ResponseRecordView.this, recordButton);
    // Cancelling drops the scheduled task, and a new Timer lets the next startTimer schedule
    // again.
    timer.cancel();
    timer = new Timer();
  }

  @Override
  public void setBackgroundResource(int resid) {
    // Background changes go to the record button, not the container, and are ignored while
    // recordButton is still null.
    if (recordButton != null) {
      recordButton.setBackgroundResource(resid);
    }
  }


  public void setContainerLayoutParams(LayoutParams params) {
    // A null params argument leaves the current layout params in place.
    if (params != null) {
      this.setLayoutParams(params);
    }
  }
}
