/*
 * Shows a signed-in user a feed of music posts read from Firebase Realtime Database, filtered by a
 * genre and a language chosen in a bottom sheet, and lets the user record a short audio clip by
 * holding a button. A search clears the shared list postInfoobject and refills it from a single
 * read. It then drops posts by the filters, merge-sorts the list by q, fills the three count lists
 * in the same order and hands a copy to a new AdapterCompressedGuest. The adapter reports clicks
 * back here, and the like and dislike handlers toggle per-user entries in two post databases,
 * adjust the author's counter and write notifications. A recording ends on release or after 15
 * seconds, and it is uploaded to Firebase Storage only when it ran past two seconds, after which
 * PublishActivity receives its download URL. Listeners on the user's pseudo and notification count
 * stay attached until onDestroy.
 */
package dorian.appotheose.com.musicapp;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.chip.Chip;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Serves both as the auth-state listener, registered between onStart and onStop, and as the click
 * listener of every adapter built in affiche_recycler_view. The click methods resolve a row
 * through the adapter field, so they always refer to the list shown most recently.
 */
public class MainActivity extends AppCompatActivity  implements FirebaseAuth.AuthStateListener, AdapterCompressedGuest.ClickListener {

    private RecyclerView recyclerView;
    /**
     * Red marker next to the profile icon, shown whenever the notif count read by the listener in
     * onCreate is not zero.
     */
    private ImageView imageView_rouge;
    /**
     * Buttons that show the applied genre and language names; their text changes only when the
     * sheet's apply button is pressed, not when a choice is merely tapped.
     */
    private Button chipgenre,chiplangue;
    /**
     * Progress dialog shown while a recording uploads; it is made non-cancelable so the user waits
     * for the upload to finish.
     */
    private ProgressDialog mProgress;
    /**
     * Text shown instead of the list when a search leaves no posts.
     */
    private TextView tv_empty;
    private ProgressDialog mProgressLoading;
    private SwipeRefreshLayout swipeContainer;
    /**
     * The search sheet built most recently, kept so that a tap while it is showing does not stack
     * a second sheet on top.
     */
    private BottomSheetDialog bottomSheetSearch;

    private CustomDialogClass cdd;
    private Dialog dialog;

    private FirebaseAnalytics mFirebaseAnalytics;
    private AdapterCompressedGuest adapter;

    /**
     * State of the chip in the search sheet; when true, every search removes posts whose S value
     * is 1 before sorting. It is saved under S_B_UNFOUND only by the apply button.
     */
    private boolean b_unfound;

    /**
     * Display names of the applied genre and language, resolved from list_genre and list_langue at
     * the applied indexes.
     */
    private  String s_langue_search,s_genre_search;

    /**
     * Separate database instances: the default one holds Users and Notifs, database_posts_guest
     * holds the Posts queried by genre or language, and databaselastpost holds the Posts used by
     * the all/all search and trimmed by removelastpost.
     */
    FirebaseDatabase databaseprimary,databasesecondary,databaselastpost,database_posts_guest;
    /**
     * refmyuser points at Users/<uid> and is set only when someone is signed in; onDestroy checks
     * it for null before detaching listeners.
     */
    DatabaseReference refuser,refnotif,refmyuser,refpostlast,refpost,refpost_compressed;
    UserInfo userinfo;
    /**
     * Applied search tags, each equal to an entry of list_taggenre or list_taglangue at the
     * applied index; the entry at index 0 of each array means no filter on that field.
     */
    String taggenre,taglangue;
    Long  dateactuelle;
    /**
     * Number of posts the all/all search asks for, read from S_MAXSEARCH with 12 as the default.
     */
    int max_search;

    ProgressBar progressBarcercle;

    /**
     * Non-null only between startRecording and stopRecording; the timer's onFinish relies on this
     * to tell whether a release already stopped the recording.
     */
    private MediaRecorder recorder;
    private StorageReference mStorage;

    /**
     * Path of the single cache file every recording writes to, so each new recording replaces the
     * previous one.
     */
    private String fileName = null;
    private String url_down = null;
    /**
     * UID of the signed-in user; it is the key of this user's entries under each post's nb_like
     * and nb_dislike.
     */
    private String user_UID;
    /**
     * Pseudo cached in preferences by the pseudo listener and reloaded at the start of each
     * search; add_notif_to_user sends it as the notifier.
     */
    private String pseudo;
    /**
     * Set when the timer ended the recording, so the later finger lift does not stop it a second
     * time; each new press resets it.
     */
    private Boolean deja_stop_record=false;
    private CountDownTimer recordTimer;
    /**
     * Kept so onDestroy can detach both persistent listeners from the same references they were
     * added to.
     */
    private ValueEventListener pseudoListener, notifListener;
    private static final String TAG = "EmailPassword";
    //recherche
    int affiche_genre=0;
    /**
     * affiche_genre and affichelangue index the genre and language arrays. Buttons in the sheet
     * change them at once, but they become search tags and are saved only when the apply button is
     * pressed.
     */
    int affichelangue=0;
    /**
     * Parallel with list_genre: the same index gives both the tag used for queries and topics and
     * the displayed string. Both arrays have 16 entries, and index 0 means every genre.
     */
    final String[] list_taggenre = {"all","rap","pop","rock","bo","techno","randb","punk","house","electro","country","indierock","latine","classical","kpop","other" };
    final Integer[] list_genre =  {R.string.s_all,R.string.s_rap,R.string.s_pop,R.string.s_rock,R.string.s_bandeoriginal,R.string.s_techno,R.string.s_randb,R.string.s_punk,R.string.s_house,R.string.s_electro,R.string.s_country,R.string.s_indierock,R.string.s_latine,R.string.s_classical,R.string.s_kpop,R.string.s_other};

    /**
     * Parallel with list_taglangue below, 10 entries each; the language button array in the sheet
     * must follow this order, so for example index 4 is the France entry in all three.
     */
    final Integer[] list_langue =  { R.string.s_all, R.string.s_english, R.string.s_germany, R.string.s_italy, R.string.s_france,R.string.s_japan, R.string.s_russia, R.string.s_china, R.string.s_dutch, R.string.s_other};
    final String[] list_taglangue={ "all","english","germany","italy","france","japan","russia","china","dutch","other"};

    private static final int NB_ENTRE_ADS=9;
    /**
     * Level read once from Users/<uid>/level. It stays 1 when the value is absent and is copied
     * into every notification this user sends.
     */
    private int  level_user=1;
    /**
     * Holds the latest count seen, first from the notif listener and later from the Notifs read in
     * add_notif_to_user.
     */
    private Long nb_notif_for_aaa=1L;
    /**
     * Working list shared by the searches, the merge sort and compte; each search clears it before
     * its read and refills it in the read's callback.
     */
    final List<PostCompressed> postInfoobject= new ArrayList<>();
    private static final float ERREUR_ATTENTE= 0.75f;

    /**
     * Becomes true once a recording runs past two seconds. upload_audio reads it to accept or
     * reject the clip and clears it after an accepted upload.
     */
    private boolean b_plus_de_deux_sec = false;
    /**
     * These counts are read from each post's Comment, nb_like and nb_dislike children, in the
     * order of the list shown (see compte).
     */
    private List<Long> listnbComment = new ArrayList<>();
    private List<Long> listnbLike = new ArrayList<>();
    private List<Long> listnbDislike = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The screen is locked to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        final FirebaseAuth mAuth= FirebaseAuth.getInstance();
        userinfo = new UserInfo();
        databaseprimary = FirebaseDatabase.getInstance();
        databasesecondary = FirebaseDatabase.getInstance("https://your-secondary-database.firebaseio.com/");
        database_posts_guest = FirebaseDatabase.getInstance("https://your-posts-compressed-database.firebaseio.com/");

