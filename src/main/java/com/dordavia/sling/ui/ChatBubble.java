/*
 * Base for one chat message row. The constructor decides from the user-mode flag and the sender
 * code whether the message is outgoing. A subclass then calls bindView with a view whose tag holds
 * a ConversationViewHolder, which sets alignment, the feedback thumbs and the send-status icon.
 * bindText fills a TextView and highlights correction and translation ranges. For incoming
 * messages it can also add long-press word selection, which writes the chosen range and message
 * into public fields of the hosting ScrChatConversation. Thumb clicks move the message's
 * correct/incorrect status through a fixed table and resend it through ChatController, so the
 * context passed in must be that activity for the casts to hold.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.controller.ChatController;
import com.dordavia.sling.database.ChatConversationManager;
import com.dordavia.sling.model.ChatConversation;
import com.dordavia.sling.model.Conversation;
import com.dordavia.sling.model.SelectedTextIndices;
import com.dordavia.sling.model.Session;
import com.dordavia.sling.ui.utils.ChatMessageSender;
import com.dordavia.sling.ui.utils.WordHandler;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;

import core.framework.common.logging.Logger;

import java.util.ArrayList;

public abstract class ChatBubble {
    protected Context context;
    protected int position;
    protected boolean allowSelection;
    protected boolean isOutgoing = false;
    protected ChatConversation conversation;
    protected View rootView;
    private ConversationViewHolder viewHolder;
    /**
     * Read once per bubble from settings, with "16" as the default; Float.parseFloat throws
     * NumberFormatException if the stored string is not a number.
     */
    protected float fontSize = Float.parseFloat(SettingsManager.getInstance().getString("CHAT_BUBBLE_FONT_SIZE", "16"));

    public ChatBubble(ChatConversation conversation) {
        this.conversation = conversation;
        // Computed once here from UtterApp.isStandardUser as it stands at construction, so a later
        // change of that flag does not move an existing bubble.
        isOutgoing = computeIsOutgoing();
    }

    private void applyGravity() {
        if (isOutgoing) {
            viewHolder.conversationLayout.setGravity(Gravity.RIGHT);
        } else {
            viewHolder.conversationLayout.setGravity(Gravity.LEFT);
        }
    }


    /**
     * Builds three parallel lists: the incorrect and correct ranges of each word's correction,
     * then each translation's range. It hands them to WordHandler with dark green. Nothing is
     * highlighted when there is no updated conversation or it has no words, and translations are
     * only read when words exist.
     */
    private void highlightCorrections(TextView textView) {
        Conversation updatedConversation = conversation.getUpdatedConversation();
        if (updatedConversation == null) {
            return;
        }
        Conversation.Sentence sentence = updatedConversation.getSentence();
        if (sentence != null && sentence.getWords() != null && !sentence.getWords().isEmpty()) {
            WordHandler handler = new WordHandler((Activity) context);
            ArrayList<SelectedTextIndices> incorrectIndices = new ArrayList<>();
            ArrayList<SelectedTextIndices> correctIndices = new ArrayList<>();
            for (Conversation.Word word : sentence.getWords()) {
                incorrectIndices.add(word.getCorrection().getInCorrect());
                correctIndices.add(word.getCorrection().getCorrect());
            }

            ArrayList<SelectedTextIndices> translationIndices = new ArrayList<>();
            for (Conversation.Translation translation : sentence.getTranslation()) {
                translationIndices.add(translation.getSelectedTextIndices());
            }
            handler.highlightIndices(textView, incorrectIndices, correctIndices, translationIndices, context.getResources().getColor(R.color.dark_green));
        }
    }

    /**
     * Outgoing means a non-standard user with chatFrom 1, or a standard user with chatFrom 2. For
     * example, a standard user viewing a chatFrom 1 message gets false, so the bubble is
     * left-aligned and shows no status icon.
     */
    private boolean computeIsOutgoing() {
        if (!UtterApp.isStandardUser && conversation.getChatFrom() == 1) {
            return true;
        } else if (UtterApp.isStandardUser && conversation.getChatFrom() == 2) {
            return true;
        }

        return false;
    }

    /**
     * Messages of type 5 get none of the row setup; for the rest, gravity, feedback buttons and
     * status icon are applied in turn from the fields set by bindView.
     */
    public void bind() {
        if (conversation.getType() == 5) {
            return;
        }
        applyGravity();
        updateFeedbackButtons();
        updateStatusIcon();
    }

    /**
     * Must run before bind or bindText, since both read viewHolder, context and allowSelection
     * from the fields set here; the view's tag has to be a ConversationViewHolder or the cast
     * fails.
     */
    protected void bindView(View view, final Context context, int position, boolean allowSelection) {
        this.rootView = view;
        this.context = context;
        this.position = position;
        this.allowSelection = allowSelection;
        this.viewHolder = (ConversationViewHolder) view.getTag();
        bind();
    }

    protected void updateStatusIcon() {
        if (conversation.getType() == 5) {
            return;
        }
        if (isOutgoing) {
            viewHolder.statusIcon.setVisibility(View.VISIBLE);

            // Only status 0, 1 and 3 choose a drawable (sending, sent, delivered); any other
            // status keeps the -1 set here.
            int statusIconRes = -1;
            switch (conversation.getStatus()) {
                case 0:
                    statusIconRes = R.drawable.message_sending;
                    break;
                case 1:
                    statusIconRes = R.drawable.message_sent;
                    break;
                case 3:
                    statusIconRes = R.drawable.message_delivered;
                    break;
                default:
                    //do nothing
            }
            viewHolder.statusIcon.setImageResource(statusIconRes);
        } else {
            // Incoming rows hide the icon with GONE, so a view bound earlier for an outgoing
            // message does not keep showing it.
            viewHolder.statusIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Empty or null text hides the TextView instead of showing an empty bubble. Selectability is
     * set explicitly in both branches so a view bound earlier for another message does not keep
     * the old setting.
     */
    protected void bindText(TextView textView) {
        String text = conversation.getText();
        if (!StringUtils.isEmpty(text)) {
            setViewVisible(textView, true);
            textView.setText(text);
            if (!isOutgoing && allowSelection) {
                textView.setTextIsSelectable(true);
                setupWordSelection(textView);
            } else {
                textView.setTextIsSelectable(false);
            }
            highlightCorrections(textView);
        } else {
            setViewVisible(textView, false);
        }
    }

    private void setupWordSelection(final TextView textView) {
        // From API 23, the callbacks clear the menu and return true, so selection handles still
        // appear but without the copy/share items. Below that, returning false from
        // onCreateActionMode stops the action mode from starting at all.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            Logger.log(Log.DEBUG, "Bubble", "API LEVEL >= 23");
            textView.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    menu.clear();
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    menu.clear();
                    return true;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }
            });
        } else {
            Logger.log(Log.DEBUG, "Bubble", "API LEVEL <= 23");
            textView.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }
            });
        }
        textView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A non-standard user cannot pick a word while the feedback panel is open: the
                // toast is shown and returning true consumes the press, so no selection begins.
                if (!UtterApp.isStandardUser &&
                        ((ScrChatConversation) context).isFeedbackVisible()) {
                    UiUtils.showToastWithDuration(UtterApp.appContext.getString(R.string.msg_no_correction_during_feedback), Toast.LENGTH_SHORT);
                    return true;
                }

                final TextView textView = (TextView) v;
                // Read the selection once the long press has set it
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int startIndex = textView.getSelectionStart();
                        int endIndex = textView.getSelectionEnd();
                        Logger.log(Log.DEBUG, "Bubble", "onLongClick : startIndex : " + startIndex + " | endIndex : " + endIndex);

                        // Nothing was selected, or the range is reversed, so there is no word to
                        // act on.
                        if (endIndex - startIndex <= 0) {
                            return;
                        }

                        String selectedText = textView.getText().toString().substring(startIndex, endIndex);

                        Logger.log(Log.DEBUG, "Bubble", "onLongClick : Word : " + selectedText);

                        // Keep only the first word of the selection
                        int spaceIndex = selectedText.indexOf(" ");
                        if (spaceIndex != -1) {
                            endIndex -= selectedText.length() - spaceIndex;
                            selectedText = textView.getText().toString().substring(startIndex, endIndex);
                        }

                        // A selection that starts with a space has spaceIndex 0, which leaves an
                        // empty string here and ends the handler.
                        if (StringUtils.isEmpty(selectedText)) {
                            return;
                        }

                        ScrChatConversation scrChatConversation = ((ScrChatConversation) context);
                        WordHandler wordHandler = new WordHandler(scrChatConversation);

                        wordHandler.selectWord(textView, startIndex, endIndex);

                        // Stored on the activity so that rebinding the row at this position
                        // restores the mark (see the end of setupWordSelection); selectedText
                        // holds the whole message text, not just the word.
                        scrChatConversation.selectionStart = startIndex;
                        scrChatConversation.selectionEnd = endIndex;
                        scrChatConversation.selectedText = textView.getText().toString();
                        scrChatConversation.selectedMessage = conversation;
                        scrChatConversation.selectedPosition = position;
                        scrChatConversation.notifyDictionaryClosed();

                        // A non-standard user enters word-correction mode for the word, while a
                        // standard user asks ChatController for a translation of the lower-cased
                        // word and the range gets the permanent translation background.
                        if (!UtterApp.isStandardUser) {
                            scrChatConversation.setWordCorrectionMode(true, selectedText);
                            wordHandler.selectWord(textView, startIndex, endIndex);
                        } else {
                            scrChatConversation.registerDictionaryEvent();
                            ChatController.getInstance().requestTranslation(selectedText.toLowerCase());
                            wordHandler.highlightWord(textView, startIndex, endIndex, context.getResources().getColor(R.color.chat_translation_word_permanent_bg));
                        }
                    }
                }, 10);

                // Returning false leaves the long press unconsumed, so the TextView's own handling
                // still starts the text selection that the delayed runnable reads.
                return false;
            }
        });

        // Reapplies the stored selection when this row is the one last selected, using the same
        // highlight-or-select choice as the long press.
        ScrChatConversation scrChatConversation = ((ScrChatConversation) context);
        if (position == scrChatConversation.selectedPosition) {
            WordHandler wordHandler = new WordHandler(scrChatConversation);
            if (UtterApp.isStandardUser) {
                wordHandler.highlightWord(textView, scrChatConversation.selectionStart, scrChatConversation.selectionEnd,
                        context.getResources().getColor(R.color.chat_translation_word_permanent_bg));
            } else {
                wordHandler.selectWord(textView, scrChatConversation.selectionStart, scrChatConversation.selectionEnd);
            }
        }
    }

    /**
     * Hides every feedback view and drops old listeners first, so a reused view starts blank.
     * Thumbs are only shown on chatFrom 2 messages for a non-standard user with selection allowed.
     */
    protected void updateFeedbackButtons() {
        setViewVisible(viewHolder.thumbsSection, false);
        setViewVisible(viewHolder.thumbsUpIcon, false);
        setViewVisible(viewHolder.thumbsDownIcon, false);
        setViewVisible(viewHolder.praiseLayout, false);
        viewHolder.thumbsUpIcon.setOnClickListener(null);
        viewHolder.thumbsDownIcon.setOnClickListener(null);
        if ((!UtterApp.isStandardUser && conversation.getChatFrom() == 2)) {
            if (allowSelection) {
                viewHolder.thumbsSection.setVisibility(View.VISIBLE);

                // Status 1 shows both buttons with the smiley; 2 shows only thumbs-up as a correct
                // mark; 3 and 5 show both plain thumbs; 4 shows only thumbs-down as a wrong mark;
                // any other value leaves both hidden.
                switch (conversation.getCorrectIncorrectStatus()) {
                    case 1: {
                        setViewVisible(viewHolder.thumbsUpIcon, true);
                        setViewVisible(viewHolder.thumbsDownIcon, true);
                        viewHolder.thumbsUpIcon.setImageResource(R.drawable.btn_smiley_selector);
                        viewHolder.thumbsDownIcon.setImageResource(R.drawable.thumbs_down_selector);
                    }
                    break;
                    case 2: {
                        setViewVisible(viewHolder.thumbsUpIcon, true);
                        viewHolder.thumbsUpIcon.setImageResource(R.drawable.chat_correct);
                    }
                    break;
                    case 3:
                    case 5: {
                        setViewVisible(viewHolder.thumbsUpIcon, true);
                        setViewVisible(viewHolder.thumbsDownIcon, true);
                        viewHolder.thumbsUpIcon.setImageResource(R.drawable.thumbs_up_selector);
                        viewHolder.thumbsDownIcon.setImageResource(R.drawable.thumbs_down_selector);
                    }
                    break;
                    case 4: {
                        setViewVisible(viewHolder.thumbsDownIcon, true);
                        viewHolder.thumbsDownIcon.setImageResource(R.drawable.chat_wrong);
                    }
                    break;
                }

                FeedbackClickListener feedbackClickListener = new FeedbackClickListener();
                viewHolder.thumbsUpIcon.setOnClickListener(feedbackClickListener);
                viewHolder.thumbsDownIcon.setOnClickListener(feedbackClickListener);
            }
        }
    }


    /**
     * Null views are ignored; hidden views use GONE so they take no layout space.
     */
    protected void setViewVisible(View view, boolean visible) {
        if (view == null) {
            return;
        }

        if (visible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Inner class, so it reads and changes the enclosing bubble's conversation.
     */
    class FeedbackClickListener implements View.OnClickListener {

        /**
         * Transition table: 1 to 4, 2 to 5, 3 or 5 to 1; status 4 and any other value stay as they
         * are.
         */
        private void markThumbsUp() {
            int updatedStatus = -1;
            int status = conversation.getCorrectIncorrectStatus();
            switch (status) {
                case 1: {
                    updatedStatus = 4;
                }
                break;
                case 2: {
                    updatedStatus = 5;
                }
                break;
                case 3:
                case 5: {
                    updatedStatus = 1;
                }
                break;
            }

            if (updatedStatus != -1) {
                conversation.setCorrectIncorrectStatus(updatedStatus);
            }
        }

        /**
         * Transition table: 1 to 5, 3 or 5 to 2, 4 to 1; status 2 and any other value stay as they
         * are. Example: status 3, thumbs-down gives 2, and the next bind shows only the correct
         * mark.
         */
        private void markThumbsDown() {
            int updatedStatus = -1;
            int status = conversation.getCorrectIncorrectStatus();
            switch (status) {
                case 1: {
                    updatedStatus = 5;
                }
                break;
                case 3:
                case 5: {
                    updatedStatus = 2;
                }
                break;
                case 4: {
                    updatedStatus = 1;
                }
                break;
            }

            if (updatedStatus != -1) {
                conversation.setCorrectIncorrectStatus(updatedStatus);
            }
        }

        /**
         * Both buttons follow the same path after changing the status. The status is reset to 0,
         * which updateStatusIcon shows as sending, and the sender and receiver ids are refreshed
         * from the message's session. The message is then saved and resent without a rebind here.
         */
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.ivThumbsUp: {
                    markThumbsUp();
                    conversation.setStatus(0);
                    Session session = ChatConversationManager.getInstance().getSession(conversation.getSessionId());
                    conversation.setFromId(ChatMessageSender.getFromId(session));
                    conversation.setToId(ChatMessageSender.getToId(session));
                    ChatController.getInstance().saveAndSend(conversation, false);
                    EventLogger.notifyEvent(1, 1, null);
                }
                break;
                case R.id.ivThumbsDown: {
                    markThumbsDown();
                    conversation.setStatus(0);
                    Session session = ChatConversationManager.getInstance().getSession(conversation.getSessionId());
                    conversation.setFromId(ChatMessageSender.getFromId(session));
                    conversation.setToId(ChatMessageSender.getToId(session));
                    ChatController.getInstance().saveAndSend(conversation, false);
                    EventLogger.notifyEvent(1, 1, null);
                }
            }
        }
    }


}
