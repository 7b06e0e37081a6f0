/*
 * Shows signed-out visitors a short list of compressed posts from Firebase Realtime Database,
 * filtered by genre and language, after signing them in anonymously. A successful anonymous
 * sign-in starts lance_recherche_new, which picks one of three single-shot queries from the
 * current taggenre and taglangue. Each query refills postInfoobject, drops the rows the active
 * filters reject, merge-sorts by q and hands a copy to AdapterCompressedGuest. The search sheet
 * edits the shared fields affiche_genre, affichelangue and b_unfound, and closing it turns the
 * indices into tags and runs the search again. Every click on a post, like, dislike, comment,
 * name, the profile image or the floating button opens a dialog that leads to login or sign-up,
 * with a chance of an interstitial ad when it is closed.
 */
package dorian.appotheose.com.musicapp;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.chip.Chip;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

/**
 * The activity is its own auth-state listener and the adapter's click listener, so the adapter's
 * callbacks arrive in the on...Click methods further down.
 */
public class MainGuestActivity extends AppCompatActivity implements FirebaseAuth.AuthStateListener, AdapterCompressedGuest.ClickListener
{

    private static final String TAG = "EmailPassword";
    private static final int NB_ENTRE_ADS = 9;
    private static final float ERREUR_ATTENTE = 0.75f;
    /**
     * Indices of the chosen genre and language. Each one indexes parallel arrays, so list_taggenre
     * and list_genre must keep the same order and length (16 entries), as must list_langue and
     * list_taglangue (10 entries), or the tag searched and the label shown will disagree.
     */
    int affiche_genre = 0;
    int affichelangue = 0;
    /**
     * Tags compared with the ge field of posts; index 0, all, means no genre filter and is the
     * value lance_recherche_new tests for.
     */
    final String[] list_taggenre = {"all", "rap", "pop", "rock", "bo", "techno", "randb", "punk", "house", "electro", "country", "indierock", "latine", "classical", "kpop", "other"};
    /**
     * String resource ids for the genre labels shown on the chip, in the same order as
     * list_taggenre.
     */
    final Integer[] list_genre = {R.string.s_all, R.string.s_rap, R.string.s_pop, R.string.s_rock, R.string.s_bandeoriginal, R.string.s_techno, R.string.s_randb, R.string.s_punk, R.string.s_house, R.string.s_electro, R.string.s_country, R.string.s_indierock, R.string.s_latine, R.string.s_classical, R.string.s_kpop, R.string.s_other};
    /**
     * Language labels, in the same order as list_taglangue below and as the sheet's list_btlangue.
     */
    final Integer[] list_langue = {R.string.s_all, R.string.s_english, R.string.s_germany, R.string.s_italy, R.string.s_france, R.string.s_japan, R.string.s_russia, R.string.s_china, R.string.s_dutch, R.string.s_other};
    final String[] list_taglangue = {"all", "english", "germany", "italy", "france", "japan", "russia", "china", "dutch", "other"};
    /**
     * Cap passed to limitToLast. Filtering runs after the fetch, so a search can show fewer posts
     * than this.
     */
    int max_search;
    DatabaseReference refuser;
    DatabaseReference refpost_compressed;
    UserInfo userinfo;
    private FirebaseAuth mAuth;
    private String s_genre_search;
    private String s_langue_search;
    private RecyclerView recyclerView;
    private AdapterCompressedGuest adapter;
    private TextView tv_empty;
    private SwipeRefreshLayout swipeContainer;
    private BottomSheetDialog bottomSheetSearch;
    private MediaRecorder recorder;
    private FirebaseAnalytics mFirebaseAnalytics;
    private int level_user = 1;
    private InterstitialAd mInterstitialAd;
    private String user_UID;
    private String taggenre;
    private String taglangue;
    ProgressBar progressBarcercle;
    private Button chipgenre;
    private Button chiplangue;
    private boolean b_unfound;
    /**
     * Working list that the queries fill and the merge sort rearranges in place; it is cleared at
     * the start of every query and only a copy reaches the adapter.
     */
    final List<PostCompressed> postInfoobject = new ArrayList<>();
    private boolean b_plus_de_deux_sec = false;
    /**
     * Count lists cleared at the start of each query and given to MainActivity.compte; the adapter
     * receives these same list objects, not copies.
     */
    private List<Long> listnbComment = new ArrayList<>();
    private List<Long> listnbLike = new ArrayList<>();
    private List<Long> listnbDislike = new ArrayList<>();


