/*
 * Robolectric tests that drive the vote buttons, the delete menu and AdapterMainAd through real
 * views, then read the resulting database nodes back. Each test seeds posts with TestPhone.post,
 * signs users up, clicks a row view and calls TestPhone.idle before asserting, so the writes and
 * listeners started by the click have run. Votes are checked in both the Posts and last-posts
 * trees, along with the poster's nb_like counter and Notifs entries. The static helpers build the
 * rows and data that the later tests share.
 */
package dorian.appotheose.com.musicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Like / dislike, deleting one's own post, AdapterMainAd rows and the dislike share that flags a post. */
@RunWith(RobolectricTestRunner.class)
public class LikeAndDeleteTest {

    @Before
    public void setUp() throws Exception {
        // Tests sign up users and write posts into shared database instances, so each one starts
        // from the state that TestPhone.reset sets up.
        TestPhone.reset();
    }



    @Test
    public void likeThenDislikeMovesCountsPosterScoreAndNotifiesThePoster() {
        MainFeedTest.signUp("bob");
        String bob = FirebaseAuth.getInstance().getUid();
        TestPhone.post("P", bob, "bob", "rap", "english", 0, MainFeedTest.q(10));
        // Bob signs out so that main("me") signs up a second user. The votes then come from
        // someone other than the poster, and bob receives the counts and notifications.
        FirebaseAuth.getInstance().signOut();
        MainActivity main = MainFeedTest.main("me");
        String me = FirebaseAuth.getInstance().getUid();
        // P is the only post, so the first row is its row.
        View row = TestPhone.rows(main.findViewById(R.id.recycler_view)).get(0);

        row.findViewById(R.id.rl_like).performClick();
        TestPhone.idle();
        // A like is stored under nb_like, keyed by the voter's uid with the value "1", in both
        // post trees.
        for (DatabaseReference posts : Arrays.asList(TestPhone.posts(), TestPhone.lastPosts())) {
            assertEquals("1", TestPhone.read(posts.child("P/nb_like/" + me)).getValue());
        }
        assertEquals(1L, TestPhone.read(TestPhone.users().child(bob + "/nb_like")).getValue());
        // Each vote adds one Notifs entry naming the action and the post, and bob's notif counter
        // follows the number of entries.
        DataSnapshot notifs = TestPhone.read(FirebaseDatabase.getInstance().getReference("Notifs/" + bob));
        assertEquals(1, notifs.getChildrenCount());
        DataSnapshot like = notifs.getChildren().iterator().next();
        assertEquals("likes", like.child("action").getValue());
        assertEquals("P", like.child("iDPOST").getValue());
        assertEquals(1L, TestPhone.read(TestPhone.users().child(bob + "/notif")).getValue());

        // Disliking after a like moves the vote. The like entry leaves both trees and the dislike
        // entry is added. Bob's nb_like drops back to 0, and a second entry with action "dislikes"
        // raises notif to 2.
        row.findViewById(R.id.rl_dislike).performClick();
        TestPhone.idle();
        for (DatabaseReference posts : Arrays.asList(TestPhone.posts(), TestPhone.lastPosts())) {
            assertEquals(0, TestPhone.read(posts.child("P/nb_like")).getChildrenCount());
            assertEquals("1", TestPhone.read(posts.child("P/nb_dislike/" + me)).getValue());
        }
        assertEquals(0L, TestPhone.read(TestPhone.users().child(bob + "/nb_like")).getValue());
        notifs = TestPhone.read(FirebaseDatabase.getInstance().getReference("Notifs/" + bob));
        assertEquals(2, notifs.getChildrenCount());
        List<Object> actions = new ArrayList<>();
        for (DataSnapshot n : notifs.getChildren()) {
            actions.add(n.child("action").getValue());
        }
        assertTrue(actions.contains("dislikes"));
        assertEquals(2L, TestPhone.read(TestPhone.users().child(bob + "/notif")).getValue());

        // Dislike taken back, then given again with no like to take: the poster's likes stay.
        click(row, R.id.rl_dislike);
        // The first click took the dislike away. This click adds it again while no like exists, so
        // nb_like stays 0: a like is taken off the poster only when one is removed.
        click(row, R.id.rl_dislike);
        assertEquals("1", TestPhone.read(TestPhone.posts().child("P/nb_dislike/" + me)).getValue());
        assertEquals(0L, TestPhone.read(TestPhone.users().child(bob + "/nb_like")).getValue());
        // A like taken back, in both post trees, counts once.
        click(row, R.id.rl_like);
        assertEquals(1L, TestPhone.read(TestPhone.users().child(bob + "/nb_like")).getValue());
        // The first like click raised nb_like from 0 to 1. This second click removes the like from
        // both trees, and nb_like returns to 0.
        click(row, R.id.rl_like);
        for (DatabaseReference posts : Arrays.asList(TestPhone.posts(), TestPhone.lastPosts())) {
            assertEquals(0, TestPhone.read(posts.child("P/nb_like")).getChildrenCount());
        }
        assertEquals(0L, TestPhone.read(TestPhone.users().child(bob + "/nb_like")).getValue());
    }

