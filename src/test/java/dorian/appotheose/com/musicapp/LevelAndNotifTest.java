/*
 * Robolectric tests of the profile screen UserActivity: its Level page (pager index 1), its
 * Notifications page (index 2), and how each reads the user record. page() selects a page, lays
 * out the window at phone size and returns the view of the first fragment of the wanted type.
 * Setup comes from ProfileTest helpers and direct database writes, such as nb_like, level,
 * level_old, Kdo codes and Notifs entries. The tests cover the level computed from nb_like, badge
 * unlocking through a gift code stored in SharedPreferences, the notification list and its
 * counter, records with no level fields, a click that arrives before the data, and whether a
 * destroyed screen still reacts to database changes.
 */
package dorian.appotheose.com.musicapp;

import static dorian.appotheose.com.musicapp.ProfileTest.openOwnProfile;
import static dorian.appotheose.com.musicapp.ProfileTest.read;
import static dorian.appotheose.com.musicapp.TestPhone.idle;
import static dorian.appotheose.com.musicapp.TestPhone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Level tab (progress from the score, gift codes for paid badges) and the Notifications tab. */
@RunWith(RobolectricTestRunner.class)
public class LevelAndNotifTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts from an empty store with nobody signed in.
        TestPhone.reset();
    }

    /** Shows page n of the profile's pager and returns its view, laid out as on the screen. */
    static View page(UserActivity user, int n, Class<? extends Fragment> type) {
        ((ViewPager) user.findViewById(R.id.viewpager)).setCurrentItem(n, false);
        // Selecting the page without smooth scrolling and then idling lets the pager create its
        // fragment.
        idle();
        View root = user.getWindow().getDecorView();
        // An exact 1080 by 1920 layout gives RecyclerViews real children, so callers can use
        // getChildAt.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        idle();
        // The first fragment of the given type is returned, and an AssertionError is raised if the
        // pager made none.
        for (Fragment fragment : user.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError(type.getSimpleName() + " not created");
    }

    @Test
    public void levelTabShowsProgressFromScore() {
        UserActivity user = openOwnProfile("Climber");
        String uid = FirebaseAuth.getInstance().getUid();
        // Others liked her posts 15 times: 15 points, level 2 (10 to 100).
        TestPhone.users().child(uid).child("nb_like").setValue(15);
        idle();
        View level = page(user, 1, LevelFragment.class);

        assertEquals("Level : 2", text(level, R.id.textView8));
        // Progress within the level is 15 - 10 = 5 out of 100 - 10 = 90, which gives the text
        // "5/90" and the big bar's max and progress.
        assertEquals("5/90", text(level, R.id.textView9));
        assertEquals(user.getString(R.string.s_titre_argent), text(level, R.id.textView10));
        ProgressBar big = level.findViewById(R.id.progressBar);
        assertEquals(90, big.getMax());
        assertEquals(5, big.getProgress());
        ProgressBar bronze = level.findViewById(R.id.progressBar2);
        // The second bar is full, the third holds the same 5, and the fourth is empty.
        assertEquals(bronze.getMax(), bronze.getProgress());
        assertEquals(5, ((ProgressBar) level.findViewById(R.id.progressBar3)).getProgress());
        assertEquals(0, ((ProgressBar) level.findViewById(R.id.progressBar4)).getProgress());
        // Showing the page also stores the computed level as level_old.
        assertEquals(2L, read(TestPhone.users().child(uid).child("level_old")));
    }

    @Test
    public void paidBadgeUnlocksOnlyWithAGiftCode() {
        UserActivity user = openOwnProfile("Buyer");
        String uid = FirebaseAuth.getInstance().getUid();
        View level = page(user, 1, LevelFragment.class);
        Application app = RuntimeEnvironment.getApplication();
        // This preference file holds the unlock state; SAVE_B_1 stays 0 until a valid code is
        // entered.
        SharedPreferences badges = app.getSharedPreferences("MY_PREFS_NAME", Context.MODE_PRIVATE);

        // Locked: the badge's button opens its web page.
        level.findViewById(R.id.button20).performClick();
        // While locked, the badge button starts an ACTION_VIEW intent for the project page.
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://crowdfunding.example/project/", web.getDataString());

        // A wrong code: the error toast, nothing unlocked.
        level.findViewById(R.id.textView20).performClick();
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((TextView) sheet.findViewById(R.id.editTextTextPassword)).setText("WRONG");
        sheet.findViewById(R.id.button37).performClick();
        idle();
        // A code with no entry under Kdo/1 shows the error toast and leaves SAVE_B_1 at 0.
        assertEquals(app.getString(R.string.s_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, badges.getInt("SAVE_B_1", 0));

        // The shop's server wrote the code a buyer received.
        DatabaseReference code = FirebaseDatabase.getInstance().getReference("Kdo").child("1").child("GIFT42");
        code.setValue(true);
        ((TextView) sheet.findViewById(R.id.editTextTextPassword)).setText("GIFT42");
        sheet.findViewById(R.id.button37).performClick();
        idle();
        // A valid code sets SAVE_B_1 to 1, deletes the code from the database so it cannot be used
        // again, and closes the sheet.
        assertEquals(1, badges.getInt("SAVE_B_1", 0));
        assertNull(read(code));
        assertFalse(sheet.isShowing());

        // Unlocked: the button now chooses the badge instead of opening the page.
        level.findViewById(R.id.button20).performClick();
        idle();
        // Once unlocked, the button writes 7 to the user's level, and peeking without consuming
        // shows that no view intent followed.
        assertEquals(7L, read(TestPhone.users().child(uid).child("level")));
        Intent next = shadowOf(app).peekNextStartedActivity();
        assertTrue(next == null || !Intent.ACTION_VIEW.equals(next.getAction()));
        // The profile shows the chosen badge.
        ImageView badge = ProfileTest.openProfile().findViewById(R.id.imageView);
        // A newly opened profile shows the gadge_un drawable as the chosen badge.
        assertEquals(R.drawable.gadge_un, shadowOf(badge.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void notificationTabListsALikeOpensThePostAndResetsTheCounter() {
        String uid = TestPhone.signUp(ProfileTest.email(), "secret1", "Nina");
        TestPhone.post("P1", uid, "Nina", "Rock", "English", 0, 20240101120000L);
        // Bob liked her post from his phone (MainActivity.add_notif_to_user).
        FirebaseDatabase.getInstance().getReference("Notifs").child(uid).child("n1")
                .setValue(new NotifInfo("", "n1", "P1", "Bob", "likes", 3));
        TestPhone.users().child(uid).child("notif").setValue(1);
        idle();

        UserActivity user = ProfileTest.openProfile();
        View notifs = page(user, 2, NotifFragment.class);

        RecyclerView list = notifs.findViewById(R.id.recycleview);
        assertEquals(1, list.getAdapter().getItemCount());
        TextView row = list.getChildAt(0).findViewById(R.id.textView_notif);
        // The row shows the liker's name followed by the action, and showing the page sets the
        // counter back to 0.
        assertEquals("Bob likes", row.getText().toString());
        assertEquals(0L, read(TestPhone.users().child(uid).child("notif")));

        // Clicking the row starts CommentActivity for P1; launching that intent must fill in the
        // poster's name.
        row.performClick();
        Intent open = shadowOf(user).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("P1", open.getStringExtra("PASS_ID_POST"));
        CommentActivity comment = TestPhone.launch(CommentActivity.class, open);
        assertNotEquals("", text(comment.getWindow().getDecorView(), R.id.textView_poster));
    }

    @Test
    public void profileOfARecordWithoutLevels() {
        String early = TestPhone.signUp(ProfileTest.email(), "secret1", "Early");
        DatabaseReference record = TestPhone.users().child(early);
        // Records written before levels were stored: Early's has counters only, the viewer's no level.
        record.child("level").removeValue();
        record.child("level_old").removeValue();
        record.child("nb_like").setValue(15);
        FirebaseAuth.getInstance().signOut();
        String me = TestPhone.signUp(ProfileTest.email(), "secret1", "Viewer");
        TestPhone.users().child(me).child("level").removeValue();

        Intent theirs = new Intent(RuntimeEnvironment.getApplication(), UserActivity.class).putExtra("PASS_ID_USERPROFIL", early);
        UserActivity user = TestPhone.launch(UserActivity.class, theirs);
        View level = page(user, 1, LevelFragment.class);

        // The level is still computed as 2 from nb_like 15 and written back as level_old.
        assertEquals("Level : 2", text(level, R.id.textView8));
        assertEquals(2L, read(record.child("level_old")));
    }

    @Test
    public void levelPageTappedBeforeTheRecordAnswers() {
        String early = TestPhone.signUp(ProfileTest.email(), "secret1", "Early");
        TestPhone.users().child(early).child("level").removeValue();
        TestPhone.users().child(early).child("level_old").removeValue();
        TestPhone.users().child(early).child("nb_like").setValue(15);
        FirebaseAuth.getInstance().signOut();
        UserActivity user = openOwnProfile("Viewer");
        // Early's Level page as the pager makes it, for a record no profile has given a level yet;
        // its default badge is tapped before the database answers.
        Fragment fresh = new PagerAdapter(user.getSupportFragmentManager(), 2, early, FirebaseAuth.getInstance().getUid()).getItem(1);
        user.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fresh).commitNow();
        // The click runs before any idle, so no database answer has reached the fragment yet.
        fresh.getView().findViewById(R.id.button200).performClick();
        idle();

        assertEquals("Level : 2", text(fresh.getView(), R.id.textView8));
        // After the answers arrive, the page shows level 2 and its title.
        assertEquals(user.getString(R.string.s_titre_argent), text(fresh.getView(), R.id.textView10));
        // The paid badge stays locked.
        assertEquals("0.99$", text(fresh.getView(), R.id.button20));
        assertEquals(View.VISIBLE, fresh.getView().findViewById(R.id.textView20).getVisibility());
    }

    @Test
    public void closedProfileStopsFollowingTheDatabase() {
        String uid = TestPhone.signUp(ProfileTest.email(), "secret1", "Closing");
        Intent own = new Intent(RuntimeEnvironment.getApplication(), UserActivity.class).putExtra("PASS_ID_USERPROFIL", uid);
        // A controller is kept so the screen can be taken through pause, stop and destroy.
        ActivityController<UserActivity> screen = Robolectric.buildActivity(UserActivity.class, own).setup();
        idle();
        UserActivity user = screen.get();
        // The Notifications page; the Level page beside it stays created.
        RecyclerView notifs = page(user, 2, NotifFragment.class).findViewById(R.id.recycleview);
        // Before closing, the rank shows 1 and the stored score is 0.
        assertEquals("1", text(user.getWindow().getDecorView(), R.id.textView_rank));
        assertEquals(0L, read(TestPhone.users().child(uid).child("score")));

        // Everything below is written only after the screen is destroyed, then idled.
        screen.pause().stop().destroy();
        idle();
        TestPhone.users().child(uid).child("nb_like").setValue(15);
        ProfileTest.rankEntry("better", "Better", 900, 3);
        FirebaseDatabase.getInstance().getReference("Notifs").child(uid).child("n1")
                .setValue(new NotifInfo("", "n1", "P1", "Bob", "likes", 3));
        idle();

        // Score and rank stay as they were and the notification list stays empty, so nothing on
        // the closed screen acted on the new nb_like, ranking entry or notification.
        assertEquals(0L, read(TestPhone.users().child(uid).child("score")));
        assertEquals("1", text(user.getWindow().getDecorView(), R.id.textView_rank));
        assertEquals(0, notifs.getAdapter().getItemCount());
    }
}
