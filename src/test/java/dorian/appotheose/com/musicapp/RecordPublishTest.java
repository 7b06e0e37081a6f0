/*
 * Drives the record and publish flow under Robolectric: a user is signed up through TestPhone, the
 * floating button is held while a clip file is written, and the PublishActivity that opens is
 * filled in and submitted. Before each test, TestPhone.reset runs, fcm is started and its base URL
 * is stored in the app's preferences, so the app's topic sends can be read back from fcm.bodies.
 * Database effects are checked with TestPhone.read on the post, last-post and user references. The
 * receiving side is checked by passing RemoteMessage bundles straight to
 * MyFirebaseMessagingService.
 */
package dorian.appotheose.com.musicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import dorian.appotheose.com.musicapp.Notifications.MyFirebaseMessagingService;
import fcm.FcmSendStandIn;

/** Record and upload, publish, receiving a topic message, and the topics of a publish. */
@RunWith(RobolectricTestRunner.class)
public class RecordPublishTest {
    /**
     * Arbitrary bytes that play the microphone's output; the first test downloads the uploaded URL
     * and requires exactly these bytes back.
     */
    private static final byte[] CLIP = "3gp clip as the microphone wrote it".getBytes(StandardCharsets.UTF_8);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started in setUp and stopped in tearDown, so each test sees only the FCM request bodies of
     * its own publishes.
     */
    private final FcmSendStandIn fcm = new FcmSendStandIn();
    /**
     * Set by signedIn or by the receive test, then compared with the UID the app writes into posts
     * and messages.
     */
    private String uid;

    @Before
    public void setUp() throws Exception {
        TestPhone.reset();
        fcm.start();
        // commit, rather than apply, stores S_FCM_URL in MySharedPref before any activity is
        // launched, so the test's FCM sends go to fcm's URL.
        app.getSharedPreferences("MySharedPref", Context.MODE_PRIVATE).edit().putString("S_FCM_URL", fcm.baseUrl()).commit();
    }

    @After
    public void tearDown() {
        fcm.stop();
    }

    /** Signs up a new user and opens the MainActivity that sign-up starts. */
    private MainActivity signedIn() {
        // The random address makes each call create a new account, so sign-up cannot clash with an
        // email already registered in the shared auth state.
        uid = TestPhone.signUp("rec" + UUID.randomUUID() + "@test.com", "secret1", "Singer");
        // Sign-up only starts MainActivity; the test has to launch it itself from the captured
        // intent.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return TestPhone.launch(MainActivity.class, next);
    }

    /** Presses the FAB for holdMs while the microphone fills the recorder's file; returns the activity started, if any. */
    private Intent record(MainActivity main, long holdMs) throws Exception {
        // Granted before the press, as recording needs RECORD_AUDIO.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        View fab = main.findViewById(R.id.floatingActionButton);
        fab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Written between press and release, as the microphone would fill it, so the upload after
        // the release carries CLIP.
        Files.write(new File(main.getExternalCacheDir(), "audiorecordtest.3gp").toPath(), CLIP);
        // Advancing the main looper by holdMs is what makes the press long or short: in these
        // tests 1000 and 1500 ms start nothing, while 2500 ms opens PublishActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        // The up event's time equals holdMs because the down event was stamped 0.
        fab.dispatchTouchEvent(MotionEvent.obtain(0, holdMs, MotionEvent.ACTION_UP, 5, 5, 0));
        TestPhone.idle();
        // Null when the press was too short to publish.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Indexes are spinner positions; position 0 is "all" and sends no topic for that field, as
     * publishNotifiesOnlyTheChosenTopics shows.
     */
    private PublishActivity publish(Intent intent, int genre, int langue, String description) {
        PublishActivity activity = TestPhone.launch(PublishActivity.class, intent);
        ((Spinner) activity.findViewById(R.id.spinner_genre)).setSelection(genre);
        ((Spinner) activity.findViewById(R.id.spinner_langue)).setSelection(langue);
        TestPhone.type(activity, R.id.editTextDescription, description);
        activity.findViewById(R.id.button_publish).performClick();
        // Idling runs the database writes and posted work of the publish click before the caller
        // goes on.
        TestPhone.idle();
        return activity;
    }

    /** The FCM bodies once at least n arrived, after a short wait for any extra one. */
    private List<String> bodies(int n) throws InterruptedException {
        // Polls for at most 10 seconds, idling the main looper every 20 ms because the sends may
        // wait on posted work.
        long end = System.currentTimeMillis() + 10000;
        while (fcm.bodies().size() < n && System.currentTimeMillis() < end) {
            TestPhone.idle();
            Thread.sleep(20);
        }
        // The extra 300 ms lets a surplus send arrive, so the callers' exact-count asserts can
        // catch it.
        Thread.sleep(300);
        return fcm.bodies();
    }

    /**
     * Renders a moment as the digits yyyyMMddHHmmss in GMT+01, so a larger number is a later time;
     * the test expects the post's q field in this form and bounds it by values taken just before
     * and after the publish.
     */
    private static long q(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("GMT+01"));
        return Long.parseLong(format.format(new Date(millis)));
    }

