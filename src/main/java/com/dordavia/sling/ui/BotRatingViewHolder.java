/*
 * Shows a star rating bar with a send button for one bot question. The button starts hidden,
 * dimmed and disabled, appears on the first rating change, and is enabled only at one star or
 * more. A click reports the question tag and whole-star rating to EventLogger and then locks the
 * controls.
 */
package com.dordavia.sling.ui;

import android.view.View;
import android.widget.RatingBar;

import com.dordavia.sling.R;
import com.dordavia.sling.ui.utils.views.Button;

import java.util.ArrayList;
import java.util.Arrays;

public class BotRatingViewHolder extends ScaledViewHolder
    implements RatingBar.OnRatingBarChangeListener, View.OnClickListener {

  RatingBar ratingBar;
  Button sendButton;

  public BotRatingViewHolder(View itemView) {
    super(itemView);
    sendButton = itemView.findViewById(R.id.ivBotRatingSend);
    ratingBar = itemView.findViewById(R.id.rbBotStar);
    ratingBar.setOnRatingBarChangeListener(this);
    ratingBar.setRating(0);
    sendButton.setOnClickListener(this);
    sendButton.setAlpha(0.5f);
    sendButton.setVisibility(View.GONE);
    sendButton.setEnabled(false);
  }

  @Override
  public void onClick(View view) {
    // The send button's tag must hold an Integer question id, or this cast throws; the rating is
    // truncated to whole stars, so 3.5 becomes 3.
    int question = (int) view.getTag();
    int rating = (int) ratingBar.getRating();
    // Detaching the listener means later star changes no longer re-enable the dimmed button after
    // a send.
    ratingBar.setOnRatingBarChangeListener(null);
    sendButton.setAlpha(0.5f);
    sendButton.setEnabled(false);
    EventLogger.notifyEvent(16, 162,
        new ArrayList<>(Arrays.asList(question, rating)));
  }

  @Override
  public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
    // Below one star the button stays dimmed and disabled.
    if (rating >= 1) {
      sendButton.setAlpha(1.0f);
      sendButton.setEnabled(true);
    } else {
      sendButton.setAlpha(0.5f);
      sendButton.setEnabled(false);
    }
    // A user drag down to zero is pushed back to one star; setRating calls this listener again
    // with fromUser false, which then enables the button.
    if (fromUser && rating < 1) {
      ratingBar.setRating(1);
    }
    sendButton.setVisibility(View.VISIBLE);
  }
}
