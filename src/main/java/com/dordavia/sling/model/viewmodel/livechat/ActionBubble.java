/*
 * Renders a chat bubble whose label button starts an action, and handles taps on that label.
 * render draws the base bubble, then setBackground and setAction style it from the conversation.
 * setAction sizes the label after layout and registers this object as its click listener. A tap on
 * the label opens an external screen for action code 1 or 2. It then sets the conversation's
 * action token, saves the conversation and sends analytics.
 */
package com.dordavia.sling.model.viewmodel.livechat;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dordavia.sling.R;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.api.LiveChatCommunicationController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.livechat.LiveChatMessageFactory;
import com.dordavia.sling.model.livechat.LiveChat;
import com.dordavia.sling.model.livechat.LiveChatConversation;
import com.dordavia.sling.ui.EventCallback;
import com.dordavia.sling.util.UiUtils;

public class ActionBubble extends Bubble implements View.OnClickListener {
    /**
     * Set on each render and read by setAction, setBackground and the posted layout runnable; it
     * stays null until render has run once.
     */
    private ActionBubbleViewHolder actionBubbleViewHolder;

    @Override
    public void onClick(View view) {
        // Only the action label has a case; taps on any other view do nothing.
        int clickedViewId = view.getId();

        switch (clickedViewId) {
            case R.id.tvActionLabel: {
                // These three values start unset, so an action code other than 1 or 2 skips the
                // save and both analytics calls below.
                boolean tokenUsed = false;

                String eventName = null;
                int analyticsLabelId = -1;

                int action = conversation.getAction();
                switch (action) {
                    case 1: {
                        // Action 1 opens this app's own store listing, built from its package
                        // name. The intent is limited to the store app package, so a missing store
                        // app raises ActivityNotFoundException and shows the generic error toast.
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW);
                        goToMarket.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName()));
                        goToMarket.setPackage("com.android.vending");
                        try {
                            context.startActivity(goToMarket);
                        } catch (ActivityNotFoundException exc) {
                            UiUtils.showToastResource(R.string.error_something_went_wrong, Toast.LENGTH_SHORT);
                        }

                        // The event name, token and label are set even when the catch above ran,
                        // so a failed launch is still saved and tracked.
                        eventName = "ec_ba_review_req";
                        tokenUsed = true;
                        analyticsLabelId = R.string.anl_expert_chat_req_review_clicked;
                        break;
                    }

                    case 2: {
                        // An existing store subscription gets a toast and an early return, so the
                        // token is not set and nothing is saved or tracked.
                        if (SubscriptionController.getInstance().hasStoreSubscription()) {
                            UiUtils.showToastWithDuration(context.getString(R.string.msg_lc_action_error_already_subscribed),
                                    Toast.LENGTH_SHORT);
                            return;
                        }

                        try {
                            // Launched as a view intent for a custom-scheme URI; if nothing
                            // resolves it, the catch shows the generic error toast.
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("helpshift://app.example/catalogue_payment")));
                        } catch (ActivityNotFoundException exc) {
                            UiUtils.showToastResource(R.string.error_something_went_wrong, Toast.LENGTH_SHORT);
                        }

