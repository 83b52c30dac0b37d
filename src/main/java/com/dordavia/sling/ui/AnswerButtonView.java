/*
 * Wraps one chat answer in an inflated layout that holds a custom Button. The constructor inflates
 * the layout and forwards clicks on the inner button to this view's own performClick. It also
 * applies the chat font when one loads. setAnswer keeps the Answer and shows its text as HTML on
 * the button, while the background and text color setters act on the inner button rather than on
 * the wrapper.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.dordavia.sling.R;
import com.dordavia.sling.controller.BotController;
import com.dordavia.sling.model.Answer;
import com.dordavia.sling.ui.utils.views.Button;

public class AnswerButtonView extends LinearLayout {
    LayoutInflater inflater;
    Answer answer;
    Button answerButton;

    public AnswerButtonView(Context context) {
        super(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.response_button_layout, this);
        this.answerButton = (Button) this.findViewById(R.id.btResponseButton);
        // Clicks land on the inner button, not on this layout, so they are raised again on the
        // wrapper; without this, an OnClickListener set on an AnswerButtonView would never run.
        answerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AnswerButtonView.this.performClick();
            }
        });
        Typeface mTypeface = BotController.getInstance().loadChatFont(context);
        // A null typeface leaves the button's layout font in place.
        if (mTypeface != null) {
            answerButton.setTypeface(mTypeface);
        }
    }

    public void setContainerLayoutParams(LinearLayout.LayoutParams params) {
        if(params != null) {
            this.setLayoutParams(params);
        }
    }

    public Answer getAnswer() {
        return answer;
    }

    public Button getButton() {
        return answerButton;
    }

    public void setAnswer(Answer answer) {
        this.answer = answer;
        if(answerButton != null) {
            // answer is dereferenced here, so it must be non-null; its text is parsed as HTML, so
            // markup such as bold tags shows as styling on the button.
            Spanned text = Html.fromHtml(answer.getText());
            answerButton.setText(text);
        }
    }

    @Override
    public void setBackgroundResource(int id) {
        if(answerButton != null) {
            answerButton.setBackgroundResource(id);
        }
    }

    public void setButtonTextColor(int color) {
        if(answerButton != null) {
            answerButton.setTextColor(color);
        }
    }

}