        refuser = databaseprimary.getReference("Users");
        refnotif = databaseprimary.getReference("Notifs");
        refpost_compressed= database_posts_guest.getReference("Posts");
        databaselastpost = FirebaseDatabase.getInstance("https://your-lastpost-database.firebaseio.com/");

        // Used only to log one search event per call of lance_recherche_new.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        refpostlast= databaselastpost.getReference("Posts");

        ImageView imageViewProfil  = (ImageView) findViewById(R.id.imageView_profil);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.floatingActionButton);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        imageView_rouge = (ImageView) findViewById(R.id.imageView_rouge);
        // Created once here and reused for every upload.
        mProgress = new ProgressDialog(this);

        tv_empty = (TextView) findViewById(R.id.textView32);
        progressBarcercle= (ProgressBar) findViewById(R.id.progressBar10);
        swipeContainer =(SwipeRefreshLayout) findViewById(R.id.swipeContainer);

        chipgenre = (Button) findViewById(R.id.button21);
        chiplangue = (Button) findViewById(R.id.button35);
        final Button btSearch= (Button) findViewById(R.id.button);

        // All four settings are read from MySharedPref, the same file the apply button writes them
        // to.
        SharedPreferences sharedPref = getSharedPreferences("MySharedPref",Context.MODE_PRIVATE);
        try{
            // A stored value of another type makes a getter throw, and then all four settings fall
            // back to their defaults together.
            affiche_genre = sharedPref.getInt("S_STYLE",0); //valeur par deafault 0
            affichelangue  = sharedPref.getInt("S_LANGUE",0); //valeur par deafault 0
            max_search  = sharedPref.getInt("S_MAXSEARCH",12); //valeur par deafault 12
            b_unfound =  sharedPref.getBoolean("S_B_UNFOUND", false);
        }catch (Exception e){
            affiche_genre=0;
            affichelangue=0;
            max_search=12;
            b_unfound=false;
        }

        // The stored indexes are used directly as array positions; only the apply button writes
        // them, and it always stores positions inside the arrays.
        s_genre_search = getResources().getString(list_genre[affiche_genre]);
        s_langue_search = getResources().getString(list_langue[affichelangue]);

        taggenre=list_taggenre[affiche_genre];
        taglangue=list_taglangue[affichelangue];

        // Everything below needs a signed-in user; without one, only the guest screen is started
        // and the feed is never set up.
        if (mAuth.getCurrentUser() != null) {
            user_UID = mAuth.getCurrentUser().getUid();
            refmyuser= databaseprimary.getReference("Users/"+user_UID);
            final DatabaseReference pseudoRef = refmyuser.child("pseudo");

            // Stays attached for the life of the activity. A missing pseudo sends the user to
            // MainGuestActivity and finishes this activity; otherwise the pseudo is cached under
            // S_Pseudo, where the searches read it.
            pseudoListener = pseudoRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    String newPseudo = dataSnapshot.getValue(String.class);
                    if(newPseudo==null){
                        Intent nexo = new Intent(getApplicationContext(), MainGuestActivity.class);
                        finish();
                        startActivity(nexo);
                    }else{
                        SharedPreferences sharedPref = getSharedPreferences("MySharedPref",Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("S_Pseudo", newPseudo);
                        // commit writes synchronously, so a search started after this callback
                        // reads the new pseudo.
                        editor.commit();
                    }
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            // Reverse layout puts adapter position 0 at the bottom, so after the ascending sort by
            // q the post with the highest q is drawn at the top.
            linearLayoutManager.setReverseLayout(true);
            linearLayoutManager.setStackFromEnd(true);
            recyclerView.setLayoutManager(linearLayoutManager);

            // A pull to refresh reruns the search with the applied tags, not with any choice left
            // unapplied in the sheet.
            swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    lance_recherche_new();
                }
            });

            swipeContainer.setColorSchemeResources(android.R.color.holo_blue_light);

            // The search button and both chips open the same sheet.
            btSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    affiche_search_detail_bottom();
                }
            });

            chipgenre.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    affiche_search_detail_bottom();
                }
            });

            chiplangue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    affiche_search_detail_bottom();
                }
            });

            // Press-and-hold recorder: ACTION_DOWN starts recording with a 15 second countdown and
            // ACTION_UP stops it early. Returning false leaves the event unconsumed, so the button
            // still does its own touch handling.
            fab.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction()==MotionEvent.ACTION_DOWN){

                        // Without the microphone permission, the press only requests it, and the
                        // user must press again once it is granted.
                        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO)
                                != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.RECORD_AUDIO},
                                    123);
                        }else{

                            startRecording();
                            // Cleared here so the release of this press is handled, unless the
                            // timer ends first.
                            deja_stop_record=false;
                            // A new dialog is built for every press and shows the elapsed time
                            // against the 15 second limit.
                            dialog=new Dialog(MainActivity.this);
                            dialog.setContentView(R.layout.dialog_recording);
                            final ProgressBar pg= (ProgressBar) dialog.findViewById(R.id.progressBar8);
                            TextView tv = (TextView) dialog.findViewById(R.id.textView);
                            final TextView tv_limite= (TextView) dialog.findViewById(R.id.textView12);
                            final TextView tv_sec= (TextView) dialog.findViewById(R.id.textView13);
                            dialog.show();
                            tv_limite.setText("15 sec");
                            tv_sec.setText("0 sec");
                            tv.setText(getResources().getString(R.string.s_limite20sec)+"15 sec");
                            b_plus_de_deux_sec=false;
                            // Ticks every 10 ms for 15000 ms. Example: with 12990 ms left, 2010 ms
                            // have passed, tv_sec shows 2010 / 1000 = 2 sec, and the two-second
                            // mark is set because 12990 < 13000.
                            recordTimer = new CountDownTimer(15000, 10) {
                                public void onTick(long millisUntilFinished) {
                                    pg.setMax(15000);
                                    pg.setProgress((int)(15000-millisUntilFinished));
                                    tv_sec.setText((15000-millisUntilFinished)/DateUtils.SECOND_IN_MILLIS+" sec");
                                    if(millisUntilFinished<13000){
                                        b_plus_de_deux_sec=true;
                                    }
                                }
                                public void onFinish() {
                                    // A release before the limit cancels this timer and stops the
                                    // recorder itself, so the end is only reached while recording.
                                    if(recorder == null){

                                    }else{
                                        stopRecording();
                                        deja_stop_record=true;
                                        dialog.cancel();
                                    }
                                }
                            }.start();

                            // The width is set after show() because the window takes its layout
                            // from the shown dialog.
                            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        }

                    }else if(!deja_stop_record && event.getAction()==MotionEvent.ACTION_UP) {
                        // Reached only on a release while deja_stop_record is false, that is,
                        // before the timer ended the recording. The permission check keeps a
                        // release after a refused press away from a timer and recorder that were
                        // never started.
                        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO)
                                == PackageManager.PERMISSION_GRANTED) {
                            // The timer of this press ends with it, so it can no longer mark a
                            // later short clip as long enough or stop a later recording.
                            recordTimer.cancel();
                            // Stopping also starts the upload, when the two-second mark was
                            // reached.
                            stopRecording();
                            dialog.dismiss();
                        }
                    }

                    return false;
                }
            });

            // The red marker is hidden when the count is zero. A missing or non-integer value
            // makes the conversion to int throw; the catch then writes 0 back to the node, and
            // nb_notif stays 0 for this pass.
            notifListener = refmyuser.child("notif").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    int nb_notif=0;

                    try{
                        nb_notif = dataSnapshot.getValue(Integer.class);
                    }catch (Exception e){
                        refmyuser.child("notif").setValue(0);
                    }

                    nb_notif_for_aaa=(long) nb_notif;
                    if(nb_notif==0){
                        imageView_rouge.setVisibility(View.INVISIBLE);
                    }else{
                        imageView_rouge.setVisibility(View.VISIBLE);
                    }
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {}
            });

            imageViewProfil.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent nexo = new Intent(getApplicationContext(), UserActivity.class);
                    // Opens this user's own profile.
                    nexo.putExtra("PASS_ID_USERPROFIL", user_UID);
                    startActivity(nexo);
                }
            });

            mStorage = FirebaseStorage.getInstance().getReference();
            // The recording goes into the app's external cache directory, under a fixed file name.
            fileName = getExternalCacheDir().getAbsolutePath();
            fileName += "/audiorecordtest.3gp";

            // Read once; a later change to the level is not seen until the activity is created
            // again.
            refmyuser.child("level").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if(dataSnapshot.getValue(Integer.class) != null){
                        level_user = dataSnapshot.getValue(Integer.class);
                    }
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {}
            });

            Intent intent = getIntent();
            intent.getAction();
            // A toast is shown only when the launch intent carries data.
            if(intent.getData() == null){
            }else{
                Toast.makeText(getApplicationContext(),"Worked",Toast.LENGTH_SHORT).show();
            }

            // Both the cleanup and the first search are asynchronous reads, and the search does
            // not wait for the deletions to finish.
            removelastpost();
            lance_recherche_new();

            // The chips start with the names saved by the last apply.
            chipgenre.setText(s_genre_search);
            chiplangue.setText(s_langue_search);

        } else {
            Intent nexo = new Intent(getApplicationContext(), MainGuestActivity.class);
            startActivity(nexo);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so sign-outs are handled only while the activity is
        // started.
        FirebaseAuth.getInstance().addAuthStateListener(this);
    }
    /**
     * Builds the search sheet anew each time it opens, unless one is already showing. Genre and
     * language taps change affiche_genre and affichelangue at once and redraw the subscribe
     * button, and only the apply button, bt_id5, turns them into tags, saves them and searches.
     * Closing the sheet another way keeps the indexes at the last tapped choice, so the next sheet
     * shows that choice selected while the feed still uses the applied tags.
     */
    public void affiche_search_detail_bottom(){

        if(bottomSheetSearch==null|| !bottomSheetSearch.isShowing()) {
            bottomSheetSearch = new BottomSheetDialog(this, R.style.AppBottomSheetDialogTheme);
            View sheetView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_search, (LinearLayout) findViewById(R.id.linearelayoutsearch));

            sheetView.requestLayout();

            Button bt_id5 = (Button) sheetView.findViewById(R.id.button5);

            Button bt_allt = (Button) sheetView.findViewById(R.id.button6);
            Button bt_id12= (Button) sheetView.findViewById(R.id.button12);
            Button bt_rap = (Button) sheetView.findViewById(R.id.button7);
            Button bt_pop = (Button) sheetView.findViewById(R.id.button8);
            Button bt_id9 = (Button) sheetView.findViewById(R.id.button9);
            Button bt_id10 = (Button) sheetView.findViewById(R.id.button10);
            Button bt_id11 = (Button) sheetView.findViewById(R.id.button11);
            Button bt_id13 = (Button) sheetView.findViewById(R.id.button13);
            Button bt_id14= (Button) sheetView.findViewById(R.id.button14);
            Button bt_id15= (Button) sheetView.findViewById(R.id.button15);
            Button bt_id16= (Button) sheetView.findViewById(R.id.button16);
            Button bt_id17= (Button) sheetView.findViewById(R.id.button17);
            Button bt_id19= (Button) sheetView.findViewById(R.id.button19);
            Button bt_id22= (Button) sheetView.findViewById(R.id.button22);
            Button bt_id23= (Button) sheetView.findViewById(R.id.button23);
            Button bt_kpop= (Button) sheetView.findViewById(R.id.button24);
            Button bt_other= (Button) sheetView.findViewById(R.id.button31);


            // Position k of this array must hold the button whose handler sets affiche_genre to k,
            // matching list_taggenre and list_genre, because the current index is used to
            // preselect a button.
            Button[] list_btgenre= {bt_allt,bt_rap,bt_pop,bt_id9,bt_id10,bt_id11,bt_id13,bt_id14,bt_id15,bt_id16,bt_id17,bt_id19,bt_id22,bt_id23,bt_kpop,bt_other};

            Button bt_english= (Button) sheetView.findViewById(R.id.button25);
            // The button12 view is the 'all' entry of the languages.
            Button bt_alll= bt_id12;
            Button bt_germany  = (Button) sheetView.findViewById(R.id.button26);
            Button bt_japan  = (Button) sheetView.findViewById(R.id.button27);
            Button bt_france  = (Button) sheetView.findViewById(R.id.button18);
            Button bt_russia  = (Button) sheetView.findViewById(R.id.button28);
            Button bt_china  = (Button) sheetView.findViewById(R.id.button29);
            Button bt_italy  = (Button) sheetView.findViewById(R.id.button39);

            final Chip chip =  (Chip) sheetView.findViewById(R.id.chip2);
            // Starts from the current chip state. Toggling it only sets the field, and the apply
            // button then saves that value.
            chip.setChecked(b_unfound);
            chip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    b_unfound=isChecked;
                }
            });

            // Preselects the genre at the current index; all other genre buttons start unselected.
            list_btgenre[affiche_genre].setSelected(true);

            final Button bt_dutch  = (Button) sheetView.findViewById(R.id.button30);
            final Button bt_other_langue  = (Button) sheetView.findViewById(R.id.button32);

            // Same rule as list_btgenre: position k must be the button whose handler sets
            // affichelangue to k.
            final Button[] list_btlangue= {bt_alll,bt_english,bt_germany,bt_italy,bt_france,bt_japan,bt_russia,bt_china,bt_dutch,bt_other_langue};

            final Button bt_subscribe  = (Button) sheetView.findViewById(R.id.button38);


            list_btlangue[affichelangue].setSelected(true);

            final TinyDB tinydb = new TinyDB(getApplicationContext());

            // Topics the user subscribed to, persisted under MySubscription so the button label
            // survives restarts.
            final ArrayList<String> list_subscription = tinydb.getListString("MySubscription");

            // An empty list gets a placeholder entry at position 0. checkSubscription returns the
            // position of a match and uses 0 for no match, so real tags must come after this
            // entry.
            if(list_subscription.size()==0){
                list_subscription.add("cc");
                tinydb.putListString("MySubscription",list_subscription);
            }

            // Selected means not yet subscribed, so a click subscribes; unselected means a click
            // unsubscribes.
            bt_subscribe.setSelected(true);

            // Hidden when both indexes are 0, because all/all has no topic; otherwise the label
            // and the selected state follow the same rules as sub_affich.
            if((affiche_genre + affichelangue) != 0){
                bt_subscribe.setVisibility(View.VISIBLE);

                if(checkSubscription(list_subscription,affiche_genre,affichelangue)>0){
                    if(affiche_genre==0){
                        bt_subscribe.setText("Unsubscirbe to " +getResources().getString(list_langue[affichelangue]));
                    }else if(affichelangue==0){
                        bt_subscribe.setText("Unsubscirbe to " +getResources().getString(list_genre[affiche_genre]));
                    }else{
                        bt_subscribe.setText("Unsubscirbe to " +getResources().getString(list_genre[affiche_genre]) +"-" +getResources().getString(list_langue[affichelangue]));
                    }
                    bt_subscribe.setSelected(false);

                }else{
                    if(affiche_genre==0){
                        bt_subscribe.setText("Subscirbe to " +getResources().getString(list_langue[affichelangue]));
                    }else if(affichelangue==0){
                        bt_subscribe.setText("Subscirbe to " +getResources().getString(list_genre[affiche_genre]));
                    }else{
                        bt_subscribe.setText("Subscirbe to " +getResources().getString(list_genre[affiche_genre]) +"-" +getResources().getString(list_langue[affichelangue]));
                    }
                    bt_subscribe.setSelected(true);
                }
            }else{
                bt_subscribe.setVisibility(View.INVISIBLE);
            }


            // The topic is the language tag when the genre is 'all', the genre tag when the
            // language is 'all', and otherwise the genre tag, a hyphen and the language tag; for
            // example, genre index 1 with language index 1 gives 'rap-english'. The same string is
            // added to or removed from the stored list, which is then saved before the button is
            // redrawn.
            bt_subscribe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(bt_subscribe.isSelected()){
                        if(affiche_genre==0){
                            FirebaseMessaging.getInstance().subscribeToTopic(list_taglangue[affichelangue]);
                            list_subscription.add(list_taglangue[affichelangue]);
                        }else if(affichelangue==0){
                            FirebaseMessaging.getInstance().subscribeToTopic(list_taggenre[affiche_genre]);
                            list_subscription.add(list_taggenre[affiche_genre]);
                        }else{
                            FirebaseMessaging.getInstance().subscribeToTopic(list_taggenre[affiche_genre] + "-" +list_taglangue[affichelangue]);
                            list_subscription.add(list_taggenre[affiche_genre] + "-" +list_taglangue[affichelangue]);
                        }
                    }else{
                        if(affiche_genre==0){
                            FirebaseMessaging.getInstance().unsubscribeFromTopic(list_taglangue[affichelangue]);
                            list_subscription.remove(list_taglangue[affichelangue]);
                        }else if(affichelangue==0){
                            FirebaseMessaging.getInstance().unsubscribeFromTopic(list_taggenre[affiche_genre]);
                            list_subscription.remove(list_taggenre[affiche_genre]);
                        }else{
                            FirebaseMessaging.getInstance().unsubscribeFromTopic(list_taggenre[affiche_genre] + "-" +list_taglangue[affichelangue]);
                            list_subscription.remove(list_taggenre[affiche_genre] + "-" +list_taglangue[affichelangue]);
                        }
                    }
                    tinydb.putListString("MySubscription",list_subscription);
                    sub_affich( bt_subscribe,list_subscription);
                }
            });

            // Every genre handler sets its own index, clears the selection of all genre buttons,
            // selects itself and redraws the subscribe button. The index it writes must match its
            // position in list_btgenre.
            bt_allt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    affiche_genre =0;
                    selectedfalseliste(list_btgenre);
                    bt_allt.setSelected(true);
                    sub_affich( bt_subscribe,list_subscription);
                }
            });

            bt_rap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    affiche_genre =1;
                    selectedfalseliste(list_btgenre);
                    bt_rap.setSelected(true);
                    sub_affich( bt_subscribe,list_subscription);
                }
            });

            bt_pop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    affiche_genre =2;
                    selectedfalseliste(list_btgenre);
                    bt_pop.setSelected(true);
                    sub_affich( bt_subscribe,list_subscription);
                }
            });

            bt_id9.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    affiche_genre =3;
                    selectedfalseliste(list_btgenre);
                    bt_id9.setSelected(true);
                    sub_affich( bt_subscribe,list_subscription);
                }
            });

            bt_id10.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    affiche_genre =4;
                    selectedfalseliste(list_btgenre);
                    bt_id10.setSelected(true);
                    sub_affich( bt_subscribe,list_subscription);
                }
            });

            bt_id11.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    affiche_genre =5;
                    selectedfalseliste(list_btgenre);
                    bt_id11.setSelected(true);
                    sub_affich( bt_subscribe,list_subscription);
                }
            });

            bt_id13.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    affiche_genre =6;
                    selectedfalseliste(list_btgenre);
                    bt_id13.setSelected(true);
                    sub_affich( bt_subscribe,list_subscription);
                }
            });

            bt_id14.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    affiche_genre =7;
                    selectedfalseliste(list_btgenre);
                    bt_id14.setSelected(true);
                    sub_affich( bt_subscribe,list_subscription);
                }
            });

            bt_id15.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    affiche_genre =8;
                    selectedfalseliste(list_btgenre);
                    bt_id15.setSelected(true);
                    sub_affich( bt_subscribe,list_subscription);
                }
            });

            bt_id16.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    affiche_genre =9;
                    selectedfalseliste(list_btgenre);
                    bt_id16.setSelected(true);
                    sub_affich( bt_subscribe,list_subscription);
                }
            });

            bt_id17.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    affiche_genre =10;
                    selectedfalseliste(list_btgenre);
                    bt_id17.setSelected(true);
                    sub_affich( bt_subscribe,list_subscription);
                }
            });

            bt_id19.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    affiche_genre =11;
                    selectedfalseliste(list_btgenre);
                    bt_id19.setSelected(true);
                    sub_affich( bt_subscribe,list_subscription);
                }
            });

            bt_id22.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    affiche_genre =12;
                    selectedfalseliste(list_btgenre);
                    bt_id22.setSelected(true);
                    sub_affich( bt_subscribe,list_subscription);
                }
            });

            bt_id23.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    affiche_genre =13;
                    selectedfalseliste(list_btgenre);
                    bt_id23.setSelected(true);
                    sub_affich( bt_subscribe,list_subscription);
                }
            });

            bt_kpop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    affiche_genre =14;
                    selectedfalseliste(list_btgenre);
                    bt_kpop.setSelected(true);
                    sub_affich( bt_subscribe,list_subscription);
                }
            });

            bt_other.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    affiche_genre =15;
                    selectedfalseliste(list_btgenre);
                    bt_other.setSelected(true);
                    sub_affich( bt_subscribe,list_subscription);
                }
            });

            // The language handlers follow the same pattern, with indexes taken from
            // list_taglangue rather than from the order the buttons were looked up in, so France
            // is 4 and Japan is 5.
            bt_alll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    affichelangue =0;
                    selectedfalseliste(list_btlangue);
                    bt_alll.setSelected(true);
                    sub_affich( bt_subscribe,list_subscription);
                }
            });

            bt_english.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    affichelangue =1;
                    selectedfalseliste(list_btlangue);
                    bt_english.setSelected(true);
                    sub_affich( bt_subscribe,list_subscription);
                }
            });

            bt_germany.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    affichelangue =2;
                    selectedfalseliste(list_btlangue);
                    bt_germany.setSelected(true);
                    sub_affich( bt_subscribe,list_subscription);
                }
            });

            bt_italy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    affichelangue =3;
                    selectedfalseliste(list_btlangue);
                    bt_italy.setSelected(true);
                    sub_affich( bt_subscribe,list_subscription);
                }
            });

            bt_japan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    affichelangue =5;
                    selectedfalseliste(list_btlangue);
                    bt_japan.setSelected(true);
                    sub_affich( bt_subscribe,list_subscription);
                }
            });

            bt_russia.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    affichelangue =6;
                    selectedfalseliste(list_btlangue);
                    bt_russia.setSelected(true);
                    sub_affich( bt_subscribe,list_subscription);
                }
            });

            bt_france.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    affichelangue =4;
                    selectedfalseliste(list_btlangue);
                    bt_france.setSelected(true);
                    sub_affich( bt_subscribe,list_subscription);
                }
            });

            bt_china.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    affichelangue =7;
                    selectedfalseliste(list_btlangue);
                    bt_china.setSelected(true);
                    sub_affich( bt_subscribe,list_subscription);
                }
            });

            bt_dutch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    affichelangue =8;
                    selectedfalseliste(list_btlangue);
                    bt_dutch.setSelected(true);
                    sub_affich( bt_subscribe,list_subscription);
                }
            });

            bt_other_langue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    affichelangue =9;
                    selectedfalseliste(list_btlangue);
                    bt_other_langue.setSelected(true);
                    sub_affich( bt_subscribe,list_subscription);
                    }
            });

            // Apply is the only place where the tapped indexes become the search tags and chip
            // labels and are saved, together with the chip state, before the search runs and the
            // sheet closes.
            bt_id5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    s_genre_search= getResources().getString(list_genre[affiche_genre]);
                    s_langue_search= getResources().getString(list_langue[affichelangue]);
                    taggenre=list_taggenre[affiche_genre];
                    taglangue=list_taglangue[affichelangue];
                    SharedPreferences sharedPref = getSharedPreferences("MySharedPref",Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt("S_STYLE", affiche_genre);
                    editor.putInt("S_LANGUE",  affichelangue);
                    editor.putBoolean("S_B_UNFOUND", b_unfound);
                    editor.commit();

                    chipgenre.setText(getResources().getString(list_genre[affiche_genre]));
                    chiplangue.setText(getResources().getString(list_langue[affichelangue]));

                    lance_recherche_new();
                    // cancel closes the sheet, so the next open builds a fresh one from the
                    // applied state.
                    bottomSheetSearch.cancel();
                }
            });

            // The content is set after every listener is attached, and a touch outside closes the
            // sheet.
            bottomSheetSearch.setContentView(sheetView);
            bottomSheetSearch.setCanceledOnTouchOutside(true);
            bottomSheetSearch.show();
            bottomSheetSearch.setCancelable(true);
        }
    }

    /**
     * Returns the position of the first stored tag equal to the combined genre-language tag, the
     * genre tag alone or the language tag alone, and 0 when nothing matches; a match at position 0
     * also returns 0 and reads as not subscribed. Example: with the list [placeholder, 'rap'] and
     * genre rap chosen, the result is 1 whatever language is chosen.
     */
    private int checkSubscription(ArrayList<String> list_subscription, int affiche_genre, int affichelangue) {
        int  i= 0;
        for (String tag:list_subscription
             ) {
            if(tag.equals(list_taggenre[affiche_genre] +"-" +list_taglangue[affichelangue]) || tag.equals(list_taggenre[affiche_genre])||tag.equals(list_taglangue[affichelangue])){
                return i;
            }
            i +=1;
        }
        return 0;
    }

    /**
     * Redraws the subscribe button for the current indexes with the same rules as the sheet setup:
     * hidden for all/all, 'Unsubscribe' and unselected when checkSubscription finds a match, and
     * 'Subscribe' and selected when it does not.
     */
    private void sub_affich(Button bt_subscribe,ArrayList<String> list_subscription) {
        if((affiche_genre + affichelangue) != 0){
            bt_subscribe.setVisibility(View.VISIBLE);

            if(checkSubscription(list_subscription,affiche_genre,affichelangue)>0){

                if(affiche_genre==0){
                    bt_subscribe.setText("Unsubscirbe to " +getResources().getString(list_langue[affichelangue]));
                }else if(affichelangue==0){
                    bt_subscribe.setText("Unsubscirbe to " +getResources().getString(list_genre[affiche_genre]));
                }else{
                    bt_subscribe.setText("Unsubscirbe to " +getResources().getString(list_genre[affiche_genre]) +"-" +getResources().getString(list_langue[affichelangue]));
                }
                bt_subscribe.setSelected(false);

            }else{
                if(affiche_genre==0){
                    bt_subscribe.setText("Subscirbe to " +getResources().getString(list_langue[affichelangue]));
                }else if(affichelangue==0){
                    bt_subscribe.setText("Subscirbe to " +getResources().getString(list_genre[affiche_genre]));
                }else{
                    bt_subscribe.setText("Subscirbe to " +getResources().getString(list_genre[affiche_genre]) +"-" +getResources().getString(list_langue[affichelangue]));
                }
                bt_subscribe.setSelected(true);
            }
        }else{
            bt_subscribe.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * After the default back handling, the home screen is brought to the front.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }
    @Override
    protected void onStop() {
        super.onStop();
        FirebaseAuth.getInstance().removeAuthStateListener(this);
    }
    /**
     * The pseudo and notif listeners of onCreate end with the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // refmyuser is set only for a signed-in user, and without it no listeners were added.
        if(refmyuser != null){
            refmyuser.child("pseudo").removeEventListener(pseudoListener);
            refmyuser.child("notif").removeEventListener(notifListener);
        }
    }
    @Override
    public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
        if(firebaseAuth.getCurrentUser()==null){
            startActivity(new Intent(getApplicationContext(), MainGuestActivity.class));
        }
    }


    /**
     * Searches with the applied taggenre and taglangue. When both are 'all' it reads the newest
     * posts of the last-post database, a genre alone is queried by ge, and a language, with or
     * without a genre, is queried by le with the genre filtered afterwards. Every branch hides the
     * list and shows the spinner until affiche_recycler_view or the cancel handler removes it.
     */
    public void lance_recherche_new(){

        dateactuelle = get_universelle_fromdate();

        recyclerView.setVisibility(View.GONE);
        tv_empty.setVisibility(View.GONE);
        progressBarcercle.setVisibility(View.VISIBLE);
        // Index 0 of both tag arrays stands for 'all', so comparing with it tells whether a field
        // is filtered.
        if(taglangue.equals(list_taglangue[0]) && taggenre.equals(list_taggenre[0])){
            trie_all_all();

            Bundle bundle = new Bundle();
            bundle.putString("search_new","TEST");
            mFirebaseAnalytics.logEvent("searchMainAll",bundle);

        }else if(taglangue.equals(list_taglangue[0])){
            trie_genre(taggenre);
            Bundle bundle = new Bundle();
            bundle.putString("search_new","TEST");
            mFirebaseAnalytics.logEvent("searchMainSpecial",bundle);
        }else if(taggenre.equals(list_taggenre[0])){
            trie_langue(taglangue);
            Bundle bundle = new Bundle();
            bundle.putString("search_new","TEST");
            mFirebaseAnalytics.logEvent("searchMainSpecial",bundle);
        }else{
            trie_langue(taglangue);
            Bundle bundle = new Bundle();
            bundle.putString("search_new","TEST");
            mFirebaseAnalytics.logEvent("searchMainSpecial",bundle);
        }
        // This stops the swipe indicator at once, before the read returns, and progressBarcercle
        // shows the wait instead.
        swipeContainer.setRefreshing(false);
    }


    /**
     * Recursive merge sort of postInfoobject from debut to fin inclusive, ascending by getQ. An
     * empty list gives fin = -1, so debut < fin fails and nothing happens. Example: q values 3, 1,
     * 2 split into [3, 1] and [2], the first part becomes [1, 3], and the merge with [2] gives 1,
     * 2, 3.
     */
    public void trie_fusion_order(int debut, int fin) {
        if (debut < fin) {
            int milieu = (debut + fin) / 2;
            trie_fusion_order(debut, milieu);
            trie_fusion_order(milieu + 1, fin);
            fusionner(debut, milieu, fin);
        }
    }
    /**
     * Merges the sorted runs debut..milieu and milieu+1..fin, reading from a copy of the whole
     * list so that writes into postInfoobject cannot overwrite elements still to be read. Taking
     * the left element when q values are equal keeps such posts in the order they were read.
     */
    public void fusionner(int debut, int milieu, int fin) {
        int i = debut;
        int j = milieu + 1;
        List<PostCompressed> tmp = new ArrayList<>(postInfoobject);
        int k = debut;
        while (i <= milieu && j <= fin) {
            if (tmp.get(i).getQ() <= tmp.get(j).getQ()) {
                postInfoobject.set(k, tmp.get(i));
                i++;
            } else {
                postInfoobject.set(k, tmp.get(j));
                j++;
            }
            k++;
        }
        // Once one run is used up, the rest of the other run is copied, so only one of the two
        // loops does any work.
        if (k <= fin) {
            while (i <= milieu) {
                postInfoobject.set(k, tmp.get(i));
                i++;
                k++;
            }
            while (j <= fin) {
                postInfoobject.set(k, tmp.get(j));
                j++;
                k++;
            }
        }
    }

    /**
     * Refills the three count lists from the snapshot in the order of the filtered and sorted
     * posts, so that each row gets its own post's counts. The feeds and the Posts tab use it.
     */
    static void compte(DataSnapshot dataSnapshot, List<PostCompressed> posts, List<Long> listnbComment, List<Long> listnbLike, List<Long> listnbDislike) {
        // Clearing first makes each list end with exactly one entry per post.
        listnbComment.clear();
        listnbLike.clear();
        listnbDislike.clear();
        for (PostCompressed post : posts) {
            // A post missing from the snapshot gives an empty child with counts of 0, so the lists
            // still stay aligned with the posts.
            DataSnapshot datas = dataSnapshot.child(post.getPID());
            listnbComment.add(datas.child("Comment").getChildrenCount());
            listnbLike.add(datas.child("nb_like").getChildrenCount());
            listnbDislike.add(datas.child("nb_dislike").getChildrenCount());
        }
    }

    /**
     * Walks backwards so that removing an element does not shift the ones still to be checked.
     */
    private void remove_solved() {
        for (int i = postInfoobject.size()-1 ; i>=0; i-- ) {
            if(postInfoobject.get(i).getS()==1){
                postInfoobject.remove(i);
            }
        }

    }

    /**
     * Keeps only posts whose ge equals text exactly. After a removal, i steps back so the element
     * moved into position i is checked too. Example: for ge values pop, rap, rap and text rap, pop
     * is removed at i = 0, i returns to 0, and both rap entries stay.
     */
    private void remove_to_select_genre(List<PostCompressed> post,String text) {
        for (int i = 0; i <post.size() ; i++ ) {
            if(!post.get(i).getGe().equals(text)){
                post.remove(i);
                i--;
            }
        }
    }
    /**
     * Same as the genre filter, on le.
     */
    private void remove_to_select_langue(List<PostCompressed> post,String text) {
        for (int i = 0; i <post.size() ; i++ ) {
            if(!post.get(i).getLe().equals(text)){
                post.remove(i);
                i--;
            }
        }
    }
    private void trie_langue(String text){
        SharedPreferences sharedPref = getSharedPreferences("MySharedPref",Context.MODE_PRIVATE);
        // Reloads the pseudo cached by the pseudo listener; it is empty when none has been stored.
        pseudo = sharedPref.getString("S_Pseudo","");


        // Cleared before the read so that rows from an earlier search do not mix with the new
        // results.
        postInfoobject.clear();
        listnbComment.clear();
        listnbLike.clear();
        listnbDislike.clear();

        refpost_compressed.orderByChild("le").startAt(text).endAt(text + "\uf8ff").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                for (DataSnapshot datas : dataSnapshot.getChildren()) {
                    PostCompressed postcompressed = datas.getValue(PostCompressed.class);
                    postInfoobject.add(postcompressed);

                }
                if(b_unfound){
                    remove_solved();

                }
                // The genre filter runs only when a genre is chosen; this is how a combined genre
                // and language search narrows the language results.
                if(!taggenre.equals(list_taggenre[0])){
                    remove_to_select_genre(postInfoobject,taggenre);
                }

                // The sort must run before compte, which fills the counts in list order, and both
                // must run before the adapter is built.
                trie_fusion_order(0,postInfoobject.size()-1);
                compte(dataSnapshot, postInfoobject, listnbComment, listnbLike, listnbDislike);
                affiche_recycler_view(postInfoobject);
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A failed read removes the spinner, and the list stays hidden.
                progressBarcercle.setVisibility(View.GONE);
                Toast.makeText(MainActivity.this, databaseError.toException().getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Mirror of trie_langue with the fields swapped: it queries by a ge prefix and then filters le
     * exactly when a language is set. lance_recherche_new calls it only with the language at
     * 'all', so that filter does not run on that path.
     */
    private void trie_genre(String text){

        SharedPreferences sharedPref = getSharedPreferences("MySharedPref",Context.MODE_PRIVATE);
        pseudo = sharedPref.getString("S_Pseudo","");


        postInfoobject.clear();
        listnbComment.clear();
        listnbLike.clear();
        listnbDislike.clear();

        refpost_compressed.orderByChild("ge").startAt(text).endAt(text + "\uf8ff").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot datas : dataSnapshot.getChildren()) {
                    PostCompressed postcompressed = datas.getValue(PostCompressed.class);
                    postInfoobject.add(postcompressed);

                }
                if(b_unfound){
                    remove_solved();

                }
                if(!taglangue.equals(list_taglangue[0])){
                    remove_to_select_langue(postInfoobject,taglangue);
                }

                trie_fusion_order(0,postInfoobject.size()-1);
                compte(dataSnapshot, postInfoobject, listnbComment, listnbLike, listnbDislike);
                affiche_recycler_view(postInfoobject);

            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                progressBarcercle.setVisibility(View.GONE);
                Toast.makeText(MainActivity.this, databaseError.toException().getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Unselects every button in the array before the tapped one selects itself.
     */
    private void selectedfalseliste(Button[] list_generaux){
        for (Button b:list_generaux
             ) {
            b.setSelected(false);
        }
    }

    /**
     * Reads the max_search posts with the highest q from the last-post database, since limitToLast
     * on an orderByChild query keeps the end of the ascending order. Example: with the default 12
     * and 30 posts stored, the 12 largest q values come back, and the S filter can then leave
     * fewer.
     */
    private void trie_all_all(){

        SharedPreferences sharedPref = getSharedPreferences("MySharedPref",Context.MODE_PRIVATE);
        pseudo = sharedPref.getString("S_Pseudo","");

        postInfoobject.clear();
        listnbComment.clear();
        listnbLike.clear();
        listnbDislike.clear();

        refpostlast.orderByChild("q").limitToLast(max_search).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The results keep the order of q here, and the merge sort below returns an
                // already ascending list unchanged.
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    PostCompressed postcompressed = snapshot.getValue(PostCompressed.class);
                    postInfoobject.add(postcompressed);

                }

                if(b_unfound){
                    remove_solved();
                }

                trie_fusion_order(0,postInfoobject.size()-1);
                compte(dataSnapshot, postInfoobject, listnbComment, listnbLike, listnbDislike);
                affiche_recycler_view(postInfoobject);
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                progressBarcercle.setVisibility(View.GONE);
                Toast.makeText(MainActivity.this, databaseError.toException().getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }


    //Affiche recycler_view de depart
    private void affiche_recycler_view(List<PostCompressed> postInfoobject){

        SharedPreferences prefs = getSharedPreferences("MY_PREFS_NAME", MODE_PRIVATE);
        prefs.getBoolean("SAVE_SI_ILYA_PUB",false);

        // The adapter receives a copy, so the list it shows is not the one the next search clears.
        // The three count lists are passed as they are, and the next search clears and refills
        // them.
        final List<PostCompressed> list_affiche= new ArrayList<>(postInfoobject);
        //Affiche list
        adapter = new AdapterCompressedGuest(this, list_affiche,user_UID,this,listnbComment,listnbLike,listnbDislike);
        recyclerView.setAdapter(adapter);

        // With no posts, the empty text replaces the list; in both cases the spinner is hidden.
        if(list_affiche.size()==0){
            recyclerView.setVisibility(View.GONE);
            tv_empty.setVisibility(View.VISIBLE);
            progressBarcercle.setVisibility(View.GONE);
        }else{
            recyclerView.setVisibility(View.VISIBLE);
            tv_empty.setVisibility(View.GONE);
            progressBarcercle.setVisibility(View.GONE);
        }
    }
    /**
     * Adds combien to the integer at <refinc>/<IDcollect>/nb_like inside a transaction, which the
     * database reruns if the value changes concurrently. A missing value is committed unchanged
     * rather than created. Example: 5 with combien -1 becomes 4.
     */
    private void increasevalue(DatabaseReference refinc, String IDcollect,final int combien){
        refinc.child(IDcollect).child("nb_like").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Integer currentValue = mutableData.getValue(Integer.class);
                if(currentValue==null){
                    return Transaction.success(mutableData);
                }else{
                    mutableData.setValue(currentValue +combien);
                }
                return Transaction.success(mutableData);
            }
            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
            }
        });
    }

    /**
     * Records microphone audio as AAC in a 3GP container at fileName. If prepare or start throws
     * IOException, only a toast is shown and recorder stays set, so a later stopRecording still
     * releases it through its catch.
     */
    private void startRecording() {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioEncodingBitRate(705600);
        recorder.setAudioSamplingRate(44100);
        recorder.setOutputFile(fileName);
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException e) {
            Toast.makeText(getApplicationContext(), "Error recorder.start()", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * stop() throws when nothing usable was recorded. The exception is swallowed, and in that case
     * the recorder is still released and the upload is skipped.
     */
    private void stopRecording() {
        try {
            recorder.stop();
            recorder.release();
            // Cleared before the upload so the timer's onFinish sees the recording as already
            // ended.
            recorder = null;
            upload_audio();
        } catch (Exception e) {
            if(recorder != null){
                recorder.release();
                recorder = null;
            }
        }


    }
    /**
     * Uploads only when the two-second mark was set. The file goes to Storage under Audio/<random
     * UUID>, a blocking progress dialog stays until the upload succeeds, and the download URL is
     * then passed to PublishActivity as URL_DOWNL.
     */
    private void upload_audio() {

        if(b_plus_de_deux_sec){
            mProgress.setMessage("Recorded ! Loading next step\u2026");
            mProgress.show();
            mProgress.setCancelable(false);
            String randomUUIDstring = UUID.randomUUID().toString();
            StorageReference filepath = mStorage.child("Audio").child(randomUUIDstring);
            Uri uri = Uri.fromFile(new File(fileName));
            filepath.putFile(uri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    mProgress.dismiss();
                    // The download URL can only be requested after the upload has succeeded, so
                    // this call is nested in the success listener.
                    filepath.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            url_down = uri.toString();
                            Intent nexo = new Intent(getApplicationContext(), PublishActivity.class);
                            nexo.putExtra("URL_DOWNL", url_down);
                            startActivity(nexo);
                        }
                    });
                }
            });

            // Cleared once the upload has started, so the next recording must pass two seconds
            // again; a rejected clip has left it false already.
            b_plus_de_deux_sec=false;
        }else{
            Toast.makeText(getApplicationContext(), "Not long enough, Long press is required", Toast.LENGTH_SHORT).show();
        }

    }
    /**
     * Sends one notification to UIDceluiquirecoit. It counts the entries already under
     * Notifs/<uid>, stores that count plus one in Users/<uid>/notif, which drives the receiver's
     * red marker, and writes a NotifInfo under a random ID. The text holds one 'a' per existing
     * entry, so three entries give 'aaa', and the notification carries the notifier's pseudo, the
     * post ID, the action word and this user's level.
     */
    public void add_notif_to_user(final String UIDceluiquirecoit, final String pseudonotifier, final String PID, final String LCD){
        refnotif.child(UIDceluiquirecoit).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                nb_notif_for_aaa = dataSnapshot.getChildrenCount();
                String NotifText= get_a_fromnb(nb_notif_for_aaa);
                String IDnotif = UUID.randomUUID().toString();
                NotifInfo notifinfo = new NotifInfo();
                notifinfo.setTextnotif(NotifText);
                notifinfo.setID(IDnotif);
                notifinfo.setAction(LCD);
                notifinfo.setiDPOST(PID);
                notifinfo.setiDUser(pseudonotifier);
                notifinfo.setLevel(level_user);
                // The count read before the new entry is written, plus one, so it equals the
                // number of entries after the write below.
                refuser.child(UIDceluiquirecoit).child("notif").setValue((nb_notif_for_aaa + 1));
                refnotif.child(UIDceluiquirecoit).child(IDnotif).setValue(notifinfo);
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }
    /**
     * Builds a string of monnb copies of the letter 'a'; 0 or less gives an empty string.
     */
    public String get_a_fromnb(Long monnb){
        String adress="";
        for (int t = 0; t<monnb; t++){
            adress +="a";
        }
        return adress;
    }

    /**
     * A tap on the row opens the same comment screen as the comment button, passing the post ID
     * and the poster's ID.
     */
    @Override
    public void onItemClick(int position) {
        Intent nexo = new Intent(getApplicationContext(), CommentActivity.class);
        nexo.putExtra("PASS_ID_POST", adapter.getItem(position).getPID());
        nexo.putExtra("PASS_ID_POSTER",adapter.getItem(position).getIdp());
        startActivity(nexo);
    }

    /**
     * Toggles this user's like on the post in both post databases, each based on its own read of
     * nb_like. In the guest database, removing a like lowers the author's counter by 1, while
     * adding one sets the user's key, raises the counter, removes any dislike from this user and
     * notifies the author with 'likes'. The last-post database gets only the same key changes.
     * Both callbacks look the row up through the adapter when they run.
     */
    @Override
    public void onLikeClick(final int position) {
        refpost_compressed.child(adapter.getItem(position).getPID()).child("nb_like").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.hasChild(user_UID)){
                    //Remove from List Like
                    refpost_compressed.child(adapter.getItem(position).getPID()).child("nb_like").child(user_UID).removeValue();
                    increasevalue(refuser, adapter.getItem(position).getIdp(),-1);
                }else{
                    //Add on List like
                    refpost_compressed.child(adapter.getItem(position).getPID()).child("nb_like").child(user_UID).setValue("1");
                    increasevalue(refuser,adapter.getItem(position).getIdp(),1);
                    // A like and a dislike from the same user never stay together, because adding
                    // one removes the other.
                    refpost_compressed.child(adapter.getItem(position).getPID()).child("nb_dislike").child(user_UID).removeValue();
                    add_notif_to_user( adapter.getItem(position).getIdp() , pseudo , adapter.getItem(position).getPID(),"likes");
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });

        // The last-post copy is decided from its own nb_like set, not from the guest one, and it
        // touches no counter.
        refpostlast.child(adapter.getItem(position).getPID()).child("nb_like").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.hasChild(user_UID)){
                    //Remove from List Like
                    refpostlast.child(adapter.getItem(position).getPID()).child("nb_like").child(user_UID).removeValue();
                }else{
                    //Add on List like
                    refpostlast.child(adapter.getItem(position).getPID()).child("nb_like").child(user_UID).setValue("1");
                    refpostlast.child(adapter.getItem(position).getPID()).child("nb_dislike").child(user_UID).removeValue();
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
    }

    @Override
    public void onDisLikeClick(final int position) {
        // Toggles the user's dislike. Adding one also removes the user's like, lowering the
        // author's counter only when there was a like, and sends a "dislikes" notification.
        refpost_compressed.child(adapter.getItem(position).getPID()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The whole post is read here, so one snapshot answers both whether a dislike
                // exists and whether a like must be taken back from the counter.
                if(dataSnapshot.child("nb_dislike").hasChild(user_UID)){
                    //Remove from List Dislike
                    refpost_compressed.child(adapter.getItem(position).getPID()).child("nb_dislike").child(user_UID).removeValue();
                }else{
                    //Add on List dislike
                    refpost_compressed.child(adapter.getItem(position).getPID()).child("nb_dislike").child(user_UID).setValue("1");
                    refpost_compressed.child(adapter.getItem(position).getPID()).child("nb_like").child(user_UID).removeValue();
                    if(dataSnapshot.child("nb_like").hasChild(user_UID)){
                        increasevalue(refuser,adapter.getItem(position).getIdp(),-1);
                    }
                    add_notif_to_user( adapter.getItem(position).getIdp() , pseudo , adapter.getItem(position).getPID(),"dislikes");
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });

        // As with likes, the last-post copy is toggled from its own nb_dislike set and changes no
        // counter.
        refpostlast.child(adapter.getItem(position).getPID()).child("nb_dislike").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.hasChild(user_UID)){
                    //Remove from List Dislike
                    refpostlast.child(adapter.getItem(position).getPID()).child("nb_dislike").child(user_UID).removeValue();
                }else{
                    //Add on List dislike
                    refpostlast.child(adapter.getItem(position).getPID()).child("nb_dislike").child(user_UID).setValue("1");
                    refpostlast.child(adapter.getItem(position).getPID()).child("nb_like").child(user_UID).removeValue();
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
    }

    /**
     * Same comment screen and extras as a row tap.
     */
    @Override
    public void onCommClick(int position) {
        Intent nexo = new Intent(getApplicationContext(), CommentActivity.class);
        nexo.putExtra("PASS_ID_POST", adapter.getItem(position).getPID());
        nexo.putExtra("PASS_ID_POSTER",adapter.getItem(position).getIdp());
        startActivity(nexo);

    }

    /**
     * Opens the poster's profile rather than this user's own.
     */
    @Override
    public void onNameClick(int position) {
        Intent nexo = new Intent(getApplicationContext(), UserActivity.class);
        nexo.putExtra("PASS_ID_USERPROFIL", adapter.getItem(position).getIdp());
        startActivity(nexo);
    }

    /**
     * Builds a number from the current time in the GMT+01 zone by joining the year, the
     * Calendar.MONTH value as returned, the day, hour, minute and second as two-digit fields, and
     * the milliseconds as three digits. A four-digit year gives 4 + 5 * 2 + 3 = 17 digits, which
     * fits in a long of up to 19 digits.
     */
    public Long get_universelle_fromdate(){
        String datepart;
        final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+01"));
        datepart=String.format("%02d",c.get(Calendar.YEAR))+String.format("%02d",c.get(Calendar.MONTH))+ String.format("%02d",c.get(Calendar.DATE))+String.format("%02d",c.get(Calendar.HOUR_OF_DAY))+String.format("%02d",c.get(Calendar.MINUTE))+String.format("%02d",c.get(Calendar.SECOND))+String.format("%03d",c.get(Calendar.MILLISECOND));
        return Long.parseLong(datepart);
    }

    /**
     * Deletes from the last-post database every post whose q is at or below the cutoff from
     * get_a_fromdate_minus; it runs once per onCreate, before the first search.
     */
    public void  removelastpost (){
        // The cutoff is the time one day before now, in the same field layout as
        // get_a_fromdate_minus builds.
        Long date_limite = get_a_fromdate_minus();
        // endAt(date_limite) on an orderByChild("q") query selects every post whose q sorts at or below the
        // cutoff, and each match is then deleted.
        Query oldPostsQuery = refpostlast.orderByChild("q").endAt(date_limite);

        oldPostsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot postSnapshot: dataSnapshot.getChildren()) {

                    // Each match is removed through its own reference, so one failed delete does
                    // not stop the others.
                    postSnapshot.getRef().removeValue();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read is ignored like in the other listeners in this class; the next
                // start runs the cleanup again.
            }
        });
    }
    /**
     * Returns the time one day before now in the GMT+01 zone as year, month counted from 1, day,
     * hour, minute and second, each at least two digits, which makes 4 + 5 * 2 = 14 digits for a
     * four-digit year. With fixed field widths, a larger number always means a later time.
     */
    public Long get_a_fromdate_minus(){
        String datepart;
        final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+01"));
        // Calendar.add rolls the month and the year back as needed when the day crosses their
        // start.
        c.add(Calendar.DATE, -1);
        datepart=String.format("%02d",c.get(Calendar.YEAR))+String.format("%02d",(c.get(Calendar.MONTH)+1))+ String.format("%02d",c.get(Calendar.DATE))+String.format("%02d",c.get(Calendar.HOUR_OF_DAY))+String.format("%02d",c.get(Calendar.MINUTE))+String.format("%02d",c.get(Calendar.SECOND));
        return Long.parseLong(datepart);
    }

}