                        eventName = "ec_ba_payment_req";
                        tokenUsed = true;
                        analyticsLabelId = R.string.anl_expert_chat_req_payment_clicked;
                        break;
                    }
                }

                if (tokenUsed) {
                    // Sets the conversation's action token, then saves the conversation, passing
                    // whether the chat is private.
                    LiveChatMessageFactory.getInstance().setActionToken(conversation, true);
                    LiveChatCommunicationController.getInstance().saveConversation(chat.isPrivate(), conversation, chat);
                }

                // -1 is the unset sentinel; both handled actions replace it with a string resource
                // for the event label.
                if (analyticsLabelId > -1) {
                    AnalyticsEvent analyticsEvent = new AnalyticsEvent.Builder("Expert Chat", "BTN_CLICKED",
                            context.getString(analyticsLabelId)).build();
                    AnalyticsHelper.getInstance().sendEvent(analyticsEvent);
                }

                if (eventName != null) {
                    // Tracked with the conversation id, using the clicked view's context.
                    AnalyticsHelper.trackExpertChatMessage(view.getContext(), conversation.getId(), eventName);
                }

                break;
            }
        }
    }

    public ActionBubble(LiveChatConversation conversation, LiveChat chat, EventCallback eventCallback) {
        super(conversation, chat, eventCallback);
    }

    @Override
    public void render(Context context, BubbleViewHolder holder, int position, boolean isActiveChat) {
        super.render(context, holder, position, isActiveChat);

        // The cast assumes this bubble is always bound to an ActionBubbleViewHolder; any other
        // holder type throws ClassCastException.
        actionBubbleViewHolder = (ActionBubbleViewHolder) holder;

        // mTextSize is applied in dp units.
        actionBubbleViewHolder.tvText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSize);
        setBackground();
        setAction();
    }

    private void setAction() {
        actionBubbleViewHolder.tvActionLabel.setText(conversation.getActnLbl());

        final RelativeLayout.LayoutParams actionSeparatorLayoutParams =
                (RelativeLayout.LayoutParams) actionBubbleViewHolder.vActionSeparator.getLayoutParams();
        final RelativeLayout.LayoutParams tvActionLabelLayoutParams =
                (RelativeLayout.LayoutParams)actionBubbleViewHolder.tvActionLabel.getLayoutParams();

        // Widths return to wrap_content first, so the measurement below reflects this bubble's
        // label and not a width fixed on this holder by an earlier render.
        actionSeparatorLayoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        tvActionLabelLayoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        actionBubbleViewHolder.vActionSeparator.setLayoutParams(actionSeparatorLayoutParams);
        actionBubbleViewHolder.tvActionLabel.setLayoutParams(tvActionLabelLayoutParams);

        // Once measured, stretch the separator and the action label to the wider of text and label
        actionBubbleViewHolder.itemView.post(new Runnable() {
            @Override
            public void run() {
                int tvTextWidth = actionBubbleViewHolder.tvText.getMeasuredWidth();
                int tvActionLabelWidth = actionBubbleViewHolder.tvActionLabel.getMeasuredWidth();

                // Example: text 300 px and label 200 px give both the separator and the label 300
                // px; text 150 px and label 200 px keep both at 200 px.
                if (tvTextWidth > tvActionLabelWidth) {
                    actionSeparatorLayoutParams.width = actionBubbleViewHolder.tvText.getMeasuredWidth();
                    tvActionLabelLayoutParams.width = actionBubbleViewHolder.tvText.getMeasuredWidth();
                } else {
                    actionSeparatorLayoutParams.width = tvActionLabelWidth;
                    tvActionLabelLayoutParams.width = actionBubbleViewHolder.tvActionLabel.getMeasuredWidth();
                }

                actionBubbleViewHolder.vActionSeparator.setLayoutParams(actionSeparatorLayoutParams);
                actionBubbleViewHolder.tvActionLabel.setLayoutParams(tvActionLabelLayoutParams);
                actionBubbleViewHolder.itemView.requestLayout();
            }
        });

        // The tag holds the action code, but onClick reads the action from the conversation
        // instead.
        actionBubbleViewHolder.tvActionLabel.setTag(conversation.getAction());
        actionBubbleViewHolder.tvActionLabel.setOnClickListener(this);
    }

    @Override
    protected void setBackground() {
        // -1 means no match. Statuses 1, 2 and 3 pick the correct, wrong or normal drawable, with
        // the right or left variant chosen by isMine.
        int bgRes = -1;

        int correctIncorrectStatus = conversation.getCorrectIncorrectStatus();
        switch (correctIncorrectStatus) {
            case 1: {
                bgRes = isMine()? R.drawable.chat_bubble_correct_right : R.drawable.chat_bubble_correct_left;
                break;
            }

            case 2: {
                bgRes = isMine()? R.drawable.chat_bubble_wrong_right : R.drawable.chat_bubble_wrong_left;
                break;
            }

            case 3: {
                bgRes = isMine()? R.drawable.chat_bubble_normal_right : R.drawable.chat_bubble_normal_left;
                break;
            }
        }

        // Any other status leaves the bubble's current background unchanged.
        if (bgRes == -1)
            return;

        actionBubbleViewHolder.rlBubble.setBackgroundResource(bgRes);
    }
}
