/*
 * Robolectric tests of CommentActivity, the screen that lists a post's comments and lets its
 * poster mark the comment that names the song. Each test starts from the state setUp builds: a
 * reset TestPhone, a poster who wrote post PID, and then a second account, helper, who is left
 * signed in. open() launches the screen for that post, and comment() sends a text through the
 * screen's own field and button. After each step the tests idle and then read the database through
 * TestPhone: the post under Posts and LastPosts, the users' counters and the Notifs entries.
 */
package dorian.appotheose.com.musicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

import java.util.UUID;

/** The post page, its comments and the poster marking the comment that names the song. */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {
    /**
     * One fixed id joins the post that setUp writes to the extras that open() passes, so every
     * screen in these tests shows that same post.
     */
    private static final String PID = "post-1";
    /**
     * A random address keeps each run's poster account distinct, and the marking test signs in
     * again with this same address.
     */
    private final String posterEmail = "poster" + UUID.randomUUID() + "@test.com";
    /**
     * Both hold the uids that signUp returns; after setUp, helper is the signed-in account, so
     * comments sent with comment() come from helper.
     */
    private String poster, helper;


    @Before
    public void setUp() throws Exception {
        // Reset first, so accounts, posts and notifications from an earlier test cannot change the
        // counts asserted here.
        TestPhone.reset();
        poster = TestPhone.signUp(posterEmail, "secret1", "Poster");
        // The post starts unsolved, with a status of 0; the marking test expects that status to
        // become 1.
        TestPhone.post(PID, poster, "Poster", "rap", "english", 0, AdapterCompressedGuest.get_a_fromdate());
        // Signing out before the second sign-up makes helper the current user, not poster.
        FirebaseAuth.getInstance().signOut();
        helper = TestPhone.signUp("helper" + UUID.randomUUID() + "@test.com", "secret1", "Helper");
    }

    /**
     * The two extras name the post to show and its poster; the poster id is what the screen
     * compares with the current user before it allows marking.
     */
    private CommentActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class)
                .putExtra("PASS_ID_POST", PID).putExtra("PASS_ID_POSTER", poster);
        return TestPhone.launch(CommentActivity.class, intent);
    }

    /**
     * Each call launches a new activity, so a caller reads only the list this call built; the idle
     * after the send lets the write and the list listeners finish before any assert.
     */
    private CommentActivity comment(String text) {
        CommentActivity activity = open();
        TestPhone.type(activity, R.id.editTextComment, text);
        activity.findViewById(R.id.button_send).performClick();
        TestPhone.idle();
        return activity;
    }

    /** The one notification of a user: its action. */
    private static String onlyNotifAction(String uid) {
        // Asserting a count of exactly one makes a duplicate or missing notification fail the
        // test, instead of one action being read at random.
        DataSnapshot notifs = TestPhone.read(FirebaseDatabase.getInstance().getReference("Notifs").child(uid));
        assertEquals(1, notifs.getChildrenCount());
        return (String) notifs.getChildren().iterator().next().child("action").getValue();
    }

    @Test
    public void commentShowsInListAndCountsAndNotifiesPoster_emptyRefused() {
        // An empty text must set the "Required." error on the field and write nothing under the
        // post's Comment node.
        CommentActivity activity = comment("");
        assertEquals("Required.", ((EditText) activity.findViewById(R.id.editTextComment)).getError().toString());
        assertEquals(0, TestPhone.read(TestPhone.posts().child(PID).child("Comment")).getChildrenCount());

        activity = comment("Song X by Y");
        ListView list = activity.findViewById(R.id.listview_comment);
        assertEquals(1, list.getAdapter().getCount());
        // Each row reads as the commenter's display name, a colon, then the text; here the name is
        // Helper because helper is signed in.
        assertEquals("Helper: Song X by Y", list.getAdapter().getItem(0));
        assertEquals(1, TestPhone.read(TestPhone.posts().child(PID).child("Comment")).getChildrenCount());
        // The comment is written under both the post and its LastPosts copy, so each holds one
        // child.
        assertEquals(1, TestPhone.read(TestPhone.lastPosts().child(PID).child("Comment")).getChildrenCount());
        assertEquals("comments", onlyNotifAction(poster));
        // Besides the "comments" notification entry, the poster's notif counter goes from nothing
        // to 1.
        assertEquals(1L, TestPhone.read(TestPhone.users().child(poster).child("notif")).getValue());

        // Only the poster may mark a comment.
        shadowOf(list).performItemClick(0);
        TestPhone.idle();
        // Status 0 and a commenter credit of 0 show that helper's click on its own comment changed
        // nothing.
        assertEquals(0L, TestPhone.read(TestPhone.posts().child(PID).child("s")).getValue());
        assertEquals(0L, TestPhone.read(TestPhone.users().child(helper).child("nb_found")).getValue());
    }

    @Test
    public void posterMarkingCommentSolvesPostAndCreditsCommenter() {
        // The comment is sent as helper; the poster then signs in through the real login screen,
        // which must lead on to MainActivity with poster as the current uid.
        comment("Song X by Y");
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = TestPhone.launch(LoginActivity.class);
        TestPhone.type(login, R.id.editTextLoginEmail, posterEmail);
        TestPhone.type(login, R.id.editTextLoginPassword, "secret1");
        login.findViewById(R.id.button_login).performClick();
        TestPhone.idle();
        assertNotNull(TestPhone.follow(login, MainActivity.class));
        assertEquals(poster, FirebaseAuth.getInstance().getUid());

        // A new screen opened as the poster lets the same item click mark comment 0.
        CommentActivity activity = open();
        shadowOf((ListView) activity.findViewById(R.id.listview_comment)).performItemClick(0);
        TestPhone.idle();
        // Marking writes status 1 to both copies of the post, adds 1 to the commenter's nb_found
        // and gives the commenter exactly one notification, "found".
        assertEquals(1L, TestPhone.read(TestPhone.posts().child(PID).child("s")).getValue());
        assertEquals(1L, TestPhone.read(TestPhone.lastPosts().child(PID).child("s")).getValue());
        assertEquals(1L, TestPhone.read(TestPhone.users().child(helper).child("nb_found")).getValue());
        assertEquals("found", onlyNotifAction(helper));
    }

    @Test
    public void clipThatCannotBeLoadedStartsNoPlayer() throws Exception {
        CommentActivity activity = open();
        // The shadow player throws this IOException when asked to load the clip at the address
        // built from the screen's sreste plus "Audio/" and the post id.
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity.sreste + "Audio/" + PID), new IOException("unreachable"));
        activity.im_playpause.performClick();
        // Loading may finish off the main thread, so the loop polls for up to 500 rounds of 10 ms
        // (about five seconds) and idles on each round until the progress circle is no longer
        // visible.
        for (int i = 0; i < 500 && activity.circular_pg.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            TestPhone.idle();
        }
        // After the failure no player is kept, the circle is hidden and the play button is shown
        // again.
        assertNull(activity.player);
        assertEquals(View.INVISIBLE, activity.circular_pg.getVisibility());
        assertEquals(View.VISIBLE, activity.im_playpause.getVisibility());
    }
}
