/*
 * Binds one chat message to a recycled row view. render stores the context, holder, position and
 * active-chat flag, then populateViews fills in the text, time, sender name, praise icon,
 * alignment, outgoing status and badges, in that order. Subclasses supply the background through
 * setBackground and may extend render and setText. When a corrected version of the text exists, a
 * second block shows it under a separator sized to the widest text, and word differences from
 * LiveChatController are highlighted in the original text. Holders are reused across rows, so
 * several steps first clear or reset what a previous message left behind.
 */
package com.dordavia.sling.model.viewmodel.livechat;

import android.app.Activity;
import android.content.Context;
import android.util.ArrayMap;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import core.framework.common.logging.Logger;

import com.dordavia.sling.R;
import com.dordavia.sling.controller.FirebaseStorylineController;
import com.dordavia.sling.controller.LiveChatController;
import com.dordavia.sling.model.SelectedTextIndices;
import com.dordavia.sling.model.livechat.LiveChat;
import com.dordavia.sling.model.livechat.LiveChatConversation;
import com.dordavia.sling.ui.EventCallback;
import com.dordavia.sling.ui.utils.WordHandler;
import com.dordavia.sling.util.MathUtils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;

import java.util.ArrayList;

public abstract class Bubble {
    private static final String TAG = "Bubble";

    protected LiveChat chat;
    public LiveChatConversation conversation;
    protected Context context;
    public int positionInList;
    public EventCallback fragmentListener;
    private BubbleViewHolder holder;
    /**
     * Font size in dp, read once per bubble from settings with a default of 16. A stored value
     * that is not a number makes Float.parseFloat throw during construction. Only TextBubble
     * applies it.
     */
    protected float mTextSize = Float.parseFloat(SettingsManager.getInstance().getString("CHAT_BUBBLE_FONT_SIZE", "16"));
    /**
     * Set on each render. isWordCorrectionEnabled reads it so that the active chat is never
     * treated as an old chat.
     */
    protected boolean isActiveChat;

    public Bubble(LiveChatConversation conversation, LiveChat chat, EventCallback fragmentListener) {
        this.chat = chat;
        this.conversation = conversation;
        this.fragmentListener = fragmentListener;
    }

