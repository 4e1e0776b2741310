/*
 * Sign-in screen: a tap on sign in sends the typed email and password through RestClient.authAPI.
 * On success the screen closes; otherwise it shows the message from the callback.
 */
package au.com.pelnovex.pelnovex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import au.com.pelnovex.utils.RestClient;

public class AuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        final EditText email = findViewById(R.id.email);
        final EditText password = findViewById(R.id.password);
        final TextView message = findViewById(R.id.message);

        // The fields are read on each tap, not when the screen is created, so text edited after
        // the screen opens is sent. Every tap builds a new RestClient.
        findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new RestClient(AuthActivity.this, null).authAPI(email.getText().toString(),
                        password.getText().toString(), new RestClient.AuthCallback() {
                    @Override
                    public void onResponse(boolean status, String msg) {
                        if (status) {
                            finish();
                        } else {
                            // The screen stays open, so the user can correct the fields and tap
                            // again. Each failure replaces the earlier message.
                            message.setText(msg);
                        }
                    }
                });
            }
        });
    }
}
