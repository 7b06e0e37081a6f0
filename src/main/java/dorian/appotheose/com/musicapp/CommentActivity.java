/*
 * Shows one post and lets users discuss it: onCreate reads the post and its comments from the
 * compressed Posts database, then keeps listening for changes. It wires the clip button to
 * LoadingCommentTask and the send button to send_comment. Each write goes to the compressed
 * database first and then, through mirror_lastpost, to the last-post database if the post is still
 * there. Comments and "found" marks also add a notification for the other user through
 * add_notif_to_user. The fields link, ID_POSTER and s_post are filled by the post listener, so the
 * clip button and mark_found depend on that listener having run.
 */
package dorian.appotheose.com.musicapp;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The page of one post (extras PASS_ID_POST, PASS_ID_POSTER): plays its clip, lists and adds the
 * comments under Posts/<PID>/Comment, and lets the poster mark the comment that names the song.
 */
public class CommentActivity extends AppCompatActivity {

    ImageButton im_playpause;
    ProgressBar circular_pg, pg_song;
    MediaPlayer player;
    /**
     * Stays null until the first tap that finds a link; after that, taps pause or resume instead
     * of loading again.
     */
    private LoadingCommentTask loadingTask;
    /**
     * The storage prefix placed before links that do not start with 'h', as in the rows.
     */
    String sreste = "https://firebasestorage.googleapis.com/v0/b/YOUR_FIREBASE_PROJECT.appspot.com/o/Audio";

    /**
     * ID_POSTER starts as the intent extra and is replaced by the post's idp once it loads. link
     * stays null and s_post stays 0 until then.
     */
    private String ID_POST, ID_POSTER, user_UID, link;
    private int s_post;
    /**
     * Stays 1 until the one-shot level read below answers; it is sent in notifications as the
     * sender's level.
     */
    private int level_user = 1;
    private TextView tv_poster, tv_description;
    private EditText ed_comment;
    private ListView listView;
    /**
     * Kept parallel to the rows of listView: entry i is the uid of the comment shown at row i,
     * which is how a tap finds its commenter.
     */
    private final List<String> listUidComment = new ArrayList<>();

    /**
     * refuser and refnotif live in the default database. The two Posts references point to two
     * other database instances that both use a "Posts" root.
     */
    DatabaseReference refuser, refnotif, refpost_compressed, refpostlast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ID_POST = getIntent().getStringExtra("PASS_ID_POST");
        ID_POSTER = getIntent().getStringExtra("PASS_ID_POSTER");
        // A signed-in user is required: a null getCurrentUser() would throw here before anything
        // is shown.
        user_UID = FirebaseAuth.getInstance().getCurrentUser().getUid();

        FirebaseDatabase databaseprimary = FirebaseDatabase.getInstance();
        refuser = databaseprimary.getReference("Users");
        refnotif = databaseprimary.getReference("Notifs");
        refpost_compressed = FirebaseDatabase.getInstance("https://your-posts-compressed-database.firebaseio.com/").getReference("Posts");
        refpostlast = FirebaseDatabase.getInstance("https://your-lastpost-database.firebaseio.com/").getReference("Posts");

        tv_poster = (TextView) findViewById(R.id.textView_poster);
        tv_description = (TextView) findViewById(R.id.textView_description);
        im_playpause = (ImageButton) findViewById(R.id.imageButton_playpause);
        circular_pg = (ProgressBar) findViewById(R.id.progressBar_circle);
        pg_song = (ProgressBar) findViewById(R.id.progressBar_song);
        listView = (ListView) findViewById(R.id.listview_comment);
        ed_comment = (EditText) findViewById(R.id.editTextComment);
        Button bt_send = (Button) findViewById(R.id.button_send);

