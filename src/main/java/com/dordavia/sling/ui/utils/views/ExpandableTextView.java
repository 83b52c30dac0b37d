package com.dordavia.sling.ui.utils.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;

import com.dordavia.sling.R;
import com.dordavia.sling.Styleable;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.ui.utils.CustomTypefaceSpan;
import com.dordavia.sling.ui.utils.FontLoader;

/**
 * A TextView whose text is trimmed to trimLength with an ellipsis appended. Each click toggles
 * between that built text and the untrimmed original.
 */
public class ExpandableTextView extends TextView {
    // NOTE: Storing the original text.
    private CharSequence originalText;
    // NOTE: For managing manipulations to text.
    private CharSequence displayText;
    private BufferType bufferType;
    /**
     * While true, the built (trimmed) text is shown. It starts true, so text first appears
     * trimmed.
     */
    private boolean expanded = true;
    private int trimLength;

    private Context context;


    public ExpandableTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        final TypedArray attributes = context.obtainStyledAttributes(attrs, Styleable.accentAttrs);
        // The trim length defaults to 200 when the first attribute of Styleable.accentAttrs is
        // absent.
        setTrimLength(attributes.getInt(0, 200));
        attributes.recycle();

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                expanded = !expanded;
                refreshText();

                // Send analytics
                AnalyticsHelper.getInstance().sendEvent(new AnalyticsEvent.Builder("Home",
                        "BTN_CLICKED",
                        ExpandableTextView.this.context.getString(R.string.anl_more_btn_clicked)).build());
            }


        });
    }

    /**
     * Resolved once, when the class loads. UtterApp.appContext must be set before this view is
     * first used.
     */
    private static final String ellipsisText = UtterApp.appContext.getResources().getString(R.string.str_expandable_tv_ellipsis);

    /**
     * Builds the styled, possibly trimmed version of the original text.
     */
    private CharSequence buildDisplayText(CharSequence inputText) {
        // If no text was originally assigned, ignore.
        if (originalText == null || originalText.length() <= 0) {
            // Null or empty text is returned as is, without spans. This method reads the
            // originalText field, not its argument.
            return originalText;
        }

        Typeface regularFont = FontLoader.loadTypeface(getContext().getAssets(), "fonts/Roboto-Regular.ttf");
        CustomTypefaceSpan regularSpan = new CustomTypefaceSpan("", regularFont);

        // Check against trim length (max length allowed).
        if (originalText.length() > trimLength) {
            Typeface boldFont = FontLoader.loadTypeface(getContext().getAssets(), "fonts/Roboto-Bold.ttf");
            CustomTypefaceSpan boldSpan = new CustomTypefaceSpan("", boldFont);

            // Initialized to contain the trimmed original text, as well as builds the rest of the spanned
            // string.
            SpannableStringBuilder displayableAsSpan = new SpannableStringBuilder(originalText, 0, trimLength);
            // length > trimLength keeps trimLength in bounds. With trimLength 200, the builder
            // holds characters 0-199. The regular span covers 0-199, and the bold span starts at
            // 200, where the ellipsis begins.
            displayableAsSpan.setSpan(regularSpan, 0, trimLength, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            displayableAsSpan.append(ellipsisText);
            displayableAsSpan.setSpan(boldSpan, trimLength, displayableAsSpan.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            return displayableAsSpan;
        } else {
            SpannableStringBuilder displayableAsSpan = new SpannableStringBuilder(originalText, 0, originalText.length());
            displayableAsSpan.setSpan(regularSpan, 0, originalText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            return displayableAsSpan;
        }
    }

    /**
     * Refresh the text view to reflect updated state.
     */
    private void refreshText() {
        // This goes to super.setText so the override below does not overwrite originalText with
        // the display text.
        super.setText(getDisplayableText(), bufferType);
    }

    /**
     * Returns the built text while {@code expanded} is set, otherwise the original text.
     */
    private CharSequence getDisplayableText() {
        return expanded ? displayText : originalText;
    }

    public CharSequence getOriginalText() {
        return originalText;
    }

    public int getTrimLength() {
        return trimLength;
    }

    /**
     * originalText must be assigned before buildDisplayText runs, because the build reads that
     * field.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        // Hold onto the original text.
        originalText = text;

        // Hold onto the built text version (e.g. collapsed/non-expanded state).
        displayText = buildDisplayText(text);
        bufferType = type;
        refreshText();
    }

    public void setTrimLength(int trimLength) {
        this.trimLength = trimLength;
        // Rebuilds from the stored original, so a new trim length takes effect without setting the
        // text again.
        displayText = buildDisplayText(originalText);
        refreshText();
    }
}
