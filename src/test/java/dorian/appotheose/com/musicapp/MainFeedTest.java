/*
 * Robolectric tests of MainActivity's feed. Posts are seeded with TestPhone.post, a user signs up
 * through SignUpActivity, filters are picked in the search sheet, and the post ids in the feed's
 * adapter are compared with expected lists. The filter choice is stored in MySharedPref and
 * restored by a new MainActivity. The query size follows S_MAXSEARCH, and subscriptions land in
 * TinyDB under MySubscription. q, signUp and main are also used by the other test classes.
 */
package dorian.appotheose.com.musicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.chip.Chip;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/** The main feed and topic subscription, the merge sort on q, the query limit, the subscription check. */
@RunWith(RobolectricTestRunner.class)
public class MainFeedTest {

    @Before
    public void setUp() throws Exception {
        TestPhone.reset();
    }

    /** q of a post made minutesAgo minutes ago: yyyyMMddHHmmss in GMT+01. */
    static long q(int minutesAgo) {
        // The pattern runs from year down to second, so a larger q is a later time and q values
        // order numerically: q(10) is less than q(5). The minutes are multiplied in long
        // arithmetic, so large counts do not overflow int.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        f.setTimeZone(TimeZone.getTimeZone("GMT+01"));
        return Long.parseLong(f.format(new Date(System.currentTimeMillis() - minutesAgo * 60000L)));
    }

    /** Signs up a fresh user through SignUpActivity (which then starts MainActivity). */
    static SignUpActivity signUp(String pseudo) {
        SignUpActivity signUp = TestPhone.launch(SignUpActivity.class);
        // A random email makes every call a new account, so several users can sign up in one test.
        TestPhone.type(signUp, R.id.editTextNumberEmail, UUID.randomUUID() + "@mail.test");
        TestPhone.type(signUp, R.id.editTextNumberPassword, "secret1");
        TestPhone.type(signUp, R.id.editTextNumberPseudo, pseudo);
        signUp.findViewById(R.id.button_signup).performClick();
        TestPhone.idle();
        return signUp;
    }

    /** Signs up a fresh user and follows to MainActivity. */
    static MainActivity main(String pseudo) {
        return TestPhone.follow(signUp(pseudo), MainActivity.class);
    }

