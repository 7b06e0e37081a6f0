/*
 * Turns incoming push data messages into local notifications. onMessageReceived reads pseudo,
 * genre, langue and UID from the data map and turns genre and langue from index strings into
 * string resource ids through lookupResource and the two tables. It drops the message if any of
 * those three lookups yields null. A message whose UID matches the signed-in user's stops there;
 * any other goes to sendNotification, which sets up a channel on API 26 and later and posts a
 * notification that opens MainActivity.
 */
package dorian.appotheose.com.musicapp.Notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import dorian.appotheose.com.musicapp.MainActivity;
import dorian.appotheose.com.musicapp.R;

import java.util.Map;
import java.util.Objects;

public class MyFirebaseMessagingService extends FirebaseMessagingService {


    /**
     * Indexed by the message's genre value: 16 entries, so only 0 to 15 resolve to a label.
     */
    Integer[] list_genre = new Integer[]{
            R.string.s_all, R.string.s_rap, R.string.s_pop, R.string.s_rock, R.string.s_bandeoriginal,
            R.string.s_techno, R.string.s_randb, R.string.s_punk, R.string.s_house, R.string.s_electro,
            R.string.s_country, R.string.s_indierock, R.string.s_latine, R.string.s_classical, R.string.s_kpop,
            R.string.s_other
    };
    /**
     * Indexed by the message's langue value: 10 entries, so only 0 to 9 resolve.
     */
    Integer[] list_langue = new Integer[]{
            R.string.s_all, R.string.s_english, R.string.s_germany ,R.string.s_italy, R.string.s_france,
            R.string.s_japan,R.string.s_russia, R.string.s_china, R.string.s_dutch, R.string.s_other
    };

    public MyFirebaseMessagingService() {

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A message with an empty data map produces no notification.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            String pseudo = data.get("pseudo");
            Integer genre = lookupResource(list_genre, data.get("genre"));
            Integer langue = lookupResource(list_langue, data.get("langue"));
            String uid = data.get("UID");
            // pseudo is not required; a missing one ends up in the title as the text null through
            // string concatenation.
            if (genre == null || langue == null || uid == null) {
                return;
            }

            // Skip notifications sent by the current user
            if (!uid.equals(FirebaseAuth.getInstance().getUid())) {
                // When nobody is signed in getUid returns null, equals is false, and the
                // notification is shown.
                sendNotification(pseudo, genre, langue);

            }
        }
    }

    /**
     * Maps an index string to the table entry or null: for list_genre, "3" gives s_rock, while
     * "16", "-1", "abc" and null all give null.
     */
    private static Integer lookupResource(Integer[] values, String index) {
        if (index == null) {
            return null;
        }
        try {
            int i = Integer.parseInt(index);
            return (i >= 0 && i < values.length) ? values[i] : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void sendNotification(String pseudo, Integer genre, Integer langue) {
        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already in the task, the activities above it are closed instead of
        // stacking another copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        int color =  getResources().getColor(R.color.colorPrimary);
        // No initial delay, then a single 250 ms vibration.
        long[] pattern = { 0, 250};

        // Channels exist only from API 26; re-creating the same channel id on later messages does
        // not change its light or vibration settings after the first time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("my_channel_id", "My Channel", NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setVibrationPattern(pattern);
            channel.setLightColor(color);
            notificationManager.createNotificationChannel(channel);
        }
            // A fixed id makes each new notification replace the one already shown instead of
            // adding another.
            int id = 0;
            NotificationCompat.Builder notificationBuilder;

            // The text joins s_genrepp, the genre label, s_languepp and the langue label with no
            // separator of its own; the channel id must match the one created above.
            notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.logonotif)
                    .setContentTitle(pseudo + " " + getResources().getString(R.string.s_needshelps))
                    .setContentText(getResources().getString(R.string.s_genrepp) + getResources().getString(genre) +
                            getResources().getString(R.string.s_languepp) + getResources().getString(langue))
                    .setAutoCancel(true)
                    .setSound(defaultSound)
                    .setChannelId("my_channel_id")
                    .setContentIntent(pendingIntent);

            notificationManager.notify(id, notificationBuilder.build());

    }
}
