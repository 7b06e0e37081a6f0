/*
 * Covers account creation and sign-in under Robolectric, driving SignUpActivity and LoginActivity
 * through their real views. Every test starts from TestPhone.reset(), types into fields, clicks,
 * and waits with TestPhone.idle() before asserting. Each test then checks four things: Firebase
 * Auth's current user, the Users record, "MySharedPref", and the next activity the shadow reports
 * as started. The helpers below create unique e-mails, read records and field errors, and clear or
 * check started activities.
 */
package dorian.appotheose.com.musicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.UUID;

/** Sign up with e-mail, the Google button, sign in with e-mail. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test so no test sees the state left by the one before.
        TestPhone.reset();
    }

    static String email() {
        // A fresh address on each call, so two sign-ups never collide unless a test reuses the
        // same value.
        return UUID.randomUUID() + "@example.com";
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MySharedPref", Context.MODE_PRIVATE);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> user(String uid) {
        // The record comes back as a Map, and its integers come back as Long, which is why the
        // assertions compare with 1L and 0L.
        return (Map<String, Object>) TestPhone.read(TestPhone.users().child(uid)).getValue();
    }

    static String error(Activity activity, int id) {
        // Returns null when the field shows no error, which is what assertNull checks after a
        // field is filled.
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /** Forgets the activities started so far (the list is the application's, not the activity's). */
    static void drain(Activity activity) {
        // Called before the action under test, so that a later null from getNextStartedActivity
        // proves the action itself started nothing.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            continue;
        }
    }

    static void assertStarted(Activity from, Class<?> type) {
        // Consumes the next started activity and compares its class name.
        assertEquals(type.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signUpCreatesTheUserRecordAndOpensMain() {
        String email = email();
        SignUpActivity activity = TestPhone.launch(SignUpActivity.class);
        TestPhone.type(activity, R.id.editTextNumberEmail, email);
        TestPhone.type(activity, R.id.editTextNumberPassword, "secret1");
        TestPhone.type(activity, R.id.editTextNumberPseudo, "fifteen_letters"); // 15: the longest allowed
        activity.findViewById(R.id.button_signup).performClick();
        TestPhone.idle();

        String uid = FirebaseAuth.getInstance().getUid();
        assertNotNull(uid);
        Map<String, Object> record = user(uid);
        assertEquals(email, record.get("email"));
        assertEquals("fifteen_letters", record.get("pseudo"));
        assertEquals(uid, record.get("uid"));
        // A new account starts at level 1 for both level fields, and with every counter at 0.
        assertEquals(1L, record.get("level"));
        assertEquals(1L, record.get("level_old"));
        for (String counter : new String[]{"nb_post", "nb_like", "nb_found", "score", "notif"}) {
            assertEquals(counter, 0L, record.get(counter));
        }
        assertEquals(uid, prefs().getString("S_UID", null));
        assertEquals("fifteen_letters", prefs().getString("S_Pseudo", null));
        assertTrue(activity.isFinishing());
        assertStarted(activity, MainActivity.class);
    }

    @Test
    public void signUpRefusesAnEmptyFieldOrA16CharacterPseudo() {
        SignUpActivity activity = TestPhone.launch(SignUpActivity.class);
        TestPhone.type(activity, R.id.editTextNumberPassword, "secret1");
        TestPhone.type(activity, R.id.editTextNumberPseudo, "pseudo");
        activity.findViewById(R.id.button_signup).performClick();
        TestPhone.idle();
        // Only the e-mail is missing here, so its field shows "Required.".
        assertEquals("Required.", error(activity, R.id.editTextNumberEmail));

        TestPhone.type(activity, R.id.editTextNumberEmail, email());
        TestPhone.type(activity, R.id.editTextNumberPseudo, "sixteen_letters!");
        activity.findViewById(R.id.button_signup).performClick();
        TestPhone.idle();
        // The second click clears the e-mail error and refuses the 16-character pseudo with "Too
        // long.".
        assertNull(error(activity, R.id.editTextNumberEmail));
        assertEquals("Too long.", error(activity, R.id.editTextNumberPseudo));

        // Neither refused attempt creates a user or opens another screen.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void signUpWithAnEmailInUseShowsTheAuthError() {
        String email = email();
        // Creates the account first and signs out, so the second sign-up runs with no user signed
        // in.
        TestPhone.signUp(email, "secret1", "first");
        FirebaseAuth.getInstance().signOut();

        SignUpActivity activity = TestPhone.launch(SignUpActivity.class);
        drain(activity);
        TestPhone.type(activity, R.id.editTextNumberEmail, email);
        TestPhone.type(activity, R.id.editTextNumberPassword, "secret2");
        TestPhone.type(activity, R.id.editTextNumberPseudo, "second");
        activity.findViewById(R.id.button_signup).performClick();
        TestPhone.idle();

        // Firebase's e-mail-in-use message is shown, and the screen stays.
        assertTrue(TestPhone.text(activity.getWindow().getDecorView(), R.id.textView_error).contains("already belongs"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void googleButtonStartsGooglesSignInIntent() {
        SignUpActivity activity = TestPhone.launch(SignUpActivity.class);
        activity.findViewById(R.id.button_signinGoogle).performClick();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The screen asks for a result with request code 9001, using an intent equal to the one
        // built from the same Google options.
        assertEquals(9001, started.requestCode);
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(activity.getString(R.string.default_web_client_id)).requestEmail().build();
        assertTrue(started.intent.filterEquals(GoogleSignIn.getClient(activity, options).getSignInIntent()));

        drain(activity);
        // no Google account answers: the user backs out, nobody is signed in and the screen stays
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        TestPhone.idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Google answers with an account Firebase refuses (no ID token): the loading dialog goes, the error shows
        Intent answer = new Intent().putExtra("googleSignInAccount", GoogleSignIn.getAccountForScopes(activity, new Scope("email")));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, answer);
        TestPhone.idle();
        // The loading dialog is dismissed before the error text is shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(TestPhone.text(activity.getWindow().getDecorView(), R.id.textView_error).contains("no token"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loginWithEmailAndPasswordOpensMain() {
        String email = email();
        String uid = TestPhone.signUp(email, "secret1", "someone");
        FirebaseAuth.getInstance().signOut();
        // Preferences are cleared so the S_UID assertion proves the login itself wrote it.
        prefs().edit().clear().commit();

        LoginActivity activity = TestPhone.launch(LoginActivity.class);
        TestPhone.type(activity, R.id.editTextLoginEmail, email);
        TestPhone.type(activity, R.id.editTextLoginPassword, "secret1");
        activity.findViewById(R.id.button_login).performClick();
        TestPhone.idle();

        assertEquals(uid, FirebaseAuth.getInstance().getUid());
        assertEquals(uid, prefs().getString("S_UID", null));
        assertTrue(activity.isFinishing());
        assertStarted(activity, MainActivity.class);
    }

    @Test
    public void loginShowsRequiredOrTheAuthError() {
        String email = email();
        TestPhone.signUp(email, "secret1", "someone");
        FirebaseAuth.getInstance().signOut();

        LoginActivity activity = TestPhone.launch(LoginActivity.class);
        drain(activity);
        // Both fields empty: validateForm flags both at once.
        activity.findViewById(R.id.button_login).performClick();
        TestPhone.idle();
        assertEquals("Required.", error(activity, R.id.editTextLoginEmail));
        assertEquals("Required.", error(activity, R.id.editTextLoginPassword));

        TestPhone.type(activity, R.id.editTextLoginEmail, email);
        TestPhone.type(activity, R.id.editTextLoginPassword, "wrong-password");
        activity.findViewById(R.id.button_login).performClick();
        TestPhone.idle();
        // A wrong password shows the auth error and leaves nobody signed in.
        assertTrue(TestPhone.text(activity.getWindow().getDecorView(), R.id.textView_loginerror).contains("password is wrong"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
