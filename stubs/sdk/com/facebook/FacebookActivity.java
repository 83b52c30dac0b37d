package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.login.LoginManager;

/**
 * Stand-in for Facebook's login screen: the user types a name; "Log in" returns it (RESULT_OK),
 * "Cancel" or back returns nothing (see com.facebook.login.LoginManager).
 */
public class FacebookActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Log in with Facebook");
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(48, 48, 48, 48);
        TextView title = new TextView(this);
        title.setText("Log in with Facebook (stand-in)");
        final EditText firstName = new EditText(this);
        firstName.setHint("First name");
        final EditText lastName = new EditText(this);
        lastName.setHint("Last name");
        Button logIn = new Button(this);
        logIn.setText("Log in");
        // Unlike Facebook's login screen, no account is checked: any non-empty first name logs in.
        logIn.setOnClickListener(v -> {
            String first = firstName.getText().toString().trim();
            if (first.isEmpty()) {
                firstName.setError("Enter your name");
                return;
            }
            setResult(RESULT_OK, new Intent()
                    .putExtra(LoginManager.EXTRA_FIRST_NAME, first)
                    .putExtra(LoginManager.EXTRA_LAST_NAME, lastName.getText().toString().trim()));
            finish();
        });
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> finish());
        form.addView(title);
        form.addView(firstName);
        form.addView(lastName);
        form.addView(logIn);
        form.addView(cancel);
        setContentView(form);
        setResult(RESULT_CANCELED);
    }
}
