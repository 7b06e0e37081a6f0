package dorian.appotheose.com.musicapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;



import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The phone's part in the tests: the providers Android creates, a clean cloud (the database and
 * auth stand-ins keep their state for the whole sandbox), the main looper, the activities started.
 */
final class TestPhone {
    static final String POSTS_URL = "https://your-posts-compressed-database.firebaseio.com/";
    static final String LASTPOST_URL = "https://your-lastpost-database.firebaseio.com/";
    static final String RANK_URL = "https://YOUR_PROJECT_ID-rank.firebaseio.com/";

    private TestPhone() {
    }

    /** A fresh phone and a fresh cloud: no database content, no listener of earlier tests, nobody signed in. */
    static void reset() throws Exception {
        Field instances = FirebaseDatabase.class.getDeclaredField("INSTANCES");
        instances.setAccessible(true);
        ((Map<?, ?>) instances.get(null)).clear();
        FirebaseAuth.getInstance().signOut();
        Context context = RuntimeEnvironment.getApplication();
        if (FirebaseApp.getApps(context).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "dorian.appotheose.com.musicapp.firebaseinitprovider");
        }
        Robolectric.setupContentProvider(PicassoProvider.class, "dorian.appotheose.com.musicapp.com.squareup.picasso");
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static DatabaseReference users() {
        return FirebaseDatabase.getInstance().getReference("Users");
    }

    static DatabaseReference posts() {
        return FirebaseDatabase.getInstance(POSTS_URL).getReference("Posts");
    }

    static DatabaseReference lastPosts() {
        return FirebaseDatabase.getInstance(LASTPOST_URL).getReference("Posts");
    }

    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Launches the activity that from started, as Android would; fails when it started another one or none. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + next);
        }
        return launch(type, next);
    }

    /** Signs up through SignUpActivity as a user would and returns the new uid; MainActivity is started. */
    static String signUp(String email, String password, String pseudo) {
        SignUpActivity activity = launch(SignUpActivity.class);
        type(activity, R.id.editTextNumberEmail, email);
        type(activity, R.id.editTextNumberPassword, password);
        type(activity, R.id.editTextNumberPseudo, pseudo);
        activity.findViewById(R.id.button_signup).performClick();
        idle();
        return FirebaseAuth.getInstance().getUid();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A post as another user's phone would have written it, in both post databases. */
    static PostCompressed post(String pid, String uid, String pseudo, String genre, String langue, int solved, long q) {
        PostCompressed post = new PostCompressed(pid, "Audio/" + pid, pseudo, genre, langue, uid, "clip " + pid, 1, solved, 0, q);
        posts().child(pid).setValue(post);
        lastPosts().child(pid).setValue(post);
        return post;
    }

    /** The current data at ref, read once. */
    static DataSnapshot read(DatabaseReference ref) {
        DataSnapshot[] out = new DataSnapshot[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                out[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return out[0];
    }

    /** The rows of a list after a layout pass, top first. */
    static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        idle();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        rows.sort((a, b) -> Integer.compare(a.getTop(), b.getTop()));
        return rows;
    }

}
