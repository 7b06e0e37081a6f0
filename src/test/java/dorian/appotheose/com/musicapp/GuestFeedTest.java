/*
 * Robolectric tests of MainGuestActivity, the feed shown to someone who is not signed in. Posts
 * are written with TestPhone.post and given a q from qAgo, then the screen is launched and its
 * RecyclerView is read through rows() and names(). search() drives the filter sheet that button21
 * opens, and the tests check how the chosen genre, language and "unfound only" options narrow the
 * list. Other tests cover: being sent from MainActivity to the feed with an anonymous sign-in, the
 * eight-post limit, the sign-in dialog that guest actions open, a clip that fails to load, and the
 * time-since label.
 */
package dorian.appotheose.com.musicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The guest feed reached with nobody signed in, its list, its search sheet, its guest dialog. */
@RunWith(RobolectricTestRunner.class)
public class GuestFeedTest {

    @Before
    public void setUp() throws Exception {
        // A reset store and signed-out auth let each test see only the posts it writes itself.
        TestPhone.reset();
    }

    /** q of a post written the given number of seconds ago: yyyyMMddHHmmss in GMT+01. */
    static long qAgo(long seconds) {
        // The fields run from year down to second at fixed widths, so reading the digits as a long
        // gives a number that grows with time; qAgo(60) is the q of one minute before now.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        // The fixed GMT+01 zone makes q the same whatever the machine's zone is.
        format.setTimeZone(TimeZone.getTimeZone("GMT+01"));
        return Long.parseLong(format.format(new Date(System.currentTimeMillis() - seconds * 1000)));
    }

    /** The rows as they show on the screen, top first. */
    static List<View> rows(Activity activity) {
        // TestPhone.rows returns the rows in screen order, so index 0 is the top row, which is the
        // newest post.
        return TestPhone.rows((RecyclerView) activity.findViewById(R.id.recycler_view));
    }

    static List<String> names(Activity activity) {
        List<String> names = new ArrayList<>();
        for (View row : rows(activity)) {
            names.add(TestPhone.text(row, R.id.textView3));
        }
        return names;
    }

    /** Opens the search sheet with the genre chip, presses the given sheet views, closes the sheet. */
    static void search(Activity guest, int... ids) {
        // Each call opens a new sheet and takes it as the latest dialog, so the chosen ids must be
        // views inside that sheet.
        guest.findViewById(R.id.button21).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        for (int id : ids) {
            sheet.findViewById(id).performClick();
        }
        // Idling after the dismiss lets the feed rebuild before the caller reads names().
        sheet.dismiss();
        TestPhone.idle();
    }

    @Test
    public void startWithNobodySignedInReachesGuestFeed() {
        // With nobody signed in, MainActivity must start the guest feed, and an anonymous user
        // must exist afterwards.
        MainActivity main = TestPhone.launch(MainActivity.class);
        MainGuestActivity guest = TestPhone.follow(main, MainGuestActivity.class);

        assertNotNull("anonymous sign-in", FirebaseAuth.getInstance().getCurrentUser());
        // With no posts, the empty-feed text shows and the loading bar is gone.
        assertEquals(View.VISIBLE, guest.findViewById(R.id.textView32).getVisibility());
        assertEquals(View.GONE, guest.findViewById(R.id.progressBar10).getVisibility());
        // Both filter buttons start on "All", the genre button21 and the language button35.
        assertEquals("All", TestPhone.text(guest.getWindow().getDecorView(), R.id.button21));
        assertEquals("All", TestPhone.text(guest.getWindow().getDecorView(), R.id.button35));
    }

    @Test
    public void guestFeedListsTheEightNewestPostsNewestFirst() {
        // written out of order: the list follows q, not the order of writing nor the keys
        int[] minutesAgo = {30, 90, 10, 70, 20, 100, 40, 80, 60, 50};
        for (int i = 0; i < minutesAgo.length; i++) {
            // Each name holds its age in minutes, so the expected order can be checked at a
            // glance.
            TestPhone.post("p" + i, "other", "m" + minutesAgo[i], "rap", "english", 0, qAgo(minutesAgo[i] * 60L));
        }

        MainGuestActivity guest = TestPhone.launch(MainGuestActivity.class);

        assertEquals(View.VISIBLE, guest.findViewById(R.id.recycler_view).getVisibility());
        assertEquals(View.GONE, guest.findViewById(R.id.textView32).getVisibility());
        // Ten posts are written but only eight are shown; the two oldest, 90 and 100 minutes old,
        // are left out.
        assertEquals(Arrays.asList("m10", "m20", "m30", "m40", "m50", "m60", "m70", "m80"), names(guest));
    }

