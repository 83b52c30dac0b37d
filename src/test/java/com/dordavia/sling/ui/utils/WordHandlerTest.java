package com.dordavia.sling.ui.utils;

import android.app.Activity;
import android.app.Application;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.widget.TextView;

import com.dordavia.sling.model.SelectedTextIndices;
import com.dordavia.sling.ui.utils.views.WordBackgroundSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WordHandlerTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final TextView textView = new TextView(activity);
    private final WordHandler handler = new WordHandler(activity);

    @Test
    public void aNewSelectionReplacesTheSelectedWord() {
        textView.setText("I goes to school");
        handler.selectWord(textView, 0, 1);
        handler.selectWord(textView, 2, 7);

        Spanned text = (Spanned) textView.getText();
        WordBackgroundSpan[] spans = text.getSpans(0, text.length(), WordBackgroundSpan.class);
        assertEquals(1, spans.length);
        assertEquals(2, text.getSpanStart(spans[0]));
        assertEquals(7, text.getSpanEnd(spans[0]));
    }

    @Test
    public void onlyTheWrongWordsAreStruckThrough() {
        textView.setText("I goes go to school");
        handler.highlightWords(textView, new ArrayList<>(Arrays.asList(new SelectedTextIndices(2, 6))),
                new ArrayList<>(Arrays.asList(new SelectedTextIndices(8, 10))));

        Spanned text = (Spanned) textView.getText();
        StrikethroughSpan[] struck = text.getSpans(0, text.length(), StrikethroughSpan.class);
        assertEquals(1, struck.length);
        assertEquals(2, text.getSpanStart(struck[0]));
        assertEquals(6, text.getSpanEnd(struck[0]));
        assertEquals(2, text.getSpans(0, text.length(), ForegroundColorSpan.class).length);
    }
}
