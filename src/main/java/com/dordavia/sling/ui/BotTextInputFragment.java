/*
 * Bottom input panel for the bot chat screen. It starts as a single response button. Tapping the
 * button hides it, shows the divider and the text entry row, opens the keyboard, and after short
 * delays scrolls the chat and focuses the field. Typing non-blank text reveals the send button and
 * the try count. Tapping send passes the trimmed text to the host activity. resetToButton returns
 * the panel to its starting state. The host activity must be a ScrBotChatConversation and
 * implement ResponseListener, because several methods cast the stored activity to both.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dordavia.sling.R;
import com.dordavia.sling.controller.BotController;
import com.dordavia.sling.ui.utils.views.Button;

public class BotTextInputFragment extends Fragment implements View.OnClickListener{

    ImageView sendButton;
    EditText inputField;
    Button responseButton;
    LinearLayout sendLayout;
    View dividerView;
    TextView tryCountView;
    Activity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // The stored activity is used later for scrolling, system services and the response
        // callback. Attaching to a context that is not an Activity throws ClassCastException here.
        this.activity = (Activity)context;
    }


    // Drops a typed newline
    private InputFilter newlineFilter = new InputFilter() {
        // Returning null keeps the typed text unchanged. Only an insertion that is exactly one
        // newline is replaced with nothing, so a pasted block that contains newlines among other
        // characters still gets through.
        public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart,int dend) {
            if(src != null && src.toString().equalsIgnoreCase("\n")) {
                return "";
            }
            return null;
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.chat_bottom_bot_text, container, false);
        sendButton = (ImageView) rootView.findViewById(R.id.ivSend);
        inputField = (EditText) rootView.findViewById(R.id.etResponseMessage);
        inputField.setHint(BotController.getResString(R.string.input_response_button_text));
        responseButton = (Button) rootView.findViewById(R.id.btInputResponse);
        responseButton.setText(BotController.getResString(R.string.input_response_button_text));
        sendLayout = (LinearLayout) rootView.findViewById(R.id.rlMsgSend);
        tryCountView = (TextView) rootView.findViewById(R.id.try_count);

        responseButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        inputField.setFilters(new InputFilter[]{newlineFilter});
        // INVISIBLE rather than GONE keeps the send button's space in the row, so the field does
        // not change width when the button appears. The text watcher below follows the same rule.
        sendButton.setVisibility(View.INVISIBLE);
        tryCountView.setVisibility(View.GONE);
        dividerView = rootView.findViewById(R.id.divider);
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only input counts as empty, which matches the trim applied when the
                // text is sent.
                if (s.toString().trim().length() > 0) {
                    tryCountView.setVisibility(View.VISIBLE);
                    sendButton.setVisibility(View.VISIBLE);
                } else {
                    tryCountView.setVisibility(View.GONE);
                    sendButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return rootView;
    }

    public void clearInput(){
        inputField.setText("");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    public void hideKeyboard(View view) {
        ((ScrBotChatConversation) activity).scrollToBottom();
        InputMethodManager mgr = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void resetToButton() {
        // Uses the response button's window token to close the keyboard. hideKeyboard also scrolls
        // the chat to the bottom first.
        hideKeyboard(responseButton);
        responseButton.setVisibility(View.VISIBLE);
        dividerView.setVisibility(View.GONE);
        sendLayout.setVisibility(View.GONE);
        // Restores the default count of three tries before the field is cleared.
        setTryCountText("3");
        clearInput();
    }

    public void setTryCountText(String passedTries) {
        // The string must hold an integer, or parseInt throws NumberFormatException. For example,
        // "3" picks the plural text, while "1", "0" or a negative number picks the singular text.
        int tries = Integer.parseInt(passedTries);
        if (tries > 1){
            tryCountView.setText(String.format(BotController.getResString(R.string.lbl_bot_input_default_try_count_plural),passedTries));
        } else {
            tryCountView.setText(String.format(BotController.getResString(R.string.lbl_bot_input_default_try_count_singular),passedTries));
        }
    }

    public void showKeyboard(){
        ((ScrBotChatConversation)activity).scrollToBottom();
        InputMethodManager imm =
                (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard state instead of only showing it, so this relies on
        // the keyboard being closed when the response button is tapped.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btInputResponse) {
            responseButton.setVisibility(View.GONE);
            dividerView.setVisibility(View.VISIBLE);
            sendLayout.setVisibility(View.VISIBLE);
            showKeyboard();
            // Scroll again and focus the input once the keyboard is shown
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                    ((ScrBotChatConversation) activity).scrollToBottom();
                }
            };
            // The 300 ms scroll runs before the 400 ms focus request, so the list is scrolled
            // again after the keyboard has had time to appear and resize the screen.
            handler.postDelayed(r, 300);

            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    inputField.requestFocus();
                } // end of run
            }, 400); // end of postDelayed

        } else if (id == R.id.ivSend) {
            // The send handler itself does not check for empty text. It relies on the send button
            // being visible only while the trimmed input is non-blank.
            String inputResponse = inputField.getText().toString().trim();
            ((ResponseListener)activity).onResponseSubmitted(inputResponse);
        }
        ((ScrBotChatConversation) activity).scrollToBottom();
    }

    /**
     * Implemented by the host activity, which receives the trimmed text when send is tapped.
     */
    public interface ResponseListener{
        void onResponseSubmitted(String response);
    }


}