    /**
     * Clicks the view with that id inside the row, then idles so that what the click started has
     * settled before the caller reads the database.
     */
    static void click(View row, int id) {
        row.findViewById(id).performClick();
        TestPhone.idle();
    }

    /**
     * The same dislike rule, seen from the profile Posts tab: Dave votes on Carol's only post from
     * her UserActivity, which is opened by uid through PASS_ID_USERPROFIL.
     */
    @Test
    public void aDislikeInThePostsTabTakesOffThePostersLikeOnlyWhenItRemovesOne() {
        String carol = TestPhone.signUp(ProfileTest.email(), "secret1", "Carol");
        TestPhone.post("C1", carol, "Carol", "rap", "english", 0, MainFeedTest.q(10));
        FirebaseAuth.getInstance().signOut();
        TestPhone.signUp(ProfileTest.email(), "secret1", "Dave");
        Intent theirs = new Intent(RuntimeEnvironment.getApplication(), UserActivity.class).putExtra("PASS_ID_USERPROFIL", carol);
        View tab = LevelAndNotifTest.page(TestPhone.launch(UserActivity.class, theirs), 0, PostsFragment.class);
        View row = TestPhone.rows(tab.findViewById(R.id.relativelayout_user)).get(0);
        DatabaseReference likes = TestPhone.users().child(carol + "/nb_like");

        // Carol's nb_like traced: a dislike with no like to remove leaves 0, a like raises it to
        // 1, and a dislike replacing that like takes it back to 0.
        click(row, R.id.rl_dislike);
        assertEquals(0L, TestPhone.read(likes).getValue());
        click(row, R.id.rl_like);
        assertEquals(1L, TestPhone.read(likes).getValue());
        click(row, R.id.rl_dislike);
        assertEquals(0L, TestPhone.read(likes).getValue());
    }

    @Test
    public void deletingOwnPostThroughMenuAndConfirmRemovesIt() {
        // This post of another user is written before signing up. "mine" gets q(20), older than
        // q(10), and the assertions below find it at index 1.
        TestPhone.post("other", "someone", "bob", "pop", "france", 0, MainFeedTest.q(10));
        SignUpActivity signUp = MainFeedTest.signUp("me");
        TestPhone.post("mine", FirebaseAuth.getInstance().getUid(), "me", "rap", "english", 0, MainFeedTest.q(20));
        // One like on "other", written only in the last-posts tree, gives that post a count of its
        // own, which the row left after the deletion must show.
        TestPhone.lastPosts().child("other/nb_like/u1").setValue("1");
        MainActivity main = TestPhone.follow(signUp, MainActivity.class);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        List<View> rows = TestPhone.rows(list);
        assertEquals("me", TestPhone.text(rows.get(1), R.id.textView3));
        // Another user's row keeps its delete button invisible. Only the own post's row, at index
        // 1, can open the menu.
        assertEquals(View.INVISIBLE, rows.get(0).findViewById(R.id.imbutton).getVisibility());

        // Item 0 of the row's popup menu opens a confirmation dialog, and button4 confirms it. The
        // AdapterMainAd test shows that button3 leaves the post in place.
        rows.get(1).findViewById(R.id.imbutton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        list.getAdapter().notifyItemChanged(1); // the other row bound meanwhile
        TestPhone.rows(list);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.button4).performClick();
        TestPhone.idle();

        // Confirming removes only "mine", from both trees. The adapter shrinks to one row and the
        // dialog is dismissed.
        assertNull(TestPhone.read(TestPhone.posts().child("mine")).getValue());
        assertNull(TestPhone.read(TestPhone.lastPosts().child("mine")).getValue());
        assertNotNull(TestPhone.read(TestPhone.posts().child("other")).getValue());
        assertEquals(1, list.getAdapter().getItemCount());
        assertFalse(confirm.isShowing());
        // the row left is rebound at its new position, with its own counts
        View left = TestPhone.rows(list).get(0);
        assertEquals("1", TestPhone.text(left, R.id.textView_like));
        // The name click on the row now at position 0 opens the profile of that post's poster,
        // "someone". This shows that the click reads the post at the row's current position.
        left.findViewById(R.id.textView3).performClick();
        assertEquals("someone", shadowOf(main).getNextStartedActivity().getStringExtra("PASS_ID_USERPROFIL"));
    }