    /** The PIDs in the list, from the bottom row to the top row (the layout is reversed). */
    static List<String> rows(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        List<String> pids = new ArrayList<>();
        AdapterCompressedGuest adapter = (AdapterCompressedGuest) list.getAdapter();
        // No adapter yet, or a hidden list, counts as showing no posts.
        if (adapter == null || list.getVisibility() != View.VISIBLE) {
            return pids;
        }
        // Ids come from the adapter in item order, not from the attached views, so rows off screen
        // count too.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            pids.add(adapter.getItem(i).getPID());
        }
        return pids;
    }

    static View sheet(MainActivity activity) {
        // R.id.button opens the search sheet dialog. The root view of its button5 is returned, so
        // the filter buttons, chips and subscribe button can all be found from it.
        activity.findViewById(R.id.button).performClick();
        TestPhone.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.button5).getRootView();
    }

    static void search(MainActivity activity, int... buttons) {
        View sheet = sheet(activity);
        for (int id : buttons) {
            // Filter buttons are pressed in the given order, then button5 runs the search.
            sheet.findViewById(id).performClick();
        }
        sheet.findViewById(R.id.button5).performClick();
        TestPhone.idle();
    }

    @Test
    public void feedFiltersByGenreLanguageBothAndUnfoundRefreshesAndKeepsFilters() throws Exception {
        TestPhone.post("A", "other", "bob", "rap", "english", 0, q(40));
        TestPhone.post("B", "other", "bob", "rap", "france", 0, q(30));
        TestPhone.post("C", "other", "bob", "pop", "english", 1, q(20));
        TestPhone.post("D", "other", "bob", "pop", "france", 0, q(10));
        MainActivity main = main("me");
        String uid = FirebaseAuth.getInstance().getUid();
        // Rows run oldest first, from A at q(40) to D at q(10).
        assertEquals(Arrays.asList("A", "B", "C", "D"), rows(main));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.imageView_rouge).getVisibility());
        // The red dot stays invisible until the user's notif counter is written, here with 2.
        TestPhone.users().child(uid).child("notif").setValue(2);
        TestPhone.idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.imageView_rouge).getVisibility());

        search(main, R.id.button7);                       // rap, all languages
        assertEquals(Arrays.asList("A", "B"), rows(main));
        search(main, R.id.button25);                      // rap, english
        assertEquals(Arrays.asList("A"), rows(main));
        search(main, R.id.button6);                       // all genres, english
        assertEquals(Arrays.asList("A", "C"), rows(main));
        search(main, R.id.chip2);                         // unfound only
        assertEquals(Arrays.asList("A"), rows(main));
        assertEquals("English", ((Button) main.findViewById(R.id.button35)).getText().toString());

        // The last filter choice is saved under these three keys, which the relaunch below reads
        // back.
        SharedPreferences prefs = main.getSharedPreferences("MySharedPref", Context.MODE_PRIVATE);
        assertEquals(0, prefs.getInt("S_STYLE", -1));
        assertEquals(1, prefs.getInt("S_LANGUE", -1));
        assertTrue(prefs.getBoolean("S_B_UNFOUND", false));

        // E is a newer rock post in english. The kept filters let it through once the feed is
        // refreshed.
        TestPhone.post("E", "other", "bob", "rock", "english", 0, q(5));
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeContainer);
        // The private mListener field of SwipeRefreshLayout is read by reflection, so onRefresh
        // runs as it would after a pull.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        TestPhone.idle();
        assertEquals(Arrays.asList("A", "E"), rows(main));

        // A new MainActivity shows the same rows, the same language label and a checked chip2, all
        // from the saved filters.
        MainActivity again = TestPhone.launch(MainActivity.class);
        assertEquals(Arrays.asList("A", "E"), rows(again));
        assertEquals("English", ((Button) again.findViewById(R.id.button35)).getText().toString());
        assertTrue(((Chip) sheet(again).findViewById(R.id.chip2)).isChecked());
    }

    @Test
    public void mergeSortOrdersByQKeepingTiesAndAllQueryHonoursTheLimit() {
        long tie = q(20);
        long[] qs = {q(3), q(50), tie, tie, q(90), q(1), tie};
        for (int i = 0; i < qs.length; i++) {
            // keys k0..k6 in key order; their q are shuffled, with three equal q
            TestPhone.post("k" + i, "other", "bob", "rap", "english", 0, qs[i]);
        }
        TestPhone.posts().child("k4").child("Comment").child("c1").child("text").setValue("a song");
        MainActivity main = main("me");
        search(main, R.id.button25);                      // language query: ordered by le, then key
        // Ascending q gives k4 (q(90)), k1 (q(50)), the three ties k2, k3 and k6 in key order,
        // then k0 (q(3)) and k5 (q(1)). The sort must keep equal q in the order the query returned
        // them.
        assertEquals(Arrays.asList("k4", "k1", "k2", "k3", "k6", "k0", "k5"), rows(main));
        // each row shows its own post's counts: k4, the oldest, is the bottom row
        List<View> shown = TestPhone.rows((RecyclerView) main.findViewById(R.id.recycler_view));
        assertEquals("1", TestPhone.text(shown.get(shown.size() - 1), R.id.textView_com));
        assertEquals("0", TestPhone.text(shown.get(0), R.id.textView_com));

        // Fourteen older pop posts, q(200) to q(213), bring the total to 21.
        for (int i = 0; i < 14; i++) {
            TestPhone.post("n" + (100 + i), "other", "bob", "pop", "france", 0, q(200 + i));
        }
        search(main, R.id.button12);                      // all/all: the 12 newest
        List<String> rows = rows(main);
        // With the limit of 12, the newest twelve are the seven k posts plus n100 to n104. Listed
        // oldest first, n104 (q(204)) heads the list and k5 ends it.
        assertEquals(12, rows.size());
        assertEquals("n104", rows.get(0));
        assertEquals("k5", rows.get(11));

        // commit writes the limit before the relaunch reads it. With 3, the all/all filter keeps
        // k6, k0 and k5; k6 is the last of the three ties by key.
        main.getSharedPreferences("MySharedPref", Context.MODE_PRIVATE).edit().putInt("S_MAXSEARCH", 3).commit();
        assertEquals(Arrays.asList("k6", "k0", "k5"), rows(TestPhone.launch(MainActivity.class)));
    }

    @Test
    public void subscribeThenUnsubscribeFlipsLabelAndStoredList() {
        MainActivity main = main("me");
        View sheet = sheet(main);
        Button subscribe = sheet.findViewById(R.id.button38);
        // The subscribe button stays invisible until a filter is picked. Its labels are compared
        // exactly as shown, spelling included.
        assertEquals(View.INVISIBLE, subscribe.getVisibility());
        sheet.findViewById(R.id.button7).performClick();          // rap
        assertEquals("Subscirbe to Rap", subscribe.getText().toString());
        subscribe.performClick();
        assertEquals("Unsubscirbe to Rap", subscribe.getText().toString());
        // The stored list starts with "cc". Subscribing appends "rap", and unsubscribing removes
        // only that entry.
        assertEquals(Arrays.asList("cc", "rap"), new TinyDB(main).getListString("MySubscription"));
        subscribe.performClick();
        assertEquals("Subscirbe to Rap", subscribe.getText().toString());
        assertEquals(Arrays.asList("cc"), new TinyDB(main).getListString("MySubscription"));
    }

    @Test
    public void aGenreOrALanguageSubscriptionAloneMatchesThePair() {
        // A stored genre or language alone makes the button offer unsubscribing for any pair that
        // contains it. A pair matching neither offers subscribing.
        MainActivity main = main("me");
        View sheet = sheet(main);
        Button subscribe = sheet.findViewById(R.id.button38);
        sheet.findViewById(R.id.button7).performClick();          // rap
        subscribe.performClick();
        sheet.findViewById(R.id.button25).performClick();         // rap-english: rap alone matches
        assertEquals("Unsubscirbe to Rap-English", subscribe.getText().toString());
        sheet.findViewById(R.id.button8).performClick();          // pop-english: nothing matches
        assertEquals("Subscirbe to Pop-English", subscribe.getText().toString());
        sheet.findViewById(R.id.button6).performClick();          // english
        subscribe.performClick();
        sheet.findViewById(R.id.button8).performClick();          // pop-english: english alone matches
        assertEquals("Unsubscirbe to Pop-English", subscribe.getText().toString());
        sheet.findViewById(R.id.button18).performClick();         // pop-french
        assertEquals("Subscirbe to Pop-French", subscribe.getText().toString());
        // Only the single entries were stored, in the order subscribed; no pair was added.
        assertEquals(Arrays.asList("cc", "rap", "english"), new TinyDB(main).getListString("MySubscription"));
    }
}