    private void alignBubble() {
        // Both alignment rules are removed before one is added because the holder may come from a
        // row aligned the other way. RelativeLayout would otherwise keep the stale rule alongside
        // the new one.
        RelativeLayout.LayoutParams tvTimeLayoutParams = (RelativeLayout.LayoutParams) holder.tvTime.getLayoutParams();
        tvTimeLayoutParams.removeRule(RelativeLayout.ALIGN_RIGHT);
        tvTimeLayoutParams.removeRule(RelativeLayout.ALIGN_LEFT);

        RelativeLayout.LayoutParams rlBubbleLayoutParams = (RelativeLayout.LayoutParams) holder.rlBubble.getLayoutParams();
        rlBubbleLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlBubbleLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // When isMine holds, the bubble hugs the right edge and the time aligns to the bubble's
        // right with no left margin. Otherwise both hug the left, with an 8dp inset for the time.
        if (isMine()) {
            holder.llConversation.setGravity(Gravity.RIGHT);

            rlBubbleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.rlBubble.setLayoutParams(rlBubbleLayoutParams);

            tvTimeLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.rlBubble);
            tvTimeLayoutParams.leftMargin = 0;
            holder.tvTime.setGravity(Gravity.RIGHT);
        } else {
            holder.llConversation.setGravity(Gravity.LEFT);

            rlBubbleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            holder.rlBubble.setLayoutParams(rlBubbleLayoutParams);

            tvTimeLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.rlBubble);
            tvTimeLayoutParams.leftMargin = (int) UiUtils.dpToPx(context, 8.0F);
            holder.tvTime.setGravity(Gravity.LEFT);
        }

        // Praised messages get a 3dp top margin. Otherwise the top margin is set to 0.
        tvTimeLayoutParams.topMargin = isConversationPraised() ? (int) UiUtils.dpToPx(context, 3.0F) : 0;
        holder.tvTime.setLayoutParams(tvTimeLayoutParams);
    }

    /**
     * Provide the color to set for "Corrected Text" text, bottom border and corner triangle
     *
     * @return
     */
    private int getCorrectedTextRes() {
        // Status 1 maps to the correct color, 2 to the incorrect color, and 3 or any other value
        // to neutral.
        int correctionStatus = conversation.getCorrectIncorrectStatus();
        switch (correctionStatus) {
            case 1:
                return R.color.corrected_text_correct;
            case 2:
                return R.color.corrected_text_incorrect;
            case 3:
            default:
                return R.color.corrected_text_neutral;
        }
    }

    private void handleBadgeView(int res) {
        // Inflated with attachToRoot false so that the container's layout params are applied, then
        // added explicitly. setBadges clears the container first, so badges do not pile up across
        // rebinds.
        View badgeView = LayoutInflater.from(context).inflate(res, holder.llBadgeContainer, false);
        holder.llBadgeContainer.addView(badgeView);
    }

    private void handleSuggestionAndCorrection() {
        // Layouts without the separator or the corrected-text block skip all correction handling,
        // including word highlighting.
        if (isCorrectionNotSupported()) {
            return;
        }

        holder.vCorrectedTextSeparator.setBackground(context.getResources().getDrawable(getCorrectedTextSeparatorRes()));
        holder.tvCorrectedTextTitle.setTextColor(context.getResources().getColor(getCorrectedTextRes()));

        boolean isCorrectedTextVisible = StringUtils.isNotBlank(conversation.getCorrectedText());
        final RelativeLayout.LayoutParams correctedTextSeparatorLayoutParams = (RelativeLayout.LayoutParams) holder.vCorrectedTextSeparator.getLayoutParams();

        if (isCorrectedTextVisible) {
            holder.llCorrectedTextBubble.setVisibility(View.VISIBLE);
            holder.vCorrectedTextSeparator.setVisibility(View.VISIBLE);

            holder.tvCorrectedText.setText(conversation.getCorrectedText());

            // Measured widths are zero or stale during binding, so the separator width is set
            // after the next layout pass. For example, text of 120px, corrected text of 200px and
            // a title of 80px give a 200px separator.
            holder.itemView.post(new Runnable() {
                @Override
                public void run() {
                    int textWidth = holder.tvText.getMeasuredWidth();
                    int correctedTextWidth = holder.tvCorrectedText.getMeasuredWidth();
                    int correctedTextLabelWidth = holder.tvCorrectedTextTitle.getMeasuredWidth();

                    int finalWidth = MathUtils.max(textWidth, correctedTextWidth, correctedTextLabelWidth);
                    correctedTextSeparatorLayoutParams.width = finalWidth;
                    holder.vCorrectedTextSeparator.setLayoutParams(correctedTextSeparatorLayoutParams);
                    holder.itemView.requestLayout();
                }
            });

        } else {
            holder.llCorrectedTextBubble.setVisibility(View.GONE);
            holder.vCorrectedTextSeparator.setVisibility(View.GONE);

        }

        // Runs in both branches so the colors reset to black even when no corrected text is shown.
        // Highlighting only happens when the flag is true.
        setCorrectionForegroundColors(isCorrectedTextVisible);
    }

    private boolean isWordCorrectionEnabled(String plainText) {
        boolean wordCorrectionLiveFeature = LiveChatController.getInstance().isWordCorrectionEnabled();
        // A chat counts as old only when it is not the active one and its ats value is below the
        // fixed cutoff.
        boolean oldChat = !isActiveChat && chat.getAts() < 1559579400000l;

        // All five checks must pass. For example, a 46-character message is rejected by the length
        // limit even with the feature on.
        return wordCorrectionLiveFeature && !oldChat && !conversation.isWordCorrectionDisabled() &&
                StringUtils.isNotBlank(plainText) && plainText.length() <= 45;
    }

    public boolean isCorrectionNotSupported() {
        // Reads the holder, so it only works after render has assigned one.
        return holder.vCorrectedTextSeparator == null || holder.llCorrectedTextBubble == null;
    }

    /**
     * Provides resource for Corrected Separator Text bottom border and corner triangle
     *
     * @return
     */
    public int getCorrectedTextSeparatorRes() {
        int correctionStatus = conversation.getCorrectIncorrectStatus();
        switch (correctionStatus) {
            case 1:
                return R.color.corrected_text_separator_correct;
            case 2:
                return R.color.corrected_text_separator_incorrect;
            case 3:
            default:
                return R.color.corrected_text_separator_neutral;
        }
    }

    protected boolean isConversationPraised() {
        // Any positive praised count counts as praised. This drives the praise icon and the extra
        // top margin on the time.
        return (conversation.getPraised() > 0);
    }

    public boolean isMine() {
        return conversation.getChatFrom() == 2;
    }

    public void populateViews() {
        // Type 6 messages get no population at all, so the holder's views keep whatever the
        // previous row set.
        if (conversation.getType() == 6) {
            return;
        }

        setText();
        setTime();
        setSenderName();
        setPraised();
        alignBubble();
        setOutgoingMessageStatus();
        setBadges();
    }

    /**
     * Entry point for each bind. Every populate step reads the fields set here, so render must
     * come before any other call that touches the holder. The position is also written back to the
     * conversation through setPos.
     */
    public void render(Context context, BubbleViewHolder holder, int position, boolean isActiveChat) {
        this.context = context;
        positionInList = position;
        conversation.setPos(position);
        this.holder = holder;
        this.isActiveChat = isActiveChat;


        populateViews();
    }

    protected abstract void setBackground();

    /**
     * Empty hook for subclasses; the base bubble shows no outgoing status.
     */
    protected void setOutgoingMessageStatus() {
    }

    protected void setText() {
        if (!StringUtils.isEmpty(conversation.getText())) {
            UiUtils.setViewVisible(holder.rlTextContainer, true);
            // The SPANNABLE buffer lets WordHandler add highlight spans to this text later. An
            // empty message hides the whole text container and skips correction handling.
            holder.tvText.setText(conversation.getText(), TextView.BufferType.SPANNABLE);
            handleSuggestionAndCorrection();
        } else {
            UiUtils.setViewVisible(holder.rlTextContainer, false);
        }
    }

    void setTime() {
        //Show time only in private chats
        if (!chat.isPrivate()) {
            // In group chats the time view is left as it is rather than hidden.
            return;
        }

        // A creation timestamp of zero or less hides the time instead of formatting it.
        if (conversation.getCreationTS() > 0) {
            UiUtils.setViewVisible(holder.tvTime, true);
            holder.tvTime.setText(LiveChatController.getInstance().formatChatTimestamp(context, conversation.getCreationTS()));
        } else {
            UiUtils.setViewVisible(holder.tvTime, false);
        }
    }

    private void setBadges() {
        if (!conversation.isBadgesSupported()) {
            return;
        }

        // Cleared and hidden before the private-chat and empty checks, so a recycled holder never
        // shows the previous message's badges.
        holder.llBadgeContainer.removeAllViews();
        holder.llBadgeContainer.setVisibility(View.GONE);

        //Private chats show no badges
        if (chat.isPrivate()) {
            return;
        }

        //If badges are null or empty, don't display anything
        if (conversation.getBadges() == null || conversation.getBadges().isEmpty()) {
            return;
        }

        holder.llBadgeContainer.setVisibility(View.VISIBLE);
        // Only code 1 inflates a view. Other codes are ignored, so a list holding only unknown
        // codes leaves a visible but empty container.
        for (int badgeCode : conversation.getBadges()) {
            switch (badgeCode) {
                case 1:
                    handleBadgeView(R.layout.layout_badge_premium);
                    break;
            }
        }
    }

    private void setCorrectionForegroundColors(boolean shouldApply) {
        //Set defaults of plain text and corrected text foreground colors
        holder.tvText.setTextColor(context.getResources().getColor(R.color.black));
        holder.tvCorrectedText.setTextColor(context.getResources().getColor(R.color.black));

        // Reads back what is on the views, so tvText and tvCorrectedText must already have been
        // filled by setText and handleSuggestionAndCorrection.
        String plainText = holder.tvText.getText().toString();
        String correctedText = holder.tvCorrectedText.getText().toString();

        if (shouldApply && isWordCorrectionEnabled(plainText)) {
            try {
                // The cast needs the context to be an Activity. A ClassCastException here, like
                // any failure in the diff or in the casts of its map values, lands in the catch
                // below.
                WordHandler wordHandler = new WordHandler((Activity) context);

                StringBuffer plainTextBuffer = new StringBuffer();
                ArrayList<SelectedTextIndices> correctIndices = new ArrayList<>();
                ArrayList<SelectedTextIndices> incorrectIndices = new ArrayList<>();

                ArrayList<ArrayMap<String, Object>> words = LiveChatController.getInstance().diffWordSequences(plainText, correctedText);
                int index = 0;
                for (int i = 0; i < words.size(); i++) {
                    String word = (String) words.get(i).get("KEY_WORD");
                    plainTextBuffer.append(word);
                    plainTextBuffer.append(" ");

                    int state = (int) words.get(i).get("KEY_STATE");
                    switch (state) {
                        case 1:
                            correctIndices.add(new SelectedTextIndices(index, index + word.length()));
                            break;
                        case 2:
                            incorrectIndices.add(new SelectedTextIndices(index, index + word.length()));
                            break;
                    }
                    // The extra 1 covers the space appended after every word, which keeps the
                    // spans aligned with the rebuilt text.
                    index += word.length() + 1;
                }

                //Apply the highlights only when the rebuilt text is not blank
                if (StringUtils.isNotBlank(plainTextBuffer.toString().trim())) {
                    holder.tvText.setText(plainTextBuffer.toString().trim(), TextView.BufferType.SPANNABLE);
                    wordHandler.highlightWords(holder.tvText, incorrectIndices, correctIndices);
                }
            } catch (Exception e) {
                // On any failure the error is logged and reported with the conversation id and
                // both texts. The original text and black colors are then restored so the bubble
                // still shows the message.
                Logger.log(Log.ERROR, TAG, "setCorrectionForegroundColors exception :" + e.getMessage());
                FirebaseStorylineController.getInstance().logExpertChatWordCorrectionError(conversation.getId(),
                        plainText, correctedText);
                holder.tvText.setText(conversation.getText(), TextView.BufferType.SPANNABLE);
                holder.tvText.setTextColor(context.getResources().getColor(R.color.black));
                holder.tvCorrectedText.setTextColor(context.getResources().getColor(R.color.black));
            }
        }
    }

    private void setPraised() {
        // A chat-from value of 1 and message types 6 and 8 never show the praise icon. Everything
        // else shows it only when praised.
        if ((conversation.getChatFrom() == 1) ||
                (conversation.getType() == 6) ||
                (conversation.getType() == 8)) {
            UiUtils.setViewVisible(holder.ivPraise, false);
            return;
        }

        UiUtils.setViewVisible(holder.ivPraise, isConversationPraised());
    }

    private void setSenderName() {
        //Sender name is shown only outside private chats
        if (!chat.isPrivate()) {
            // Some layouts lack this view. It is hidden first, then UiUtils.setTextIfVisible
            // receives whether the name is non-blank together with the name. Private chats leave
            // the view untouched.
            if (holder.tvSenderName != null) {
                holder.tvSenderName.setVisibility(View.GONE);

                String name = conversation.getFdn();
                UiUtils.setTextIfVisible(holder.tvSenderName, StringUtils.isNotBlank(name), name);
            }
        }
    }
}
