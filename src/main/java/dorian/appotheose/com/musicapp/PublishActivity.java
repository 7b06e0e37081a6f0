/*
 * Publishes a clip the user has uploaded. The URL_DOWNL extra is the clip's address; the play
 * button loads it through LoadingTaskDownDeux and then toggles pause and resume. publish turns the
 * two spinner positions into tags, writes one PostCompressed under a new id to both post
 * databases, and increments the user's nb_post. It then sends one FCM message per matching topic
 * through APIService and closes the screen. The four arrays must keep the same order, because a
 * spinner position indexes all of them.
 */
package dorian.appotheose.com.musicapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;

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
import java.util.List;
import java.util.UUID;

import dorian.appotheose.com.musicapp.Notifications.APIService;
import dorian.appotheose.com.musicapp.Notifications.Client;
import dorian.appotheose.com.musicapp.Notifications.Data;
import dorian.appotheose.com.musicapp.Notifications.MyReponse;
import dorian.appotheose.com.musicapp.Notifications.Sender;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Opened by MainActivity with the uploaded clip's URL_DOWNL: plays the clip back, and publishes it
 * with a genre, a language and a description to both post databases, then notifies the topics.
 */
public class PublishActivity extends AppCompatActivity {

    ImageButton im_play;
    ProgressBar pg_circle, pg_bar;
    MediaPlayer player;
    /**
     * Null until the first tap; it is never reset, so later taps only pause or resume.
     */
    private LoadingTaskDownDeux loadingTask;

    private Spinner sp_genre, sp_langue;
    private EditText ed_description;
    private String url_down, user_UID;
    /**
     * Stays 1 if the level read has not answered before publish; it is stored in the post.
     */
    private int level_user = 1;

    DatabaseReference refuser, refpost_compressed, refpostlast;