    /** Scrolls a list row by row to its far end and back, the rows that leave being reused for the rows that come in; returns the rows shown then. */
    static List<View> scrollThroughAndBack(RecyclerView list) {
        // The row height is taken from the list as first laid out. The list is then measured and
        // laid out exactly one row tall and 1080 pixels wide, so about one row is attached at a
        // time.
        int h = TestPhone.rows(list).get(0).getHeight();
        // With no item view cache, each row that scrolls out goes to the recycled pool and must be
        // rebound for whichever post scrolls in next.
        list.setItemViewCacheSize(0);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, h);
        int n = list.getAdapter().getItemCount();
        // The loop runs 2n - 1 steps: n - 1 scrolls of one row height toward the last item, then n
        // scrolls back, the last of which meets the top edge. With n = 3, i = -2 and -1 scroll by
        // h, and i = 0, 1 and 2 scroll by -h.
        for (int i = 1 - n; i < n; i++) {
            list.scrollBy(0, i < 0 ? h : -h);
        }
        TestPhone.idle();
        List<View> rows = new ArrayList<>();
        // Only the attached children are returned, in child order, after the scrolling has
        // settled.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /**
     * Three posts, with the own post newest. The row that shows it after scrolling was bound
     * earlier for bob's posts, so it must switch its delete button to visible.
     */
    @Test
    public void ownPostShowsItsDeleteButtonInARowReusedFromAnotherUsersPost() {
        TestPhone.post("o1", "someone", "bob", "pop", "france", 0, MainFeedTest.q(30));
        TestPhone.post("o2", "someone", "bob", "pop", "france", 0, MainFeedTest.q(20));
        SignUpActivity signUp = MainFeedTest.signUp("me");
        TestPhone.post("mine", FirebaseAuth.getInstance().getUid(), "me", "rap", "english", 0, MainFeedTest.q(10));
        MainActivity main = TestPhone.follow(signUp, MainActivity.class);
        List<String> shown = new ArrayList<>();
        for (View row : scrollThroughAndBack(main.findViewById(R.id.recycler_view))) {
            shown.add(TestPhone.text(row, R.id.textView3));
            // Visibility must follow the post that the reused row now shows: VISIBLE for the own
            // post, INVISIBLE otherwise. The final list holds exactly that one row.
            assertEquals(shown.contains("me") ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.imbutton).getVisibility());
        }
        assertEquals(Arrays.asList("me"), shown);
    }

    /** Votes of a post in AdapterMainAd's database, as other users' phones wrote them. */
    static void votes(String pid, int likes, int dislikes) {
        // Each call replaces nb_like and nb_dislike of the post wholesale, with keys u0, u1, ...
        // and v0, v1, ... each set to "1". For example, votes("P1", 3, 1) writes u0, u1, u2 and
        // v0. With a count of 0, the map written is empty.
        DatabaseReference post = FirebaseDatabase.getInstance("https://musicapp-db.example/").getReference("Posts/" + pid);
        Map<String, Object> like = new HashMap<>();
        for (int i = 0; i < likes; i++) {
            like.put("u" + i, "1");
        }
        Map<String, Object> dislike = new HashMap<>();
        for (int i = 0; i < dislikes; i++) {
            dislike.put("v" + i, "1");
        }
        post.child("nb_like").setValue(like);
        post.child("nb_dislike").setValue(dislike);
    }

    static PostInfo postInfo(String pid) {
        // Another user's post (name bob, uid someone), rap in english, made five minutes ago. The
        // own-post entry in the delete test puts "me" and the signed-in uid in those two places.
        return new PostInfo(pid, "Audio/" + pid, "bob", "rap", "english", "someone", "clip " + pid, MainFeedTest.q(5), 2, 0, 0, 0);
    }

    static RecyclerView adapterList(MainActivity activity, List<PostInfo> data) {
        // The list replaces the activity's whole content, and the adapter is given the signed-in
        // uid.
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
        list.setAdapter(new AdapterMainAd(activity, data, FirebaseAuth.getInstance().getUid(), null));
        return list;
    }

    @Test
    public void adapterMainAdBindsAPostRowAndAnAdRow() {
        MainActivity main = MainFeedTest.main("me");
        votes("P1", 3, 1);
        // One comment under Comment, for the comment count.
        FirebaseDatabase.getInstance("https://musicapp-db.example/").getReference("Posts/P1/Comment/c1/text").setValue("hi");
        // The null entry in the data is bound as an ad row, a TemplateView, while P1 gets a post
        // row.
        RecyclerView list = adapterList(main, new ArrayList<>(Arrays.asList(postInfo("P1"), null)));
        List<View> rows = TestPhone.rows(list);

        View post = rows.get(0);
        assertEquals("bob", TestPhone.text(post, R.id.textView3));
        assertEquals("clip P1", TestPhone.text(post, R.id.textView19));
        // Genre and language are shown capitalised and joined with " - ".
        assertEquals("Rap - English", TestPhone.text(post, R.id.textView31));
        // The counts come from votes("P1", 3, 1) and the one comment: 3 likes, 1 dislike in
        // textView21, and 1 comment.
        assertEquals("3", TestPhone.text(post, R.id.textView_like));
        assertEquals("1", TestPhone.text(post, R.id.textView21));
        assertEquals("1", TestPhone.text(post, R.id.textView_com));
        assertEquals(View.INVISIBLE, post.findViewById(R.id.imbutton).getVisibility());
        assertTrue(rows.get(1) instanceof TemplateView);
    }

    @Test
    @Config(qualifiers = "h1000dp") // the three rows on the screen at once
    public void adapterMainAdRowsShowDeleteForOwnPostsAndDeleteTheConfirmedOne() {
        MainActivity main = MainFeedTest.main("me");
        List<PostInfo> data = new ArrayList<>();
        for (String pid : Arrays.asList("A", "C", "D")) {
            votes(pid, 1, 0);
            // A alone is the signed-in user's post; C and D use postInfo.
            data.add(pid.equals("A") ? new PostInfo(pid, "Audio/" + pid, "me", "rap", "english",
                    FirebaseAuth.getInstance().getUid(), "clip " + pid, MainFeedTest.q(5), 2, 0, 0, 0) : postInfo(pid));
        }
        RecyclerView list = adapterList(main, data);
        List<Integer> named = new ArrayList<>();
        ((AdapterMainAd) list.getAdapter()).setOnClickListener(new AdapterMainAd.ClickListener() {
            public void onItemClick(int position) {}
            public void onLikeClick(int position) {}
            public void onCommClick(int position) {}
            public void onDisLikeClick(int position) {}
            public void onNameClick(int position) {
                named.add(position);
            }
        });
        // After scrolling through and back, A's row has been rebound from reused views and must
        // show its delete button.
        List<View> shown = scrollThroughAndBack(list);
        assertEquals("me", TestPhone.text(shown.get(0), R.id.textView3));
        assertEquals(View.VISIBLE, shown.get(0).findViewById(R.id.imbutton).getVisibility());

        DatabaseReference posts = FirebaseDatabase.getInstance("https://musicapp-db.example/").getReference("Posts");
        // The menu and dialog run twice: button3 leaves A in the database, then button4 deletes
        // it, as the assertion checks for each button.
        for (int button : new int[] {R.id.button3, R.id.button4}) {
            TestPhone.rows(list).get(0).findViewById(R.id.imbutton).performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
            list.getAdapter().notifyItemChanged(1); // another row bound meanwhile
            TestPhone.rows(list);
            ShadowDialog.getLatestDialog().findViewById(button).performClick();
            TestPhone.idle();
            assertEquals(button == R.id.button3, TestPhone.read(posts.child("A")).getValue() != null);
        }
        assertNotNull(TestPhone.read(posts.child("C")).getValue());
        assertEquals(2, list.getAdapter().getItemCount());
        // The name click on the second row reaches onNameClick with 1, its position after A left.
        TestPhone.rows(list).get(1).findViewById(R.id.textView3).performClick();
        assertEquals(Arrays.asList(1), named);
    }

    @Test
    public void aDislikeShareOfFortyPercentOrMoreFlagsThePost() {
        // The dislike share is dislikes / (likes + dislikes). at40 is 2 / 5 = 40% and gets
        // enattente 1. under40 is 2 / 6, about 33%, and gets none. allDislikes is 1 / 1. noVotes
        // has no votes and no flag.
        MainActivity main = MainFeedTest.main("me");
        votes("at40", 3, 2);
        votes("under40", 4, 2);
        votes("allDislikes", 0, 1);
        votes("noVotes", 0, 0);
        // Binding the rows is the only step before the reads, so binding alone must write the
        // flags.
        TestPhone.rows(adapterList(main, new ArrayList<>(Arrays.asList(
                postInfo("at40"), postInfo("under40"), postInfo("allDislikes"), postInfo("noVotes")))));

        DatabaseReference posts = FirebaseDatabase.getInstance("https://musicapp-db.example/").getReference("Posts");
        assertEquals(1L, TestPhone.read(posts.child("at40/enattente")).getValue());
        assertNull(TestPhone.read(posts.child("under40/enattente")).getValue());
        assertEquals(1L, TestPhone.read(posts.child("allDislikes/enattente")).getValue());
        assertNull(TestPhone.read(posts.child("noVotes/enattente")).getValue());
    }
}