    FirebaseDatabase databaseprimary;
    FirebaseDatabase databaselastpost;
    FirebaseDatabase databasesecondary;
    FirebaseDatabase database_posts_guest;
    DatabaseReference refpost;

    DatabaseReference refpostlast;
    Long dateactuelle;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_guest);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mAuth = FirebaseAuth.getInstance();
        userinfo = new UserInfo();

        databaseprimary = FirebaseDatabase.getInstance();
        databasesecondary = FirebaseDatabase.getInstance("https://db-secondary.example/");

        // Searches filtered by genre or language read Posts from this instance through
        // refpost_compressed.
        database_posts_guest = FirebaseDatabase.getInstance("https://your-posts-compressed-database.firebaseio.com/");

        refpost = databaseprimary.getReference("Posts");
        refuser = databaseprimary.getReference("Users");

        refpost_compressed = database_posts_guest.getReference("Posts");


        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The all/all search reads Posts from this separate instance, ordered by q.
        databaselastpost = FirebaseDatabase.getInstance("https://your-lastpost-database.firebaseio.com/");

        refpostlast = databaselastpost.getReference("Posts");


        final ImageView imageViewProfil = (ImageView) findViewById(R.id.imageView_profil);

        FloatingActionButton floatingActionButton = (FloatingActionButton) findViewById(R.id.floatingActionButton);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        tv_empty = (TextView) findViewById(R.id.textView32);
        progressBarcercle = (ProgressBar) findViewById(R.id.progressBar10);
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        chipgenre = (Button) findViewById(R.id.button21);
        chiplangue = (Button) findViewById(R.id.button35);
        Button searchbutton = (Button) findViewById(R.id.button);

        affiche_genre = 0;
        affichelangue = 0;

        // At most 8 posts are fetched per search.
        max_search = 8;

        b_unfound = false;

        // Both filters start at index 0, so the chips show the all label and the first search is
        // the all/all one.
        s_genre_search = getResources().getString(list_genre[affiche_genre]);
        s_langue_search = getResources().getString(list_langue[affichelangue]);

        taggenre = list_taggenre[affiche_genre];
        taglangue = list_taglangue[affichelangue];


        // The ad load starts once here; mInterstitialAd stays null until the load callback fires.
        get_ad();

        // Reverse layout with stack-from-end places adapter position 0 at the bottom, so the last
        // item of the ascending q sort shows at the top.
        LinearLayoutManager mNewLayoutManager = new LinearLayoutManager(this);
        mNewLayoutManager.setReverseLayout(true);
        mNewLayoutManager.setStackFromEnd(true);

        recyclerView.setLayoutManager(mNewLayoutManager);

        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_light);

        // The search button and both chips open the same sheet; affiche_search_detail_bottom
        // ignores a tap while a sheet is already showing.
        searchbutton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                affiche_search_detail_bottom();
            }
        });

        chipgenre.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                affiche_search_detail_bottom();
            }
        });

        chiplangue.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                affiche_search_detail_bottom();
            }
        });

        // The floating button and the profile image only lead guests to the login/sign-up dialog.
        floatingActionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                open_dialog_guest_login();
            }
        });

        imageViewProfil.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                open_dialog_guest_login();
            }
        });


        // Only the presence of link data is checked, and it just triggers a toast.
        Intent appLinkIntent = getIntent();
        String appLinkAction = appLinkIntent.getAction();
        Uri appLinkData = appLinkIntent.getData();
        if (appLinkData != null) {
            Toast.makeText(getApplicationContext(), "Worked", Toast.LENGTH_SHORT).show();
        }


        chipgenre.setText(s_genre_search);
        chiplangue.setText(s_langue_search);

        // Searching depends on this sign-in: user_UID is set and the first search runs only in the
        // success branch.
        mAuth.signInAnonymously().addOnCompleteListener(this, new OnCompleteListener<AuthResult>()
        {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task)
            {
                if (task.isSuccessful())
                {
                    // Sign in success, update UI with the signed-in user's information

                    FirebaseUser user = mAuth.getCurrentUser();

                    // Kept for the adapter built in affiche_recycler_view.
                    user_UID = user.getUid();

                    lance_recherche_new();

                }
                else
                    {
                    // If sign in fails, display a message to the user.
                    Toast.makeText(MainGuestActivity.this, "Authentication failed.",
                            Toast.LENGTH_SHORT).show();

                        // On failure the guest screen closes and sign-up opens; finish only
                        // schedules the close, so startActivity still runs after it.
                        Intent intentmainc = new Intent(getApplicationContext(), SignUpActivity.class);

                        finish();
                        startActivity(intentmainc);

                }
            }
        });
    }

    /**
     * Loads one interstitial into mInterstitialAd; the close button of the guest dialog shows it
     * only while this field is non-null.
     */
    public void get_ad() {

        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this,"ca-app-pub-0000000000000000/0000000000",
                adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
                        // The full-screen callback is attached before any show, so
                        // onAdShowedFullScreenContent is able to clear the reference.
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                            @Override
                            public void onAdDismissedFullScreenContent() {
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                            }

                            // Clearing the field lets this ad be shown only once; get_ad is called
                            // only from onCreate, so later close taps find null and simply
                            // dismiss.
                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when ad is shown.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                mInterstitialAd = null;
                            }
                        });
                    }
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // A failed load leaves the field null, so the close button just dismisses
                        // the dialog.
                        mInterstitialAd = null;
                    }
                });

    }


    /**
     * Pairs with onStop, which removes the same listener, so it is registered only while the
     * activity is started.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        FirebaseAuth.getInstance().addAuthStateListener(this);


    }

    /**
     * Builds a fresh sheet only when none is showing, so repeated taps on the search button or
     * either chip don't stack sheets. Its buttons only store the chosen index in affiche_genre or
     * affichelangue and move the highlight; closing the sheet applies them to the tags and
     * searches again.
     */
    public void affiche_search_detail_bottom()
    {
        if (bottomSheetSearch == null || !bottomSheetSearch.isShowing()) {
            bottomSheetSearch = new BottomSheetDialog(this, R.style.AppBottomSheetDialogTheme);

            View bottomSheetView1 = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_search, findViewById(R.id.linearelayoutsearch));

            bottomSheetView1.requestLayout();

            Button signup_text = (Button) bottomSheetView1.findViewById(R.id.button5);

            final Button bt_allt = (Button) bottomSheetView1.findViewById(R.id.button6);
            final Button bt_alll = (Button) bottomSheetView1.findViewById(R.id.button12);

            final Button bt_rap = (Button) bottomSheetView1.findViewById(R.id.button7);
            final Button bt_pop = (Button) bottomSheetView1.findViewById(R.id.button8);
            final Button bt_rock = (Button) bottomSheetView1.findViewById(R.id.button9);
            final Button bt_bo = (Button) bottomSheetView1.findViewById(R.id.button10);
            final Button bt_techno = (Button) bottomSheetView1.findViewById(R.id.button11);
            final Button bt_randb = (Button) bottomSheetView1.findViewById(R.id.button13);
            final Button bt_punk = (Button) bottomSheetView1.findViewById(R.id.button14);
            final Button bt_house = (Button) bottomSheetView1.findViewById(R.id.button15);
            final Button bt_electro = (Button) bottomSheetView1.findViewById(R.id.button16);
            final Button bt_country = (Button) bottomSheetView1.findViewById(R.id.button17);
            final Button bt_indierock = (Button) bottomSheetView1.findViewById(R.id.button19);
            final Button bt_latine = (Button) bottomSheetView1.findViewById(R.id.button22);
            final Button bt_classical = (Button) bottomSheetView1.findViewById(R.id.button23);
            final Button bt_kpop = (Button) bottomSheetView1.findViewById(R.id.button24);
            final Button bt_other = (Button) bottomSheetView1.findViewById(R.id.button31);
            // Button order must match list_taggenre and list_genre, because affiche_genre indexes
            // all three arrays.
            final Button[] list_btgenre = {bt_allt, bt_rap, bt_pop, bt_rock, bt_bo, bt_techno, bt_randb, bt_punk, bt_house, bt_electro, bt_country, bt_indierock, bt_latine, bt_classical, bt_kpop, bt_other};


            final Button bt_english = (Button) bottomSheetView1.findViewById(R.id.button25);
            final Button bt_germany = (Button) bottomSheetView1.findViewById(R.id.button26);
            final Button bt_italy = (Button) bottomSheetView1.findViewById(R.id.button39);
            final Button bt_france = (Button) bottomSheetView1.findViewById(R.id.button18);
            final Button bt_japan = (Button) bottomSheetView1.findViewById(R.id.button27);
            final Button bt_russia = (Button) bottomSheetView1.findViewById(R.id.button28);
            final Button bt_china = (Button) bottomSheetView1.findViewById(R.id.button29);
            final Button bt_dutch = (Button) bottomSheetView1.findViewById(R.id.button30);
            final Button bt_other_langue = (Button) bottomSheetView1.findViewById(R.id.button32);
            final Chip chip = (Chip) bottomSheetView1.findViewById(R.id.chip2);
            // Order matches list_taglangue: france is at index 4, before japan at 5, and the click
            // handlers below set those same indices.
            final Button[] list_btlangue = {bt_alll, bt_english, bt_germany, bt_italy, bt_france, bt_japan, bt_russia, bt_china, bt_dutch, bt_other_langue};


            final Button bt_subscribe = (Button) bottomSheetView1.findViewById(R.id.button38);

            // The chip starts from the current b_unfound. A change is written to the field at
            // once, but it only affects results at the next search, which closing the sheet
            // triggers.
            chip.setChecked(b_unfound);

            chip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    b_unfound = isChecked;
                }
            });

            // Highlight the current choices so the sheet reopens showing the filters in effect.
            list_btgenre[affiche_genre].setSelected(true);
            list_btlangue[affichelangue].setSelected(true);

            bt_subscribe.setVisibility(View.INVISIBLE);


            // Every filter button follows one pattern: store its index, clear every highlight in
            // its group with selectedfalseliste, then select itself. Nothing is searched until the
            // sheet closes.
            bt_allt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    affiche_genre = 0;
                    selectedfalseliste(list_btgenre);
                    bt_allt.setSelected(true);
                }
            });

            bt_rap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    affiche_genre = 1;
                    selectedfalseliste(list_btgenre);
                    bt_rap.setSelected(true);

                }
            });

            bt_pop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    affiche_genre = 2;
                    selectedfalseliste(list_btgenre);
                    bt_pop.setSelected(true);
                }
            });

            bt_rock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    affiche_genre = 3;
                    selectedfalseliste(list_btgenre);
                    bt_rock.setSelected(true);
                }
            });

            bt_bo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    affiche_genre = 4;
                    selectedfalseliste(list_btgenre);
                    bt_bo.setSelected(true);
                }
            });

            bt_techno.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    affiche_genre = 5;
                    selectedfalseliste(list_btgenre);
                    bt_techno.setSelected(true);
                }
            });

            bt_randb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    affiche_genre = 6;
                    selectedfalseliste(list_btgenre);
                    bt_randb.setSelected(true);
                }
            });

            bt_punk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    affiche_genre = 7;
                    selectedfalseliste(list_btgenre);
                    bt_punk.setSelected(true);
                }
            });

            bt_house.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    affiche_genre = 8;
                    selectedfalseliste(list_btgenre);
                    bt_house.setSelected(true);
                }
            });
            bt_electro.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    affiche_genre = 9;
                    selectedfalseliste(list_btgenre);
                    bt_electro.setSelected(true);
                }
            });

            bt_country.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    affiche_genre = 10;
                    selectedfalseliste(list_btgenre);
                    bt_country.setSelected(true);
                }
            });

            bt_indierock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    affiche_genre = 11;
                    selectedfalseliste(list_btgenre);
                    bt_indierock.setSelected(true);
                }
            });

            bt_latine.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    affiche_genre = 12;
                    selectedfalseliste(list_btgenre);
                    bt_latine.setSelected(true);
                }
            });

            bt_classical.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    affiche_genre = 13;
                    selectedfalseliste(list_btgenre);
                    bt_classical.setSelected(true);
                }
            });

            bt_kpop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    affiche_genre = 14;
                    selectedfalseliste(list_btgenre);
                    bt_kpop.setSelected(true);
                }
            });

            bt_other.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    affiche_genre = 15;
                    selectedfalseliste(list_btgenre);
                    bt_other.setSelected(true);
                }
            });

            // Language buttons follow the same pattern with affichelangue and list_btlangue; each
            // stored index must equal the button's position in that array.
            bt_alll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    affichelangue = 0;
                    selectedfalseliste(list_btlangue);
                    bt_alll.setSelected(true);
                }
            });
            bt_english.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    affichelangue = 1;
                    selectedfalseliste(list_btlangue);
                    bt_english.setSelected(true);
                }
            });
            bt_germany.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    affichelangue = 2;
                    selectedfalseliste(list_btlangue);
                    bt_germany.setSelected(true);
                }
            });
            bt_italy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    affichelangue = 3;
                    selectedfalseliste(list_btlangue);
                    bt_italy.setSelected(true);
                }
            });
            // Japan and Russia are wired before France here, but the indices follow
            // list_taglangue, not the order of these blocks.
            bt_japan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    affichelangue = 5;
                    selectedfalseliste(list_btlangue);
                    bt_japan.setSelected(true);
                }
            });
            bt_russia.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    affichelangue = 6;
                    selectedfalseliste(list_btlangue);
                    bt_russia.setSelected(true);
                }
            });
            bt_france.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    affichelangue = 4;
                    selectedfalseliste(list_btlangue);
                    bt_france.setSelected(true);
                }
            });

            bt_china.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    affichelangue = 7;
                    selectedfalseliste(list_btlangue);
                    bt_china.setSelected(true);
                }
            });

            bt_dutch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    affichelangue = 8;
                    selectedfalseliste(list_btlangue);
                    bt_dutch.setSelected(true);
                }
            });

            bt_other_langue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    affichelangue = 9;
                    selectedfalseliste(list_btlangue);
                    bt_other_langue.setSelected(true);
                }
            });

            // Opens the login dialog on top of the sheet, which stays open.
            signup_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    open_dialog_guest_login();
                }
            });

            // Any dismissal, whether by outside touch, back or code, runs this: the indices become
            // tags and chip labels, and a new search starts even when nothing changed.
            bottomSheetSearch.setOnDismissListener(d -> {
                taggenre = list_taggenre[affiche_genre];
                taglangue = list_taglangue[affichelangue];
                // setText with a string resource id, so the chip shows the localized label.
                chipgenre.setText(list_genre[affiche_genre]);
                chiplangue.setText(list_langue[affichelangue]);
                lance_recherche_new();
            });
            bottomSheetSearch.setContentView(bottomSheetView1);
            bottomSheetSearch.setCanceledOnTouchOutside(true);
            bottomSheetSearch.show();
            bottomSheetSearch.setCancelable(true);
        }
    }

    /**
     * After the default back handling finishes this activity, the home screen is launched in a new
     * task.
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
     * Registered in onStart and removed in onStop; nothing here changes the screen.
     */
    @Override
    public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth)
    {
        FirebaseUser user = firebaseAuth.getCurrentUser();

    }

    public void lance_recherche_new() {
        // Stores the number built by get_universelle_fromdate at the start of each search.
        dateactuelle = get_universelle_fromdate();

        // The list and the empty text stay hidden and the spinner shows until
        // affiche_recycler_view runs in the query callback, or the query is cancelled.
        recyclerView.setVisibility(View.GONE);
        tv_empty.setVisibility(View.GONE);
        progressBarcercle.setVisibility(View.VISIBLE);
        // Dispatch on which filters are set. Example: genre rap with language all runs trie_genre
        // with rap; genre rap with language france runs trie_langue with france, whose callback
        // then keeps only posts whose ge equals rap.
        if (taglangue.equals(list_taglangue[0]) && taggenre.equals(list_taggenre[0]))
            {

            trie_all_all();

            // Each branch logs an analytics event; the all/all case has its own event name and the
            // other three share one.
            Bundle bundle2 = new Bundle();
            bundle2.putString("search_new", "TEST");
            mFirebaseAnalytics.logEvent("searchGuessAll", bundle2);

        } else if (taglangue.equals(list_taglangue[0]))
            {


            trie_genre(taggenre);

            Bundle bundle2 = new Bundle();
            bundle2.putString("search_new", "TEST");
            mFirebaseAnalytics.logEvent("searchGuessSpe", bundle2);

        } else if (taggenre.equals(list_taggenre[0]))
            {

            trie_langue(taglangue);
            Bundle bundle2 = new Bundle();
            bundle2.putString("search_new", "TEST");
            mFirebaseAnalytics.logEvent("searchGuessSpe", bundle2);

        } else
            {

            trie_langue(taglangue);
            Bundle bundle2 = new Bundle();
            bundle2.putString("search_new", "TEST");
            mFirebaseAnalytics.logEvent("searchGuessSpe", bundle2);

        }

        // Called right after the query is sent, so the refresh indicator goes off before results
        // arrive; the spinner covers the wait.
        swipeContainer.setRefreshing(false);

    }

    // Merge sort of postInfoobject by ascending q, between indices inf and sup
    public void trie_fusion_order(int inf, int sup) {


        // An empty list gives the call (0, -1) and a single element gives inf equal to sup; both
        // return without work. Example: q values 5, 2, 9 split at milieu 1, the left half 5, 2
        // merges into 2, 5, then merging with 9 gives 2, 5, 9.
        if (inf < sup) {

            int milieu = (inf + sup) / 2;

            trie_fusion_order(inf, milieu);
            trie_fusion_order(milieu + 1, sup);
            fusionner(inf, milieu, sup);
        }

    }


    /**
     * Merges the sorted runs inf..milieu and milieu+1..sup of postInfoobject in place, reading
     * from a snapshot so that writes into the target range never overwrite an element not yet
     * read.
     */
    public void fusionner(int inf, int milieu, int sup) {

        // The whole list is copied on every merge, at most max_search elements here.
        List<PostCompressed> tmp = new ArrayList<PostCompressed>(postInfoobject);

        int a = inf;
        int b = milieu + 1;
        int c = inf;


        while ((a <= milieu) && (b <= sup)) {


            // <= takes the left element on equal q, so posts with the same q keep their fetched
            // order.
            if (tmp.get(a).getQ() <= tmp.get(b).getQ()) {

                postInfoobject.set(c, tmp.get(a));
                a = a + 1;

            } else {

                postInfoobject.set(c, tmp.get(b));
                b = b + 1;
            }
            c = c + 1;
        }
        // When the main loop ends one run is exhausted, so only one of the two loops below copies
        // anything.
        if( c <= sup){
            while ((a <= milieu)) {
                postInfoobject.set(c, tmp.get(a));
                a = a + 1;
                c = c + 1;
            }
            while ((b <= sup)) {
                postInfoobject.set(c, tmp.get(b));
                b = b + 1;
                c = c + 1;
            }
        }
    }

    private void remove_solved() {

        // Walks backward so that removing index i never shifts an index still to be visited.
        for (int i = postInfoobject.size()-1; i>=0; i--) {
            // A post with s equal to 1 is dropped while the sheet's chip is checked.
            if (postInfoobject.get(i).getS() == 1) {

                postInfoobject.remove(i);
            }
        }

    }


    /**
     * Keeps only posts whose ge equals genre exactly; the parameter shadows the field of the same
     * name, and callers pass that field.
     */
    private void remove_to_select_genre(List<PostCompressed> postInfoobject, String genre) {

        for (int i = postInfoobject.size()-1; i>=0; i--) {
            if (!postInfoobject.get(i).getGe().equals(genre)) {

                postInfoobject.remove(i);
            }
        }
    }

    /**
     * Same backward walk as the genre filter, keeping only posts whose le equals langue exactly.
     */
    private void remove_to_select_langue(List<PostCompressed> postInfoobject, String langue) {

        for (int i = postInfoobject.size()-1; i>=0; i--) {
            if (!postInfoobject.get(i).getLe().equals(langue)) {

                postInfoobject.remove(i);

            }
        }
    }

    private void trie_langue(String langue) {
        postInfoobject.clear();
        listnbComment.clear();
        listnbLike.clear();
        listnbDislike.clear();

        refpost_compressed.orderByChild("le").startAt(langue).endAt(langue + "\uf8ff").limitToLast(max_search).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Children arrive in le order; the merge sort below reorders them by q.
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {

                        postInfoobject.add(postSnapshot.getValue(PostCompressed.class));

                }

                if (b_unfound) {
                    remove_solved();
                }
                // With a specific genre as well, the genre filter runs locally after the fetch, so
                // the result can drop below max_search.
                if (!taggenre.equals(list_taggenre[0])) {
                    remove_to_select_genre(postInfoobject, taggenre);
                }

                // Filtering and sorting finish before compte, so compte receives the list in its
                // final order and content.
                trie_fusion_order(0, postInfoobject.size()-1);
                MainActivity.compte(dataSnapshot, postInfoobject, listnbComment, listnbLike, listnbDislike);

                affiche_recycler_view(postInfoobject);


            }

            // A cancelled read hides the spinner and shows the error; no list is set.
            @Override
            public void onCancelled(DatabaseError error) {
                progressBarcercle.setVisibility(View.GONE);
                Toast.makeText(MainGuestActivity.this, error.toException().getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Mirror of trie_langue keyed on ge, with the language filter applied locally after the fetch.
     */
    private void trie_genre(String genre) {
        postInfoobject.clear();
        listnbComment.clear();
        listnbLike.clear();
        listnbDislike.clear();

        refpost_compressed.orderByChild("ge").startAt(genre).endAt(genre + "\uf8ff").limitToLast(max_search).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    postInfoobject.add(postSnapshot.getValue(PostCompressed.class));
                }

                if (b_unfound) {
                    remove_solved();
                }
                if (!taglangue.equals(list_taglangue[0])) {
                    remove_to_select_langue(postInfoobject, taglangue);
                }

                trie_fusion_order(0, postInfoobject.size()-1);
                MainActivity.compte(dataSnapshot, postInfoobject, listnbComment, listnbLike, listnbDislike);


                affiche_recycler_view(postInfoobject);


            }

            @Override
            public void onCancelled(DatabaseError error) {
                progressBarcercle.setVisibility(View.GONE);
                Toast.makeText(MainGuestActivity.this, error.toException().getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

    }


    /**
     * Clears the highlight of every button in one group before the caller selects one.
     */
    private void selectedfalseliste(Button[] list) {
        for (Button button : list) {
            button.setSelected(false);
        }
    }

    /**
     * All/all search: the max_search posts with the highest q in the last-post database, filtered
     * only by the unfound chip.
     */
    private void trie_all_all() {
        postInfoobject.clear();
        listnbComment.clear();
        listnbLike.clear();
        listnbDislike.clear();

        // limitToLast on a q ordering returns the highest q values, which the ascending sort then
        // puts last, at the top of the reversed list.
        refpostlast.orderByChild("q").limitToLast(max_search).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {

                    postInfoobject.add(postSnapshot.getValue(PostCompressed.class));
                }


                if (b_unfound) {
                    remove_solved();
                }

                trie_fusion_order(0, postInfoobject.size()-1);
                MainActivity.compte(dataSnapshot, postInfoobject, listnbComment, listnbLike, listnbDislike);


                affiche_recycler_view(postInfoobject);


            }

            @Override
            public void onCancelled(DatabaseError error) {
                progressBarcercle.setVisibility(View.GONE);
                Toast.makeText(MainGuestActivity.this, error.toException().getMessage(), Toast.LENGTH_SHORT).show();
            }
        });


    }




    /**
     * Copies the list so the adapter keeps its own rows when the next search clears
     * postInfoobject.
     */
    private void affiche_recycler_view(List<PostCompressed> postInfoobject) {

        List<PostCompressed> postInfoobject2 = new ArrayList<>(postInfoobject);


        adapter = new AdapterCompressedGuest(this, postInfoobject2, user_UID, this, listnbComment, listnbLike, listnbDislike);

        recyclerView.setAdapter(adapter);


        // Empty results show the empty text in place of the list; in both cases the spinner is
        // hidden, ending the loading state set in lance_recherche_new.
        if (postInfoobject2.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            tv_empty.setVisibility(View.VISIBLE);
            progressBarcercle.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            tv_empty.setVisibility(View.GONE);
            progressBarcercle.setVisibility(View.GONE);
        }

    }


    /**
     * Guests cannot act on a post: every adapter callback ignores position p and opens the login
     * dialog.
     */
    @Override
    public void onItemClick(int p)
    {
        open_dialog_guest_login();
    }

    @Override
    public void onLikeClick(final int p) {

        open_dialog_guest_login();
    }

    @Override
    public void onDisLikeClick(final int p) {

        open_dialog_guest_login();
    }


    @Override
    public void onCommClick(int p)
    {
        open_dialog_guest_login();
    }

    @Override
    public void onNameClick(int p)
    {
        open_dialog_guest_login();
    }

    /**
     * Builds a number from the current time in the fixed zone GMT+01 by joining fixed-width
     * fields: a four-digit year, two digits each for month, day, hour, minute and second, and
     * three for milliseconds, 17 digits that fit in a long. Calendar.MONTH is zero-based, so
     * January gives 00. Because every field has a fixed width, a later time in this zone gives a
     * larger number.
     */
    public Long get_universelle_fromdate() {
        Calendar TIME = Calendar.getInstance(TimeZone.getTimeZone("GMT+01"));
        String year = String.format("%02d", TIME.get(Calendar.YEAR));
        String month = String.format("%02d", TIME.get(Calendar.MONTH));
        String date = String.format("%02d", TIME.get(Calendar.DATE));
        String hour = String.format("%02d", TIME.get(Calendar.HOUR_OF_DAY));
        String minute = String.format("%02d", TIME.get(Calendar.MINUTE));
        String sec = String.format("%02d", TIME.get(Calendar.SECOND));
        String millsec = String.format("%03d", TIME.get(Calendar.MILLISECOND));

        String dateuni = year + month + date + hour + minute + sec + millsec;

        return Long.parseLong(dateuni);

    }

    public void open_dialog_guest_login() {

        // A plain dialog without a title; it is cancelable, so back closes it without any ad.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_guest_login);

        Button bt_signin = (Button) dialog.findViewById(R.id.button40);
        Button bt_signup = (Button) dialog.findViewById(R.id.button41);
        Button bt_close = (Button) dialog.findViewById(R.id.button42);

        bt_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // nextInt(2) returns 0 or 1, so a loaded ad is shown on about half of the close
                // taps; otherwise the dialog only closes.
                Random rn = new Random();
                int coins_result = rn.nextInt(2);
                if (mInterstitialAd != null && coins_result==1) {
                    mInterstitialAd.show(MainGuestActivity.this);
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                }
            }
        });

        bt_signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both buttons finish this activity and start their target screen; finish only
                // schedules the close, so startActivity still runs.
                Intent intentmainc = new Intent(getApplicationContext(), LoginActivity.class);

                finish();
                startActivity(intentmainc);
            }
        });
        bt_signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intentmainc = new Intent(getApplicationContext(), SignUpActivity.class);

                finish();
                startActivity(intentmainc);
            }
        });

        dialog.show();
    }

}
