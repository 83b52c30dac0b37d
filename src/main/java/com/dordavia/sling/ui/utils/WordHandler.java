package com.dordavia.sling.ui.utils;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.widget.TextView;

import com.dordavia.sling.R;
import com.dordavia.sling.model.SelectedTextIndices;
import com.dordavia.sling.ui.utils.views.WordBackgroundSpan;

import java.util.ArrayList;

/**
 * Marks words of a TextView by their start and end indices: coloured ranges, corrected and wrong
 * words, and the one word the user has selected.
 */
public class WordHandler {

    private final Activity activity;

    public WordHandler(Activity activity) {
        this.activity = activity;
    }

    /**
     * Colours each range with the colour resource colorRes.
     */
    public void highlightWords(TextView textView, ArrayList<SelectedTextIndices> ranges, int colorRes) {
        Spannable text = spannable(textView);
        int color = activity.getResources().getColor(colorRes);
        for (SelectedTextIndices range : ranges) {
            text.setSpan(new ForegroundColorSpan(color), range.getStartIndex(), range.getEndIndex(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(text, TextView.BufferType.SPANNABLE);
    }

    /**
     * Strikes the incorrect words through and colours the correct ones.
     */
    public void highlightWords(TextView textView, ArrayList<SelectedTextIndices> incorrect, ArrayList<SelectedTextIndices> correct) {
        highlightIndices(textView, incorrect, correct, new ArrayList<SelectedTextIndices>(),
                activity.getResources().getColor(R.color.corrected_text_correct));
    }

    /**
     * As highlightWords, with correctColor (a colour value) for the correct words, and the
     * translated words on the lasting translation background.
     */
    public void highlightIndices(TextView textView, ArrayList<SelectedTextIndices> incorrect, ArrayList<SelectedTextIndices> correct,
                                 ArrayList<SelectedTextIndices> translated, int correctColor) {
        Spannable text = spannable(textView);
        int incorrectColor = activity.getResources().getColor(R.color.corrected_text_incorrect);
        int translationColor = activity.getResources().getColor(R.color.chat_translation_word_permanent_bg);
        for (SelectedTextIndices range : incorrect) {
            text.setSpan(new StrikethroughSpan(), range.getStartIndex(), range.getEndIndex(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ForegroundColorSpan(incorrectColor), range.getStartIndex(), range.getEndIndex(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        for (SelectedTextIndices range : correct) {
            text.setSpan(new ForegroundColorSpan(correctColor), range.getStartIndex(), range.getEndIndex(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        for (SelectedTextIndices range : translated) {
            text.setSpan(new BackgroundColorSpan(translationColor), range.getStartIndex(), range.getEndIndex(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(text, TextView.BufferType.SPANNABLE);
    }

    /**
     * Marks the word from start to end as the selected one. A text holds one selected word: an
     * earlier selection is cleared.
     */
    public void selectWord(TextView textView, int start, int end) {
        Spannable text = spannable(textView);
        for (WordBackgroundSpan span : text.getSpans(0, text.length(), WordBackgroundSpan.class)) {
            text.removeSpan(span);
        }
        text.setSpan(new WordBackgroundSpan(textView.getCurrentTextColor()), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(text, TextView.BufferType.SPANNABLE);
    }

    /**
     * Puts the word from start to end on the background colour (a colour value).
     */
    public void highlightWord(TextView textView, int start, int end, int color) {
        Spannable text = spannable(textView);
        text.setSpan(new BackgroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(text, TextView.BufferType.SPANNABLE);
    }

    private static Spannable spannable(TextView textView) {
        CharSequence text = textView.getText();
        return text instanceof Spannable ? (Spannable) text : new SpannableString(text);
    }
}
