/*
 * Reads the text selection made by a long press, narrows it to one cleaned word stored in the
 * conversation's selectedWord, and shows the popup menu for it. An empty result shows the menu
 * without the dictionary item, while URLs and words that don't start with a letter show nothing.
 * Each shown menu sets hasTapped and logs a bubble_tapped event through BotController.
 */
package com.dordavia.sling.ui;

import com.dordavia.sling.R;
import com.dordavia.sling.controller.BotController;
import com.dordavia.sling.controller.FirebaseStorylineController;
import com.dordavia.sling.controller.TranslationController;
import com.dordavia.sling.util.StringUtils;

class WordSelectionRunnable implements Runnable {
    final WordLongClickListener listener;

    WordSelectionRunnable(WordLongClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        int start = listener.textView.getSelectionStart();
        int end = listener.textView.getSelectionEnd();

        // Nothing happens for an empty selection.
        if (end - start > 0) {
            listener.conversation.selectedWord = listener.textView.getText().toString().substring(start, end);

            // if user has selected a phrase, only include the first word
            int whitespaceIndex = listener.conversation.selectedWord.indexOf(" ");

            if (whitespaceIndex != -1) {
                // Cuts end back to the first space: selecting "good day" at 10..18 gives length 8
                // with the space at index 4, so end is 18 - (8 - 4) = 14 and the word is the text
                // at 10..14.
                end = end - (listener.conversation.selectedWord.length() - whitespaceIndex);
                listener.conversation.selectedWord = listener.textView.getText().toString().substring(start,
                        end);
            }

            // removes any emojis or whitespaces from the string
            listener.conversation.selectedWord = listener.conversation.selectedWord.replaceAll(
                    "[\\uD83C\\uDF00-\\uD83D" + "\\uDDFF]|[\\uD83D\\uDE00-\\uD83D\\uDE4F]|[\\uD83D"
                            + "\\uDE80-\\uD83D\\uDEFF]|[\\u2600-" + "\\u26FF]|[\\u2700-\\u27BF]|[\\s]|[\\n]", "");

            // nothing left to look up: show the menu without the dictionary item
            if (StringUtils.isEmpty(listener.conversation.selectedWord.trim())) {
                listener.menu.getMenu().removeItem(R.id.iDictionary);
                listener.menu.show();
                listener.conversation.hasTapped = true;
                BotController.getInstance().logBubbleTapped(listener.conversation,
                        "bubble_tapped", FirebaseStorylineController.bubbleTappedEvent, listener.conversation.selectedWord,
                        listener.conversation.trendSource.getTrendId());
                return;
            } else if (listener.conversation.isUrl(listener.conversation.selectedWord)) {
                return;
            } else if (!StringUtils.startsWithLetter(listener.conversation.selectedWord, true)) {
                return;
            }

            // The highlight uses start and end after the trim to the first word but before emoji
            // removal, so it may cover characters that were removed from selectedWord.
            listener.conversation.highlighter.highlight(listener.textView, listener.selectedText, start, end);

            String menuTitle = String.format(BotController.getResString(R.string.menu_dictionary),
                    listener.conversation.selectedWord);
            // The first menu item gets the formatted dictionary title before the length check, and
            // that check may then remove the dictionary item.
            listener.menu.getMenu().getItem(0).setTitle(menuTitle);
            if (!TranslationController.getInstance()
                    .isLongEnough(listener.conversation.selectedWord.trim())) {
                listener.menu.getMenu().removeItem(R.id.iDictionary);
            }

            listener.menu.show();
            listener.conversation.hasTapped = true;

            BotController.getInstance().logBubbleTapped(listener.conversation,
                    "bubble_tapped", FirebaseStorylineController.bubbleTappedEvent, listener.conversation.selectedWord,
                    listener.conversation.trendSource.getTrendId());
        }
    }
}