        // A single read, not a listener: a level change made elsewhere while this page is open is
        // not picked up.
        refuser.child(user_UID).child("level").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing level node gives null, so the default of 1 is kept.
                if (dataSnapshot.getValue(Integer.class) != null) {
                    level_user = dataSnapshot.getValue(Integer.class);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });

        // The poster is taken from the post itself: a notification passes the notifier instead.
        refpost_compressed.child(ID_POST).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // This listener also fires after mark_found writes s, so s_post becomes 1 and a
                // second mark on the same post is refused.
                PostCompressed post = dataSnapshot.getValue(PostCompressed.class);
                if (post == null) {
                    return;
                }
                tv_poster.setText(post.getNp());
                tv_description.setText(post.getD());
                link = post.getLink();
                ID_POSTER = post.getIdp();
                s_post = post.getS();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });

        // Comment ids start with the time in milliseconds, so key order is the order of writing.
        refpost_compressed.child(ID_POST).child("Comment").orderByKey().addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Both lists are rebuilt from scratch on every change, which keeps row positions
                // and listUidComment indices aligned.
                List<String> texts = new ArrayList<>();
                listUidComment.clear();
                for (DataSnapshot comment : dataSnapshot.getChildren()) {
                    // A comment without pseudo or text shows the word "null" there, because Java
                    // string concatenation turns null into "null".
                    texts.add(comment.child("pseudo").getValue(String.class) + ": " + comment.child("text").getValue(String.class));
                    listUidComment.add(comment.child("uid").getValue(String.class));
                }
                // A new adapter each time replaces the whole list, in key order, which is the
                // order of writing.
                listView.setAdapter(new ArrayAdapter<>(CommentActivity.this, android.R.layout.simple_list_item_1, texts));
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The row position indexes listUidComment; mark_found decides whether the tap has
                // any effect.
                mark_found(listUidComment.get(position));
            }
        });

        // The first tap loads and starts the clip; later taps pause and resume it, as the rows do.
        im_playpause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the post has loaded, link is null and the tap does nothing. A stored link
                // that starts with 'h' is used as it is; any other link is appended to sreste.
                if (loadingTask == null && link != null) {
                    loadingTask = new LoadingCommentTask(CommentActivity.this);
                    loadingTask.execute(link.charAt(0) == 'h' ? link : sreste + link);
                } else if (player != null) {
                    if (player.isPlaying()) {
                        player.pause();
                        im_playpause.setImageResource(R.drawable.ic_play);
                    } else {
                        player.start();
                        im_playpause.setImageResource(R.drawable.ic_pause);
                        // On resume, the task is asked to drive the song progress bar again.
                        loadingTask.change_progress_bar();
                    }
                }
            }
        });

        bt_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send_comment(ed_comment.getText().toString());
            }
        });
    }

    private void send_comment(String text) {
        // An empty text writes nothing and only flags the field.
        if (TextUtils.isEmpty(text)) {
            ed_comment.setError("Required.");
            return;
        }
        Map<String, Object> comment = new HashMap<>();
        comment.put("text", text);
        comment.put("pseudo", my_pseudo());
        comment.put("uid", user_UID);
        // Starts with the current time in milliseconds, so keys sort by time; the random UUID
        // after it keeps two comments from the same millisecond apart.
        String IDcomment = System.currentTimeMillis() + "-" + UUID.randomUUID().toString();
        refpost_compressed.child(ID_POST).child("Comment").child(IDcomment).setValue(comment);
        // Uses the same relative path under the post as the compressed write, so both copies keep
        // the same comment key.
        mirror_lastpost("Comment/" + IDcomment, comment);
        // Commenting on your own post sends no notification.
        if (!user_UID.equals(ID_POSTER)) {
            add_notif_to_user(ID_POSTER, "comments");
        }
        // Cleared as soon as the writes are issued, without waiting for them to complete.
        ed_comment.setText("");
    }

    /**
     * Only the poster, and only while the post is unsolved: the post's s becomes 1 and the
     * commenter's nb_found grows by one.
     */
    private void mark_found(String UIDcommenter) {
        // s_post is 0 until the post loads, so only the s check depends on the listener having
        // answered; the poster check uses the loaded idp.
        if (!user_UID.equals(ID_POSTER) || s_post == 1) {
            return;
        }
        refpost_compressed.child(ID_POST).child("s").setValue(1);
        mirror_lastpost("s", 1);
        // A transaction rather than read-then-write, so increments from concurrent devices are not
        // lost; a missing counter starts at 1.
        refuser.child(UIDcommenter).child("nb_found").runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                Integer currentValue = mutableData.getValue(Integer.class);
                mutableData.setValue(currentValue == null ? 1 : currentValue + 1);
                return Transaction.success(mutableData);
            }
            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
            }
        });
        // The commenter is notified with the action "found".
        add_notif_to_user(UIDcommenter, "found");
    }

    /**
     * The last-post database keeps only the newest posts: a post no longer there is not written again.
     */
    private void mirror_lastpost(final String path, final Object value) {
        // Reads the whole post once only to test whether it still exists, before writing into it.
        refpostlast.child(ID_POST).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    refpostlast.child(ID_POST).child(path).setValue(value);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
    }

    private String my_pseudo() {
        // Returns "" when no pseudo was ever stored under S_Pseudo.
        return getSharedPreferences("MySharedPref", Context.MODE_PRIVATE).getString("S_Pseudo", "");
    }

    /**
     * As MainActivity.add_notif_to_user: the new notification's text is one "a" per notification
     * already there, and the receiver's notif counter becomes that count plus one.
     */
    private void add_notif_to_user(final String UIDceluiquirecoit, final String LCD) {
        refnotif.child(UIDceluiquirecoit).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Example: with 3 notifications already stored, NotifText is "aaa" and the notif
                // counter is set to 4.
                long nb_notif = dataSnapshot.getChildrenCount();
                String NotifText = "";
                for (int t = 0; t < nb_notif; t++) {
                    NotifText += "a";
                }
                // A random id, so a new notification never overwrites an existing child.
                String IDnotif = UUID.randomUUID().toString();
                // Carries the post id, the sender's pseudo from preferences, the action word and
                // the level read at start-up.
                NotifInfo notifinfo = new NotifInfo(NotifText, IDnotif, ID_POST, my_pseudo(), LCD, level_user);
                refuser.child(UIDceluiquirecoit).child("notif").setValue(nb_notif + 1);
                refnotif.child(UIDceluiquirecoit).child(IDnotif).setValue(notifinfo);
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopped, not released: the progress loop may still read the player once.
        if (player != null && player.isPlaying()) {
            player.stop();
        }
    }
}
