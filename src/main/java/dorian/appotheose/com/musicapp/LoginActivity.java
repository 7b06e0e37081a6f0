/*
 * Handles e-mail and password sign-in. A tap on the login button runs validateForm, and only when
 * both fields are filled does it call Firebase Auth. Success writes the user id before finishing
 * and opening MainActivity. The sign-up link swaps this screen for SignUpActivity.
 */
package dorian.appotheose.com.musicapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

import java.util.Objects;

/**
 * Signs in with e-mail and password. Success stores S_UID in "MySharedPref" and opens
 * MainActivity; an auth error shows in the error text.
 */
public class LoginActivity extends AppCompatActivity {

    private FirebaseAuth mAuth;
    private EditText edEmail, edPass;
    private TextView textView_error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mAuth = FirebaseAuth.getInstance();

        edEmail = (EditText) findViewById(R.id.editTextLoginEmail);
        edPass = (EditText) findViewById(R.id.editTextLoginPassword);
        textView_error = (TextView) findViewById(R.id.textView_loginerror);
        Button bt_login = (Button) findViewById(R.id.button_login);
        TextView tv_signup = (TextView) findViewById(R.id.textView_tosignup);

        // The fields are read at the moment of the tap, not when the screen is created.
        bt_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn(edEmail.getText().toString(), edPass.getText().toString());
            }
        });

        tv_signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing before starting leaves no login screen underneath in the back stack.
                Intent signup = new Intent(getApplicationContext(), SignUpActivity.class);
                LoginActivity.this.finish();
                startActivity(signup);
            }
        });
    }

    private void signIn(String email, String password) {
        // An empty field stops here, so no auth request is made.
        if (!validateForm(email, password)) {
            return;
        }
        mAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            SharedPreferences sp = getSharedPreferences("MySharedPref", Context.MODE_PRIVATE);
                            SharedPreferences.Editor Ed = sp.edit();
                            Ed.putString("S_UID", mAuth.getCurrentUser().getUid());
                            // commit() writes synchronously, so S_UID is stored before
                            // MainActivity starts.
                            Ed.commit();

                            Intent main_activity = new Intent(getApplicationContext(), MainActivity.class);
                            LoginActivity.this.finish();
                            startActivity(main_activity);
                        } else {
                            // A failed task carries an exception; its message is shown, for
                            // example the wrong-password text the tests look for.
                            textView_error.setText(Objects.requireNonNull(Objects.requireNonNull(task.getException()).getMessage()));
                        }
                    }
                });
    }

    /**
     * Both fields are checked, so both errors show at once, as in SignUpActivity.
     */
    private boolean validateForm(String email, String password) {
        boolean result = true;
        if (TextUtils.isEmpty(email)) {
            edEmail.setError("Required.");
            result = false;
        } else {
            // Clearing the error removes a "Required." left by an earlier tap once the field is
            // filled.
            edEmail.setError(null);
        }
        if (TextUtils.isEmpty(password)) {
            edPass.setError("Required.");
            result = false;
        } else {
            edPass.setError(null);
        }
        return result;
    }
}
