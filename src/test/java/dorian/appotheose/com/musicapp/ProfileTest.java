/*
 * Robolectric tests of UserActivity covering the profile counts, the score and level written back
 * to the user node and the separate rank database, the Posts tab, the ranking dialog, the settings
 * sheet and log out. Users sign up through TestPhone with addresses from email(). The own profile
 * is reached by clicking MainActivity's profile image, and someone else's by launching
 * UserActivity with PASS_ID_USERPROFIL. Rank entries are seeded straight into the rank database in
 * the n, s, l form a profile writes, and level boundaries are checked directly through
 * getlevel_avec_score.
 */
package dorian.appotheose.com.musicapp;

import static dorian.appotheose.com.musicapp.TestPhone.idle;
import static dorian.appotheose.com.musicapp.TestPhone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import dorian.appotheose.com.musicapp.Ranking.AdapterRank;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** The profile, its Posts tab, the ranking dialog and the settings sheet; the level boundaries of the score. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * Gives each email() call a different address within a run.
     */
    private static final AtomicInteger COUNT = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        TestPhone.reset();
    }

    /** Signs up, then opens one's own profile from MainActivity's profile image. */
    static UserActivity openOwnProfile(String pseudo) {
        TestPhone.signUp(email(), "secret1", pseudo);
        return openProfile();
    }

    /** Opens the signed-in user's profile from MainActivity's profile image. */
    static UserActivity openProfile() {
        // MainActivity is launched for whoever is signed in. Its profile image starts
        // UserActivity, which follow then launches.
        MainActivity main = TestPhone.launch(MainActivity.class);
        main.findViewById(R.id.imageView_profil).performClick();
        return TestPhone.follow(main, UserActivity.class);
    }

    static String email() {
        return "profile" + COUNT.incrementAndGet() + "-" + System.nanoTime() + "@test.example";
    }

    static DatabaseReference rank() {
        // Root of the rank database named by TestPhone.RANK_URL, a separate instance from the
        // default one that holds users and posts.
        return FirebaseDatabase.getInstance(TestPhone.RANK_URL).getReference();
    }

    static Object read(DatabaseReference ref) {
        return TestPhone.read(ref).getValue();
    }

    /** A rank entry as that user's phone writes it when its profile opens. */
    static void rankEntry(String uid, String pseudo, long score, long level) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("n", pseudo);
        entry.put("s", score);
        entry.put("l", level);
        rank().child(uid).setValue(entry);
    }

    @Test
    public void profileShowsCountsAndWritesScoreLevelAndRank() {
        String other = TestPhone.signUp(email(), "secret1", "Other");
        // Other's 500 points sit above Alice's 21, so her rank reads 2.
        rankEntry(other, "Other", 500, 3);
        String uid = TestPhone.signUp(email(), "secret1", "Alice");
        // Others liked 5 times, named one of her songs; she posted 3 clips: 5 + 10 + 3 * 2 = 21 points.
        DatabaseReference me = TestPhone.users().child(uid);
        me.child("nb_like").setValue(5);
        me.child("nb_found").setValue(1);
        me.child("nb_post").setValue(3);

        UserActivity user = openProfile();
        View screen = user.getWindow().getDecorView();

        assertEquals("Alice", text(screen, R.id.textView3));
        assertEquals("5", text(screen, R.id.textView_liked));
        assertEquals("3", text(screen, R.id.textView_posts));
        assertEquals("1", text(screen, R.id.textView_found));
        // A score of 21 falls in level 2, which spans 10 to 99 in the boundary test. Both the user
        // node and the rank entry get the score, the level and the pseudo.
        assertEquals(21L, read(me.child("score")));
        assertEquals(2L, read(me.child("level_old")));
        assertEquals(21L, read(rank().child(uid).child("s")));
        assertEquals(2L, read(rank().child(uid).child("l")));
        assertEquals("Alice", read(rank().child(uid).child("n")));
        assertEquals("2", text(screen, R.id.textView_rank));
        // One's own profile has three tabs and shows imageView2, which opens the settings sheet.
        // Someone else's profile has two tabs and hides it.
        assertEquals(3, ((TabLayout) user.findViewById(R.id.tablayout)).getTabCount());
        assertEquals(View.VISIBLE, user.findViewById(R.id.imageView2).getVisibility());

        // Opened again, the title follows the level written back.
        UserActivity again = openProfile();
        // level_old 2 was written on the first opening, and the title string for that level shows
        // now.
        assertEquals(again.getString(R.string.s_titre_argent), text(again.getWindow().getDecorView(), R.id.textView6));
    }

    @Test
    public void postsTabShowsThatProfilesPostsWithLiveCountsAndALikeNamesTheLiker() {
        String carol = TestPhone.signUp(email(), "secret1", "Carol");
        // C2's larger q puts it first in Carol's Posts tab.
        TestPhone.post("C1", carol, "Carol", "rap", "english", 0, 20240101120000L);
        TestPhone.post("C2", carol, "Carol", "pop", "france", 0, 20240102120000L);
        View mine = LevelAndNotifTest.page(openProfile(), 0, PostsFragment.class);
        assertEquals(2, TestPhone.rows(mine.findViewById(R.id.relativelayout_user)).size());
        FirebaseAuth.getInstance().signOut();
        String dave = TestPhone.signUp(email(), "secret1", "Dave");
        // Dave's phone liked one clip and commented the other, from the feed.
        TestPhone.posts().child("C1/nb_like/" + dave).setValue("1");
        TestPhone.posts().child("C2/Comment/k1/text").setValue("Sounds like 1999");

        Intent theirs = new Intent(RuntimeEnvironment.getApplication(), UserActivity.class).putExtra("PASS_ID_USERPROFIL", carol);
        View tab = LevelAndNotifTest.page(TestPhone.launch(UserActivity.class, theirs), 0, PostsFragment.class);
        List<View> rows = TestPhone.rows(tab.findViewById(R.id.relativelayout_user));
        assertEquals("clip C2", text(rows.get(0), R.id.textView19));
        assertEquals("1", text(rows.get(0), R.id.textView_com));
        assertEquals("1", text(rows.get(1), R.id.textView_like));
        // Dave likes C2 from the tab, and the notification names him by pseudo, not by uid.
        rows.get(0).findViewById(R.id.rl_like).performClick();
        idle();
        DataSnapshot notif = TestPhone.read(FirebaseDatabase.getInstance().getReference("Notifs/" + carol)).getChildren().iterator().next();
        assertEquals("Dave likes", notif.child("iDUser").getValue() + " " + notif.child("action").getValue());

        // Dave, still signed in, opens his own profile, where with no posts textView32 shows.
        View own = LevelAndNotifTest.page(openProfile(), 0, PostsFragment.class);
        assertEquals(View.VISIBLE, own.findViewById(R.id.textView32).getVisibility());
    }

    @Test
    public void levelBoundariesOfTheScore() {
        UserActivity user = openOwnProfile("Bounds");
        // Each power of ten starts a level. Below 10 is level 1, including 0 and negatives; 10 to
        // 99 is 2; 100 to 999 is 3; 1000 to 9999 is 4; 10000 to 99999 is 5; 100000 and above stays
        // at 6, even 5000000.
        long[] scores = {-5, 0, 9, 10, 99, 100, 999, 1000, 9999, 10000, 99999, 100000, 5000000};
        int[] levels = {1, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6};
        for (int i = 0; i < scores.length; i++) {
            assertEquals("score " + scores[i], levels[i], user.getlevel_avec_score(scores[i]));
        }
    }

    @Test
    public void rankingListsTopFiftyByScoreAndOpensAProfile() {
        String best = TestPhone.signUp(email(), "secret1", "Best");
        UserActivity user = openOwnProfile("Me");
        // 55 entries scoring 0 to 54, plus Best with 900, give more than fifty. The dialog lists
        // fifty, with Best first and P54 second.
        for (int i = 0; i < 55; i++) {
            rankEntry("u" + i, "P" + i, i, 1);
        }
        rankEntry(best, "Best", 900, 3);

        user.findViewById(R.id.layout_rank).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.listview_rank);
        assertEquals(50, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Best", ((TextView) first.findViewById(R.id.textView36)).getText().toString());
        assertEquals("900", ((TextView) first.findViewById(R.id.textView37)).getText().toString());
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("P54", ((TextView) second.findViewById(R.id.textView36)).getText().toString());

        // Clicking row 0 starts UserActivity with Best's uid. Opened, that profile shows two tabs
        // and no settings icon.
        list.performItemClick(first, 0, 0);
        Intent next = shadowOf(user).peekNextStartedActivity();
        assertEquals(best, next.getStringExtra("PASS_ID_USERPROFIL"));
        UserActivity theirs = TestPhone.follow(user, UserActivity.class);
        assertEquals("Best", text(theirs.getWindow().getDecorView(), R.id.textView3));
        assertEquals(2, ((TabLayout) theirs.findViewById(R.id.tablayout)).getTabCount());
        assertEquals(View.GONE, theirs.findViewById(R.id.imageView2).getVisibility());
    }

    @Test
    public void settingsChangePseudoAndContributors() {
        UserActivity user = openOwnProfile("OldName");
        String uid = FirebaseAuth.getInstance().getUid();
        DatabaseReference contributors = FirebaseDatabase.getInstance().getReference("Contributors");
        for (int i = 1; i <= 12; i++) {
            Map<String, Object> c = new HashMap<>();
            c.put("name", "C" + i);
            c.put("url", "http://127.0.0.1:9/c" + i + ".png");
            // Since 7 and 13 share no factor, i from 1 to 12 gives amounts 7, 1, 8, 2, 9, 3, 10,
            // 4, 11, 5, 12 and 6. All are different, so ordering by amount has no ties.
            c.put("montant", (double) ((i * 7) % 13));
            // Zero-padded keys k01 to k12 keep key order equal to i; without padding, k10 would
            // sort before k2.
            contributors.child(String.format("k%02d", i)).setValue(c);
        }

        user.findViewById(R.id.imageView2).performClick();
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((TextView) sheet.findViewById(R.id.editTextTextPersonName)).setText("NewName");
        // button36 opens the contributors dialog. Its two lists hold ten rows each: one by key
        // from k12 down to k03, the other by amount with C11 first.
        sheet.findViewById(R.id.button36).performClick();
        idle();
        Dialog contributorsDialog = ShadowDialog.getLatestDialog();
        ListView newest = contributorsDialog.findViewById(R.id.recyclerviewnew);
        ListView best = contributorsDialog.findViewById(R.id.recyclerviewBest);
        assertEquals(10, newest.getAdapter().getCount());
        assertEquals("C12", name(newest, 0));
        assertEquals("C3", name(newest, 9));
        assertEquals(10, best.getAdapter().getCount());
        assertEquals("C11", name(best, 0)); // 77 % 13 = 12, the largest amount

        // button2 stores the typed pseudo on the user node and closes the sheet.
        sheet.findViewById(R.id.button2).performClick();
        idle();
        assertEquals("NewName", read(TestPhone.users().child(uid).child("pseudo")));
        assertFalse(sheet.isShowing());
    }

    /** The latest started activity of that type (the main feed, still open below, may start others). */
    static Intent started(Class<?> type) {
        // Pops started activities from the application's queue until one's class name matches,
        // discarding the others. If the queue runs out, it throws AssertionError.
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (type.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    private static String name(ListView list, int position) {
        // Builds the row view afresh, with no convertView, and reads its name.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.textView35)).getText().toString();
    }

    @Test
    public void logOutSignsOutAndOpensLogin() throws Exception {
        UserActivity user = openOwnProfile("Leaving");
        Context context = RuntimeEnvironment.getApplication();
        // S_UID is saved while signed in; after log out, the whole MySharedPref must be empty.
        assertTrue(context.getSharedPreferences("MySharedPref", Context.MODE_PRIVATE).contains("S_UID"));

        user.findViewById(R.id.imageView2).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.textView14).performClick();
        // This phone has no Google Play services: Google's sign-out shows their "won't run without
        // Google Play services" dialog and answers once the user dismisses it.
        Dialog playServices = null;
        // Up to 250 rounds of idle plus 20 ms, about five seconds, are allowed for the dialog to
        // appear.
        for (int i = 0; i < 250 && !(playServices instanceof AlertDialog); i++) {
            idle();
            Thread.sleep(20);
            playServices = ShadowDialog.getLatestDialog();
        }
        assertTrue("no Play services dialog", playServices instanceof AlertDialog);
        // Cancelling the dialog lets sign-out go on, and the next loop waits the same way for the
        // preferences to be cleared.
        playServices.cancel();
        SharedPreferences prefs = context.getSharedPreferences("MySharedPref", Context.MODE_PRIVATE);
        for (int i = 0; i < 250 && !prefs.getAll().isEmpty(); i++) {
            idle();
            Thread.sleep(20);
        }

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(user.isFinishing());
        // Launching the LoginActivity intent found in the queue checks that it was started and
        // that it opens.
        TestPhone.launch(LoginActivity.class, started(LoginActivity.class));
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    public void postsTabKeepsItsRowsWhileARefreshIsOnItsWay() throws Exception {
        String erin = TestPhone.signUp(email(), "secret1", "Erin");
        TestPhone.post("E1", erin, "Erin", "rap", "english", 0, 20240101120000L);
        FirebaseAuth.getInstance().signOut();
        TestPhone.signUp(email(), "secret1", "Finn");
        Intent theirs = new Intent(RuntimeEnvironment.getApplication(), UserActivity.class).putExtra("PASS_ID_USERPROFIL", erin);
        UserActivity user = TestPhone.launch(UserActivity.class, theirs);
        View tab = LevelAndNotifTest.page(user, 0, PostsFragment.class);
        List<View> rows = TestPhone.rows(tab.findViewById(R.id.relativelayout_user));

        SwipeRefreshLayout swipe = tab.findViewById(R.id.swipeContainer);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Before the answer comes, the user opens the post still shown.
        rows.get(0).findViewById(R.id.rl_commente).performClick();
        // The old row still opens E1 through PASS_ID_POST, so the rows stay usable until new data
        // comes.
        assertEquals("E1", shadowOf(user).getNextStartedActivity().getStringExtra("PASS_ID_POST"));
    }

    @Test
    public void rankRowOfALevelWithoutABadgeShowsTheFirstBadge() {
        ArrayList<UserInfo> users = new ArrayList<>();
        users.add(new UserInfo("u0", "zero@test.example", "Zero", 0, 0, 0, 0, 0, 0, 0));
        users.add(new UserInfo("u11", "eleven@test.example", "Eleven", 0, 0, 0, 11, 0, 0, 6));
        Context context = RuntimeEnvironment.getApplication();
        AdapterRank adapter = new AdapterRank(users, context);
        ListView list = new ListView(context);
        // Both rows must show badge_bronze. The check reads which resource the drawable was
        // created from through Robolectric's shadow.
        for (int i = 0; i < users.size(); i++) {
            ImageView badge = adapter.getView(i, null, list).findViewById(R.id.imageView8);
            assertEquals(R.drawable.badge_bronze, shadowOf(badge.getDrawable()).getCreatedFromResId());
        }
    }
}