    @Test
    public void searchSheetFiltersByGenreLanguageAndUnfound() {
        TestPhone.post("a", "other", "rapEnOpen", "rap", "english", 0, qAgo(60));
        TestPhone.post("b", "other", "rapEnSolved", "rap", "english", 1, qAgo(120));
        TestPhone.post("c", "other", "rapFr", "rap", "france", 0, qAgo(180));
        TestPhone.post("d", "other", "popEn", "pop", "english", 0, qAgo(240));
        MainGuestActivity guest = TestPhone.launch(MainGuestActivity.class);
        View screen = guest.getWindow().getDecorView();
        // All four posts show before any filter is chosen.
        assertEquals(4, names(guest).size());

        // The comment is added after the list is built, so the count shown for each row must
        // follow the database.
        TestPhone.posts().child("c/Comment/c1/text").setValue("a song");
        search(guest, R.id.button7); // rap
        assertEquals("Rap", TestPhone.text(screen, R.id.button21));
        assertEquals(Arrays.asList("rapEnOpen", "rapEnSolved", "rapFr"), names(guest));
        // each row shows its own post's counts: rapFr, the oldest, is the bottom row
        assertEquals("0", TestPhone.text(rows(guest).get(0), R.id.textView_com));
        // The bottom row is rapFr, the post that got the comment, and shows 1; the top row shows
        // 0.
        assertEquals("1", TestPhone.text(rows(guest).get(2), R.id.textView_com));

        // The rap choice from the earlier sheet stays, and button25 adds English, which drops
        // rapFr.
        search(guest, R.id.button25); // rap + english
        assertEquals("English", TestPhone.text(screen, R.id.button35));
        assertEquals(Arrays.asList("rapEnOpen", "rapEnSolved"), names(guest));

        guest.findViewById(R.id.button21).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((Chip) sheet.findViewById(R.id.chip2)).setChecked(true); // unfound only
        sheet.dismiss();
        TestPhone.idle();
        // rapEnSolved has a status of 1, so unfound-only removes it.
        assertEquals(Arrays.asList("rapEnOpen"), names(guest));

        // button6 resets the genre to all; English and unfound-only stay, so popEn comes back
        // after rapEnOpen, the newer post.
        search(guest, R.id.button6); // all genres, english, unfound only
        assertEquals(Arrays.asList("rapEnOpen", "popEn"), names(guest));
    }

    @Test
    public void postActionsAndRecordButtonOpenTheGuestDialog() {
        TestPhone.post("a", "other", "someone", "rap", "english", 0, qAgo(60));
        MainGuestActivity guest = TestPhone.launch(MainGuestActivity.class);
        View row = rows(guest).get(0);

        // A like from a guest opens a dialog instead of liking, and its button40 starts
        // LoginActivity.
        row.findViewById(R.id.rl_like).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.button40).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(guest).getNextStartedActivity().getComponent().getClassName());

        // The record button opens a second, new dialog, and its button41 starts SignUpActivity.
        guest.findViewById(R.id.floatingActionButton).performClick();
        Dialog second = ShadowDialog.getLatestDialog();
        assertTrue(second != dialog && second.isShowing());
        second.findViewById(R.id.button41).performClick();
        Intent next = shadowOf(guest).getNextStartedActivity();
        assertEquals(SignUpActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void clipThatCannotBeLoadedInTheListStartsNoPlayer() throws Exception {
        TestPhone.post("a", "other", "someone", "rap", "english", 0, qAgo(60));
        MainGuestActivity guest = TestPhone.launch(MainGuestActivity.class);
        View play = rows(guest).get(0).findViewById(R.id.imageButtonplaypause);
        AdapterCompressedGuest adapter = (AdapterCompressedGuest) ((RecyclerView) guest.findViewById(R.id.recycler_view)).getAdapter();
        // The clip address comes from the adapter's sreste plus "Audio/" and the post key "a", and
        // loading it throws.
        ShadowMediaPlayer.addException(DataSource.toDataSource(adapter.sreste + "Audio/a"), new IOException("unreachable"));
        play.performClick();
        // This polls the adapter's wait bar the same way, for up to about five seconds, idling on
        // each round.
        for (int i = 0; i < 500 && adapter.pg_bar_wait.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            TestPhone.idle();
        }
        // No player is kept and the row's play button is visible again.
        assertNull(adapter.player);
        assertEquals(View.VISIBLE, play.getVisibility());
    }

    @Test
    public void rowShowsTimeSinceItsPostFromQ() {
        // 320 seconds must read "5 minutes ago" and 10820 seconds "3 hours ago"; the extra 20
        // seconds keep each age clear of a unit boundary while the test runs.
        TestPhone.post("a", "other", "min", "rap", "english", 0, qAgo(5 * 60 + 20));
        TestPhone.post("b", "other", "hours", "rap", "english", 0, qAgo(3 * 3600 + 20));
        TestPhone.post("c", "other", "justnow", "rap", "english", 0, qAgo(20));
        MainGuestActivity guest = TestPhone.launch(MainGuestActivity.class);

        List<String> times = new ArrayList<>();
        for (View row : rows(guest)) {
            times.add(TestPhone.text(row, R.id.textView6));
        }
        // Rows run newest first, so the 20-second post comes first, as "0 minutes ago".
        assertEquals(Arrays.asList("0 minutes ago", "5 minutes ago", "3 hours ago"), times);
    }
}
