/*
 * Signs a user up either with an email, password and pseudo or with a Google account, then records
 * the user under the "Users" node of Firebase Realtime Database and opens MainActivity. The email
 * path runs from the sign-up button through createAccount and validateFormUp to Firebase Auth
 * account creation, then create_newuser, which fills the shared userinfo object via setValues and
 * writes it under the user's UID. The Google path runs from signInGoogle through onActivityResult
 * to firebaseAuthWithGoogle. That method reads "Users" once and writes a new record, and resets
 * three saved counters, only when no child with the UID exists. Both paths store the UID in the
 * "MySharedPref" preferences and finish this activity before starting MainActivity; the text link
 * leads to LoginActivity instead.
 */
package dorian.appotheose.com.musicapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.Objects;

public class SignUpActivity extends AppCompatActivity {

    private EditText edEmailUp;
    private EditText edPseudoUp;
    private EditText edpassUp;
    private FirebaseAuth mAuth; //connection to firebase
    /**
     * Single instance created in onCreate and overwritten by every setValues call just before it
     * is written to the database.
     */
    UserInfo userinfo;
    /**
     * Points at the "Users" node; each user record lives at a child keyed by the Firebase Auth
     * UID.
     */
    DatabaseReference refuser;
    FirebaseDatabase database;
    private TextView  textView_error;
    private Button bt_signup;

    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code passed to startActivityForResult in signInGoogle and matched in
     * onActivityResult; the two only need to use the same constant.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Created lazily on the first showProgressBar call and reused afterwards.
     */
    private ProgressDialog progressDialog;
    private TextView tv_signin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signin_fragment);

        // Locks the screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Window.setStatusBarColor exists only from Lollipop on, so older devices keep the default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getResources().getColor(R.color.color_orange));
        }

        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();
        userinfo = new UserInfo();

        //connection to Firebase
        database = FirebaseDatabase.getInstance();
        // Every read, transaction and write in this class goes through this reference.
        refuser = database.getReference("Users");

        //initialization
        edEmailUp = (EditText) findViewById(R.id.editTextNumberEmail);
        edpassUp = (EditText) findViewById(R.id.editTextNumberPassword);
        edPseudoUp = (EditText) findViewById(R.id.editTextNumberPseudo);
        tv_signin=(TextView) findViewById(R.id.textView7);

        Button bt_signinGoogle = (Button) findViewById(R.id.button_signinGoogle);
        bt_signup = (Button) findViewById(R.id.button_signup);
        TextView tv_skip=(TextView) findViewById(R.id.textView38);
        textView_error=(TextView) findViewById(R.id.textView_error);

        //to sign in :
        tv_signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent login_activity = new Intent(getApplicationContext(), LoginActivity.class);
                // Finishing before starting LoginActivity removes this screen from the back stack,
                // so Back from the login screen does not return here.
                SignUpActivity.this.finish();
                startActivity(login_activity);
            }
        });


        //google
        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        // requestIdToken with the web client ID makes account.getIdToken() available for the
        // Firebase credential in firebaseAuthWithGoogle. requestEmail supplies account.getEmail()
        // for the stored record.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        // Force custom font :
        Typeface avenirblack = ResourcesCompat.getFont(getApplicationContext(), R.font.avenirblack);
        tv_skip.setTypeface(avenirblack);
        edEmailUp.setTypeface(avenirblack);
        edPseudoUp.setTypeface(avenirblack);
        edpassUp.setTypeface(avenirblack);
        bt_signup.setTypeface(avenirblack);

        // BUTTON for SIGN UP
        bt_signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //getting the different EditText
                createAccount(edEmailUp.getText().toString(),
                        edpassUp.getText().toString(), edPseudoUp.getText().toString());
            }
        });

        // BUTTON for sign in google
        bt_signinGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signInGoogle();
            }
        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for any other request code are passed to super and otherwise ignored.
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when Google sign-in failed or was cancelled, and
                // its message is then shown in textView_error.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                // The Google account's email and display name become the email and pseudo of a new
                // database record.
                firebaseAuthWithGoogle(account.getIdToken(),account.getEmail(),account.getDisplayName());
            } catch (ApiException e) {
                textView_error.setText(e.getMessage());
            }
        }
    }

    private void firebaseAuthWithGoogle(String idToken, final String emailpass, final String pseudopass) {
        // The dialog is hidden in each completion branch below: auth failure, read cancelled,
        // returning user, and after the new-user transaction completes.
        showProgressBar();

        // Only the Google ID token is used; the access-token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            FirebaseUser user = mAuth.getCurrentUser();
                            //check if the user is already in data base:


                            refuser.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot data) {
                                    // A missing child means a first Google sign-in, so preferences
                                    // are reset and a record is created. Otherwise only the UID is
                                    // saved.
                                    if (!data.hasChild(user.getUid()))//New user so we create a new one in database
                                    {
                                        SharedPreferences sp=getSharedPreferences("MySharedPref", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor Ed=sp.edit();
                                        Ed.putString("S_UID",user.getUid());

                                        SharedPreferences sp3=getSharedPreferences("MY_PREFS_NAME", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor Ed3=sp3.edit();
                                        // The three saved counters start at 0 only for a first
                                        // Google sign-in; returning users keep whatever is stored.
                                        Ed3.putInt("SAVE_B_1",0);
                                        Ed3.putInt("SAVE_B_2",0);
                                        Ed3.putInt("SAVE_B_3",0);
                                        // apply writes the counters asynchronously, while commit
                                        // on the next line writes the UID synchronously.
                                        Ed3.apply();
                                        Ed.commit();

                                        // doTransaction fills userinfo, writes it under the UID
                                        // with setValue, and returns the snapshot unchanged.
                                        // MainActivity is opened only from onComplete, after the
                                        // transaction finishes.
                                        refuser.runTransaction(new Transaction.Handler() {
                                            @NonNull
                                            @Override
                                            public Transaction.Result doTransaction(@NonNull MutableData mutableData) {

                                                setValues(emailpass,pseudopass,user.getUid());
                                                refuser.child(userinfo.getUID()).setValue(userinfo);
                                                return Transaction.success(mutableData);
                                            }

                                            @Override
                                            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                                                // Sign in success, update UI with the signed-in user's information
                                                hideProgressBar();
                                                //we go on the app
                                                Intent main_activity = new Intent(getApplicationContext(), MainActivity.class);
                                                SignUpActivity.this.finish();
                                                startActivity(main_activity);
                                            }
                                        });
                                    }
                                    else
                                    {
                                        // Returning Google user: nothing is written to the
                                        // database and only the UID is stored locally.
                                        SharedPreferences sp=getSharedPreferences("MySharedPref", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor Ed=sp.edit();
                                        Ed.putString("S_UID",user.getUid());
                                        Ed.commit();

                                        // Sign in success, update UI with the signed-in user's information
                                        hideProgressBar();
                                        //we go on the app
                                        Intent main_activity = new Intent(getApplicationContext(), MainActivity.class);
                                        SignUpActivity.this.finish();
                                        startActivity(main_activity);
                                    }
                                }
                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                    hideProgressBar();
                                    textView_error.setText(databaseError.toException().getMessage());
                                }
                            });
                        } else {
                            hideProgressBar();
                            // Objects.requireNonNull throws NullPointerException if the task has
                            // no exception or the exception has no message.
                            textView_error.setText(Objects.requireNonNull(Objects.requireNonNull(task.getException()).getMessage()));
                        }
                    }
                });
    }


    private void signInGoogle() {
        // The intent comes from the client configured in onCreate, so it requests the ID token and
        // email.
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void showProgressBar() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("loading...");
            progressDialog.setIndeterminate(true);
        }
        progressDialog.show();
    }

    private void hideProgressBar() {
        // Safe to call when the dialog was never created or is already hidden, which the failure
        // branches rely on.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    private void createAccount(final String email, String password, final String pseudo) {

        // An invalid form stops here before any network call; the per-field errors are already set
        // by validateFormUp.
        if (!validateFormUp(email, password, pseudo)) {
            return;
        }
        // The button stays disabled while the request is pending. It is re-enabled only on
        // failure, because success finishes the activity.
        bt_signup.setClickable(false);
        bt_signup.setText(R.string.s_loading);
        mAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            FirebaseUser user = mAuth.getCurrentUser();
                            // create_newuser starts an asynchronous database write and returns at
                            // once, so MainActivity is launched without waiting for the record to
                            // be saved.
                            create_newuser(email, pseudo, user.getUid());
                            SharedPreferences sp=getSharedPreferences("MySharedPref",Context.MODE_PRIVATE);
                            SharedPreferences.Editor Ed=sp.edit();
                            // The pseudo is stored locally only on this email path; the Google
                            // path saves just S_UID.
                            Ed.putString("S_Pseudo",pseudo);
                            Ed.putString("S_UID",user.getUid());
                            Ed.commit();

                            //on lance la page
                            Intent main_activity = new Intent(getApplicationContext(), MainActivity.class);
                            SignUpActivity.this.finish();
                            startActivity(main_activity);
                        } else {
                            // If sign in fails, display a message to the user.
                            textView_error.setText(Objects.requireNonNull(Objects.requireNonNull(task.getException()).getMessage()));
                            bt_signup.setClickable(true);
                            bt_signup.setText(R.string.s_signup);
                        }
                    }
                });
    }

    /**
     * Checks every field without returning early, so all errors show together. For example, an
     * empty email and a 16-character pseudo set "Required." on the email field and "Too long." on
     * the pseudo field, and the method returns false.
     */
    private boolean validateFormUp(String email, String password, String pseudo) {
        boolean result = true;
        if (TextUtils.isEmpty(email)) {
            edEmailUp.setError("Required.");
            result = false;
        } else {
            edEmailUp.setError(null);
        }

        if (TextUtils.isEmpty(password)) {
            edpassUp.setError("Required.");
            result = false;
        } else {
            edpassUp.setError(null);
        }

        if (TextUtils.isEmpty(pseudo)) {
            edPseudoUp.setError("Required.");
            result = false;
        } else {
            edPseudoUp.setError(null);
        }

        if (pseudo.length() > 15) {
            edPseudoUp.setError("Too long.");
            result = false;
        }

        return result;
    }


    /**
     * Used by the email sign-up path. Its onComplete does nothing, so a failed or uncommitted
     * write is not reported to the user.
     */
    public void create_newuser(final String email , final String pseudo, final String UID)
    {
        refuser.runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData mutableData) {

                setValues(email,pseudo,UID);
                refuser.child(userinfo.getUID()).setValue(userinfo);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {

            }
        });
    }


    /**
     * Overwrites every field of the shared userinfo. A new user starts at level 1 with level_old
     * 1, and the found, like, post, score and notif counters all at 0.
     */
    public void setValues(String email , String pseudo, String UID)
    {
        userinfo.setEmail(email);
        userinfo.setLevel(1);
        userinfo.setNb_found(0);
        userinfo.setNb_like(0);
        userinfo.setNb_post(0);
        userinfo.setUID(UID);
        userinfo.setPseudo(pseudo);
        userinfo.setScore(0);
        userinfo.setNotif(0);
        userinfo.setlevel_old(1);

    }
}