    @Test
    public void longPressRecordsUploadsAndOpensPublish_shortPressOnlyWarns() throws Exception {
        MainActivity main = signedIn();

        // A 1000 ms hold starts no activity and only shows the toast.
        assertNull(record(main, 1000));
        assertEquals("Not long enough, Long press is required", ShadowToast.getTextOfLatestToast());
        // Pressed again at once: the first press's timer is over and does not count for this one.
        assertNull(record(main, 1500));

        // At 2500 ms the clip is uploaded and PublishActivity receives its download URL as the
        // extra URL_DOWNL.
        Intent next = record(main, 2500);
        assertEquals(PublishActivity.class.getName(), next.getComponent().getClassName());
        String url = next.getStringExtra("URL_DOWNL");
        // The URL points at a local server under Audio/ followed by a 36-character lowercase UUID.
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/Audio/[0-9a-f-]{36}"));
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(Arrays.equals(CLIP, in.readAllBytes()));
        }
    }

    @Test
    public void publishPlaysWritesPostCountsItAndNotifiesThreeTopics() throws Exception {
        Intent intent = record(signedIn(), 2500);
        String url = intent.getStringExtra("URL_DOWNL");
        // Registers a 5000 ms duration for the clip's URL with the shadow media player, so that
        // source can be prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 0));
        PublishActivity activity = TestPhone.launch(PublishActivity.class, intent);
        activity.findViewById(R.id.imageButton_play).performClick();
        // Waits up to about 5 s (500 rounds of 10 ms, idling each round) for the play click to
        // create the player.
        for (int i = 0; i < 500 && activity.player == null; i++) {
            Thread.sleep(10);
            TestPhone.idle();
        }
        assertNotNull("the clip never loaded", activity.player);
        assertTrue(activity.player.isPlaying());
        assertEquals(View.VISIBLE, activity.im_play.getVisibility());

        ((Spinner) activity.findViewById(R.id.spinner_genre)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.spinner_langue)).setSelection(1);
        // Publishing with an empty description must set the field's error and write no post.
        activity.findViewById(R.id.button_publish).performClick();
        TestPhone.idle();
        assertEquals("Required.", ((EditText) activity.findViewById(R.id.editTextDescription)).getError().toString());
        assertEquals(0, TestPhone.read(TestPhone.posts()).getChildrenCount());

        // q only has to lie between these two bounds, so a publish that crosses a second boundary
        // still passes.
        long before = q(System.currentTimeMillis());
        TestPhone.type(activity, R.id.editTextDescription, "a catchy chorus");
        activity.findViewById(R.id.button_publish).performClick();
        TestPhone.idle();
        long after = q(System.currentTimeMillis());

        DataSnapshot posts = TestPhone.read(TestPhone.posts());
        assertEquals(1, posts.getChildrenCount());
        DataSnapshot post = posts.getChildren().iterator().next();
        String pid = post.getKey();
        assertEquals(pid, post.child("pid").getValue());
        assertEquals(url, post.child("link").getValue());
        assertEquals("Singer", post.child("np").getValue());
        // Spinner position 1 is stored as the names rap and english, while the FCM data checked
        // below carries the indexes 1 and 1.
        assertEquals("rap", post.child("ge").getValue());
        assertEquals("english", post.child("le").getValue());
        assertEquals(uid, post.child("idp").getValue());
        assertEquals("a catchy chorus", post.child("d").getValue());
        assertEquals(1L, post.child("lp").getValue());
        assertEquals(0L, post.child("s").getValue());
        long q = (Long) post.child("q").getValue();
        assertTrue(q + " in [" + before + "," + after + "]", q >= before && q <= after);
        // The last-posts database must hold an identical copy under the same pid.
        assertEquals(post.getValue(), TestPhone.read(TestPhone.lastPosts().child(pid)).getValue());
        assertEquals(1L, TestPhone.read(TestPhone.users().child(uid).child("nb_post")).getValue());
        assertTrue(activity.isFinishing());

        Set<String> topics = new HashSet<>();
        // Waits for three bodies; each must carry the publisher's pseudo, the genre and language
        // indexes, and the uid.
        for (String body : bodies(3)) {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            topics.add(json.get("to").getAsString());
            JsonObject data = json.getAsJsonObject("data");
            assertEquals("Singer", data.get("pseudo").getAsString());
            assertEquals(1, data.get("genre").getAsInt());
            assertEquals(1, data.get("langue").getAsInt());
            assertEquals(uid, data.get("UID").getAsString());
        }
        // With both fields chosen, the sends go to the genre topic, the language topic and their
        // hyphen-joined pair; the exact count that follows rules out a fourth send.
        assertEquals(new HashSet<>(Arrays.asList("/topics/rap", "/topics/english", "/topics/rap-english")), topics);
        assertEquals(3, fcm.bodies().size());
    }

    /** Rule: a publish notifies the genre topic and the language topic only when chosen ("all" is index 0). */
    @Test
    public void publishNotifiesOnlyTheChosenTopics() throws Exception {
        Intent intent = record(signedIn(), 2500);
        // Three publishes from one recording: nothing chosen, genre only, then language only.
        publish(intent, 0, 0, "no genre, no language");
        publish(intent, 2, 0, "only pop");
        publish(intent, 0, 4, "only french");
        Set<String> topics = new HashSet<>();
        // Only two sends are expected: none for the first publish, and no combined topic when
        // either index is 0.
        List<String> bodies = bodies(2);
        for (String body : bodies) {
            topics.add(JsonParser.parseString(body).getAsJsonObject().get("to").getAsString());
        }
        assertEquals(2, bodies.size());
        // Language position 4 is sent to the topic france.
        assertEquals(new HashSet<>(Arrays.asList("/topics/pop", "/topics/france")), topics);
        // All three posts are written, whatever topics they notify.
        assertEquals(3, TestPhone.read(TestPhone.posts()).getChildrenCount());
    }

    @Test
    public void topicMessageShowsNotification_exceptOwnOrBadIndex() {
        uid = TestPhone.signUp("rcv" + UUID.randomUUID() + "@test.com", "secret1", "Listener");
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Dropped because its UID is the signed-in user's.
        service.onMessageReceived(message("Me", "1", "1", uid));
        // Genre 16, language 10 and genre -1 are out of range, so these messages are dropped
        // without a notification.
        service.onMessageReceived(message("Zoe", "16", "1", "other-uid"));
        service.onMessageReceived(message("Zoe", "1", "10", "other-uid"));
        service.onMessageReceived(message("Zoe", "-1", "1", "other-uid"));
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        // Genre 15 and language 9 are accepted, and both are shown as the s_other text.
        service.onMessageReceived(message("Zoe", "15", "9", "other-uid"));
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        // The title is the sender's pseudo, a space, then s_needshelps; the text joins the genre
        // label, genre name, language label and language name.
        assertEquals("Zoe " + app.getString(R.string.s_needshelps), shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.s_genrepp) + app.getString(R.string.s_other) + app.getString(R.string.s_languepp)
                + app.getString(R.string.s_other), shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /**
     * Carries the same four data keys a publish sends, all as strings.
     */
    private static RemoteMessage message(String pseudo, String genre, String langue, String uid) {
        Bundle bundle = new Bundle();
        bundle.putString("pseudo", pseudo);
        bundle.putString("genre", genre);
        bundle.putString("langue", langue);
        bundle.putString("UID", uid);
        return new RemoteMessage(bundle);
    }
}
