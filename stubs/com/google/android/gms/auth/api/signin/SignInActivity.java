// Stand-in for the Google sign-in screen: asks for an e-mail address; OK returns it with the
// requested scopes (RESULT_OK), back returns RESULT_CANCELED. Built in code, no app resources.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.os.Bundle;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SignInActivity extends Activity {
    /** String extra of the result: the e-mail address typed. */
    public static final String EXTRA_EMAIL = "com.google.android.gms.auth.api.signin.standin.EMAIL";
    /** String ArrayList extra of the sign-in intent and of the result: the requested scope URIs. */
    public static final String EXTRA_SCOPES = "com.google.android.gms.auth.api.signin.standin.SCOPES";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leaving in any way other than OK is a cancelled sign-in.
        setResult(RESULT_CANCELED);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);

        TextView label = new TextView(this);
        label.setText("Sign in with your Google account");
        layout.addView(label);

        final EditText email = new EditText(this);
        email.setTag("email");
        email.setHint("E-mail address");
        email.setSingleLine(true);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(email);

        Button ok = new Button(this);
        ok.setTag("ok");
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String address = email.getText().toString().trim();
                if (address.isEmpty()) {
                    email.setError("Enter an e-mail address");
                    return;
                }
                ArrayList<String> scopes = getIntent().getStringArrayListExtra(EXTRA_SCOPES);
                Intent result = new Intent()
                        .putExtra(EXTRA_EMAIL, address)
                        .putStringArrayListExtra(EXTRA_SCOPES,
                                scopes != null ? scopes : new ArrayList<String>());
                setResult(RESULT_OK, result);
                finish();
            }
        });
        layout.addView(ok);

        setContentView(layout);
    }
}