    // Same order as MainActivity's lists, so an index is a tag, a label and a message value alike.
    final String[] list_taggenre = {"all","rap","pop","rock","bo","techno","randb","punk","house","electro","country","indierock","latine","classical","kpop","other" };
    /**
     * 16 genre entries matching the 16 tags; index 0 is "all" in both arrays.
     */
    final Integer[] list_genre =  {R.string.s_all,R.string.s_rap,R.string.s_pop,R.string.s_rock,R.string.s_bandeoriginal,R.string.s_techno,R.string.s_randb,R.string.s_punk,R.string.s_house,R.string.s_electro,R.string.s_country,R.string.s_indierock,R.string.s_latine,R.string.s_classical,R.string.s_kpop,R.string.s_other};
    /**
     * 10 language entries matching list_taglangue, again with "all" at 0.
     */
    final Integer[] list_langue =  { R.string.s_all, R.string.s_english, R.string.s_germany, R.string.s_italy, R.string.s_france,R.string.s_japan, R.string.s_russia, R.string.s_china, R.string.s_dutch, R.string.s_other};
    final String[] list_taglangue={ "all","english","germany","italy","france","japan","russia","china","dutch","other"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        url_down = getIntent().getStringExtra("URL_DOWNL");
        user_UID = FirebaseAuth.getInstance().getCurrentUser().getUid();

        refuser = FirebaseDatabase.getInstance().getReference("Users");
        refpost_compressed = FirebaseDatabase.getInstance("https://your-posts-compressed-database.firebaseio.com/").getReference("Posts");
        refpostlast = FirebaseDatabase.getInstance("https://your-lastpost-database.firebaseio.com/").getReference("Posts");

        im_play = (ImageButton) findViewById(R.id.imageButton_play);
        pg_circle = (ProgressBar) findViewById(R.id.progressBar_circle);
        pg_bar = (ProgressBar) findViewById(R.id.progressBar_song);
        sp_genre = (Spinner) findViewById(R.id.spinner_genre);
        sp_langue = (Spinner) findViewById(R.id.spinner_langue);
        ed_description = (EditText) findViewById(R.id.editTextDescription);
        Button bt_publish = (Button) findViewById(R.id.button_publish);

        // The spinners list the labels in array order, so getSelectedItemPosition() is an index
        // into the tag arrays.
        sp_genre.setAdapter(labels(list_genre));
        sp_langue.setAdapter(labels(list_langue));

        refuser.child(user_UID).child("level").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue(Integer.class) != null) {
                    level_user = dataSnapshot.getValue(Integer.class);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });

        // The first tap loads and starts the clip; later taps pause and resume it, as the rows do.
        im_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loadingTask == null) {
                    loadingTask = new LoadingTaskDownDeux(PublishActivity.this);
                    loadingTask.execute(url_down);
                } else if (player != null) {
                    if (player.isPlaying()) {
                        player.pause();
                        im_play.setImageResource(R.drawable.ic_play);
                    } else {
                        player.start();
                        im_play.setImageResource(R.drawable.ic_pause);
                        loadingTask.change_progress_bar();
                    }
                }
            }
        });

        bt_publish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Positions are passed as they are; publish maps them to tags itself.
                publish(sp_genre.getSelectedItemPosition(), sp_langue.getSelectedItemPosition(), ed_description.getText().toString());
            }
        });
    }

    private ArrayAdapter<String> labels(Integer[] ids) {
        List<String> list = new ArrayList<>();
        for (Integer id : ids) {
            // Each resource id is resolved to text in the current locale.
            list.add(getResources().getString(id));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private void publish(final int genre, final int langue, String description) {
        // Without a description nothing is written and the screen stays open.
        if (TextUtils.isEmpty(description)) {
            ed_description.setError("Required.");
            return;
        }
        String pseudo = getSharedPreferences("MySharedPref", Context.MODE_PRIVATE).getString("S_Pseudo", "");
        // A random post id; the same id keys the post in both databases, so CommentActivity can
        // find it in either one.
        String PID = UUID.randomUUID().toString();
        PostCompressed post = new PostCompressed(PID, url_down, pseudo, list_taggenre[genre], list_taglangue[langue],
                user_UID, description, level_user, 0, 0, AdapterCompressedGuest.get_a_fromdate());
        // The whole object is written to both databases; CommentActivity later mirrors comments
        // and the solved flag into the second only while the post is still there.
        refpost_compressed.child(PID).setValue(post);
        refpostlast.child(PID).setValue(post);

        // Transaction, so concurrent increments are not lost; a missing count becomes 1.
        refuser.child(user_UID).child("nb_post").runTransaction(new Transaction.Handler() {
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

        SharedPreferences sharedPref = getSharedPreferences("MySharedPref", Context.MODE_PRIVATE);
        // The FCM base URL comes from preferences, with the standard host when none is stored.
        APIService apiService = Client.getClient(sharedPref.getString("S_FCM_URL", "https://fcm.googleapis.com/")).create(APIService.class);
        // Data carries the spinner indices, not the tag strings.
        Data data = new Data(pseudo, genre, langue, user_UID);
        // Topics are named as MainActivity subscribes to them.
        for (String topic : topics(genre, langue)) {
            // The responses are ignored: a failed send is not retried or reported.
            apiService.sendNotification(new Sender(data, "/topics/" + topic)).enqueue(new Callback<MyReponse>() {
                @Override
                public void onResponse(Call<MyReponse> call, Response<MyReponse> response) {
                }
                @Override
                public void onFailure(Call<MyReponse> call, Throwable t) {
                }
            });
        }
        // Closes right after issuing the writes and sends, without waiting for any of them to
        // finish.
        finish();
    }

    /**
     * The genre tag, the language tag and "genre-language", each only when its parts are not "all".
     */
    List<String> topics(int genre, int langue) {
        // Example: genre 1 and langue 1 give "rap", "english" and "rap-english"; genre 0 with
        // langue 4 gives only "france"; both 0 give an empty list, so no message is sent.
        List<String> topics = new ArrayList<>();
        if (genre != 0) {
            topics.add(list_taggenre[genre]);
        }
        if (langue != 0) {
            topics.add(list_taglangue[langue]);
        }
        if (genre != 0 && langue != 0) {
            topics.add(list_taggenre[genre] + "-" + list_taglangue[langue]);
        }
        return topics;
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
