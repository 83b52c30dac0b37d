package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Stand-in for Google's sign-in screen: the user types a name and an e-mail; "Sign in" returns
 * them (RESULT_OK) and remembers the account, "Cancel" or back returns nothing.
 */
public class SignInHubActivity extends Activity {

    /**
     * Builds a name-and-e-mail form in code, where the real screen lets the user pick an existing
     * Google account.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Sign in with Google");
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(48, 48, 48, 48);
        TextView title = new TextView(this);
        title.setText("Sign in with Google (stand-in)");
        final EditText name = new EditText(this);
        name.setHint("Name");
        final EditText email = new EditText(this);
        email.setHint("E-mail");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(v -> {
            String address = email.getText().toString().trim();
            // Any well-formed address is accepted, and no real account has to exist behind it.
            if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
                email.setError("Enter an e-mail address");
                return;
            }
            Intent data = new Intent()
                    .putExtra(GoogleSignIn.EXTRA_NAME, name.getText().toString().trim())
                    .putExtra(GoogleSignIn.EXTRA_EMAIL, address);
            GoogleSignIn.save(this, GoogleSignIn.getSignedInAccountFromIntent(data).getResult());
            setResult(RESULT_OK, data);
            finish();
        });
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> finish());
        form.addView(title);
        form.addView(name);
        form.addView(email);
        form.addView(signIn);
        form.addView(cancel);
        setContentView(form);
        setResult(RESULT_CANCELED);
    }
}
