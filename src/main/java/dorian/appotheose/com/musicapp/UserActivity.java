/*
 * Shows the profile of the user whose id arrives in the "PASS_ID_USERPROFIL" extra, and compares
 * that id with the signed-in user to choose a visitor layout (Posts and Level tabs) or an owner
 * layout that adds a Notification tab, the settings button and the red notification dot.
 * get_database_et_affiche reads the profile's level, counters and pseudo once each. Each counter
 * read calls get_and_update_score_nb_de_point, which recomputes the weighted score, writes it to
 * the Users node and to the separate rank database, derives a level through affiche_pg and starts
 * the live rank listener in get_rank. The rank dialog lists the top 50 scores and opens another
 * profile on tap; the settings sheet offers contributor lists, a pseudo change and sign-out.
 */
package dorian.appotheose.com.musicapp;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import dorian.appotheose.com.musicapp.Contributors.AdapterContributor;
import dorian.appotheose.com.musicapp.Contributors.ContributorsInfo;
import dorian.appotheose.com.musicapp.Ranking.AdapterRankCompressed;
import dorian.appotheose.com.musicapp.Ranking.UserRankInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

public class UserActivity extends AppCompatActivity {

    private TextView tv_name, tv_title,tv_like,tv_post,tv_found,tv_rank;
    private LinearLayout layout_rank;
    private ImageView im_lvl,imageView_rouge;

    private AdapterRankCompressed adapterUserRank;

    private FirebaseAuth mAuth;
    FirebaseDatabase database;
    FirebaseDatabase database_rank;
    /**
     * reftheiruser points at the displayed user's node and is the source of every profile read,
     * while refuser is the Users root used for writes keyed by a UID, and refrank is the root of
     * the rank database.
     */
    DatabaseReference refmyuser,reftheiruser,refuser,refrank,refkdo;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * UID_passed is the profile being shown and my_UID the signed-in user; when the two are equal,
     * the screen is the owner's own profile.
     */
    String UID_passed,my_UID;
    private BottomSheetDialog bottomSheetSettings;

    /**
     * Both levels are 1-based, so they are used as array indexes after subtracting one.
     */
    Integer level,level_old;
    /**
     * Six titles indexed by level_old-1, so level_old 1 to 6 each select one entry.
     */
    Integer[] titre_lvl= {R.string.s_titre_bronze,R.string.s_titre_argent,R.string.s_titre_or,R.string.s_titre_vert,R.string.s_titre_bleu,R.string.s_titre_rouge};
    /**
     * Badge drawables indexed by level-1; the first six are in the same order as the titles in
     * titre_lvl.
     */
    Integer[] list_lvl = {R.drawable.badge_bronze,R.drawable.badge_argent,R.drawable.badge_or,R.drawable.badge_vert,R.drawable.badge_bleu,R.drawable.badge_rouge,R.drawable.gadge_un,R.drawable.badge_deux,R.drawable.badge_trois,R.drawable.badge_roi};

    /**
     * The counters start at 0, so a score computed before every counter read has arrived counts
     * the missing counters as zero.
     */
    long nb_like = 0;
    long nb_found=0;
    long nb_post=0;
    /**
     * Score weights: for example, 3 found, 5 likes and 4 posts give 3*10 + 5*1 + 4*2 = 43.
     */
    int coeff_like=1;
    int coeff_found=10;
    int coeff_post=2;
    /**
     * Level thresholds, each ten times the previous one; a score of 43 lies in [10, 100) and so
     * gives level 2.
     */
    int lim1=10;
    int lim2=100;
    int lim3=1000;
    int lim4=10000;
    int lim5=100000;

    private AdapterContributor adapterContributornew,adapterContributorbest;
    /**
     * Kept so that get_rank registers only one listener and onDestroy can detach it.
     */
    private ValueEventListener listener_rank;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        tv_name = findViewById(R.id.textView3);
        tv_title = findViewById(R.id.textView6);
        tv_like = findViewById(R.id.textView_liked);
        tv_post = findViewById(R.id.textView_posts);
        tv_found = findViewById(R.id.textView_found);
        tv_rank= findViewById(R.id.textView_rank);
        imageView_rouge= findViewById(R.id.imageView13);
        layout_rank = findViewById(R.id.layout_rank);
        im_lvl = findViewById(R.id.imageView);
        ImageView imageViewbutton = findViewById(R.id.imageView2);
        ViewPager pager = findViewById(R.id.viewpager);
        TabLayout tabLayout =  findViewById(R.id.tablayout);
        mAuth = FirebaseAuth.getInstance();
        database = FirebaseDatabase.getInstance();
        // A second database instance for ranking: each child of its root is keyed by UID and holds
        // "s" (score), "l" (level) and "n" (pseudo).
        database_rank = FirebaseDatabase.getInstance("https://YOUR_PROJECT_ID-rank.firebaseio.com/");
        refrank=database_rank.getReference();
        refuser=database.getReference("Users");
        refkdo=database.getReference("Kdo");


        final ProgressDialog progressDialog = new ProgressDialog(this);

        progressDialog.setMessage("Loading");
        progressDialog.setCancelable(false);

        // The Google client is built here so that signOutAll can sign out of Google as well as
        // Firebase.
        GoogleSignInOptions mGoogleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this,mGoogleSignInOptions);


        // reftheiruser must be set before get_database_et_affiche and affiche_rouge_notif run,
        // because both read through it.
        if (getIntent().getExtras() != null) {
            UID_passed = getIntent().getStringExtra("PASS_ID_USERPROFIL");
            reftheiruser=database.getReference("Users/"+UID_passed);
        }
        // my_UID stays null when nobody is signed in; UID_passed.equals(null) is then false, and
        // the visitor layout is chosen.
        if (mAuth.getCurrentUser()!=null) {
            my_UID = mAuth.getCurrentUser().getUid();
            refmyuser=database.getReference("Users/"+ my_UID);

        }
        // The reads are asynchronous, so the views fill in as each callback fires, after onCreate
        // has returned.
        get_database_et_affiche();

        if (!UID_passed.equals(my_UID)){
            tabLayout.addTab(tabLayout.newTab().setText("Posts"));
            tabLayout.addTab(tabLayout.newTab().setText("Level"));
            PagerAdapter pageradapt = new PagerAdapter(getSupportFragmentManager(), 2,UID_passed,my_UID);
            pager.setAdapter(pageradapt);
            pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            // In this branch affiche_rouge_notif can only hide the dot, because it shows the dot
            // only when UID_passed equals my_UID.
            affiche_rouge_notif();
            imageViewbutton.setVisibility(View.GONE);
            imageView_rouge.setVisibility(View.INVISIBLE);

        }
        else {
            // The dot is shown at once here, and the callback hides it again if the stored notif
            // count is 0.
            affiche_rouge_notif();
            imageView_rouge.setVisibility(View.VISIBLE);
            tabLayout.addTab(tabLayout.newTab().setText("Posts"));
            tabLayout.addTab(tabLayout.newTab().setText("Level"));
            tabLayout.addTab(tabLayout.newTab().setText("Notification"));
            PagerAdapter pageradapt = new PagerAdapter(getSupportFragmentManager(), 3, UID_passed,my_UID);
            pager.setAdapter(pageradapt);
            pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            imageViewbutton.setVisibility(View.VISIBLE);

        }
        // Each tab gets a custom TextView in the avenirblack font, inflated without a parent so
        // that the tab can adopt it.
        for(int i = 0; i < tabLayout.getTabCount(); i++) {

            TextView tv=(TextView)LayoutInflater.from(this).inflate(R.layout.textviewfortab,null);

            tv.setTypeface(ResourcesCompat.getFont(getApplicationContext(),R.font.avenirblack));

            Objects.requireNonNull(tabLayout.getTabAt(i)).setCustomView(tv);
        }

        // Tab taps move the pager, and the page-change listener added above moves the tabs, which
        // keeps the two in step.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                pager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        layout_rank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(UserActivity.this,android.R.style.Theme_Light_NoTitleBar_Fullscreen);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.dialog_rank);
                ListView listviewrank = dialog.findViewById(R.id.listview_rank);
                final ArrayList<UserRankInfo> listuserrank = new ArrayList<>();
                // Single-element arrays let the anonymous listeners swap in the reversed lists
                // while the references stay final; until the data arrives, the click handler sees
                // an empty key list.
                final ArrayList<UserRankInfo>[] tempElements = new ArrayList[]{new ArrayList<>()};
                final ArrayList<String>[] tempElementsuid = new ArrayList[]{new ArrayList<>()};
                final ArrayList<String> listkeyuid = new ArrayList<>();

                // limitToLast(50) on the "s" ordering returns the 50 highest scores in ascending
                // order. Reversing both the entry list and the key list puts the highest score
                // first and keeps each key at the same index as its entry.
                refrank.orderByChild("s").limitToLast(50).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            try {
                                UserRankInfo userRankInfo = snapshot.getValue(UserRankInfo.class);
                                listuserrank.add(userRankInfo);
                                listkeyuid.add(snapshot.getKey());
                            }
                            catch (Exception e){
                                if (dialog !=null){
                                    dialog.dismiss();
                                }
                            }
                        }
                        tempElements[0] = new ArrayList<>(listuserrank);
                        Collections.reverse(tempElements[0]);
                        tempElementsuid[0] = new ArrayList<>(listkeyuid);
                        Collections.reverse(tempElementsuid[0]);
                        adapterUserRank = new AdapterRankCompressed(tempElements[0],getApplicationContext());
                        listviewrank.setAdapter(adapterUserRank);
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });

                listviewrank.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                        // The list position indexes the reversed key list, and the tapped UID
                        // opens a new UserActivity on top of this one.
                        String uiduser = tempElementsuid[0].get(position);
                        if (uiduser!=null) {
                            Intent intent = new Intent(getApplicationContext(), UserActivity.class);
                            intent.putExtra("PASS_ID_USERPROFIL", uiduser);
                            startActivity(intent);
                        }
                    }
                });
                dialog.show();
            }
        });

        imageViewbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // A new sheet and layout are built on every tap of the settings button.
                    bottomSheetSettings = new BottomSheetDialog(UserActivity.this,R.style.AppBottomSheetDialogTheme);

                    final View providerLayout = LayoutInflater.from(getApplicationContext())
                            .inflate(R.layout.dialog_settings, findViewById(R.id.linearlayoutsettings));
                    providerLayout.requestLayout();
                    final Button bt_change_pseudo = providerLayout.findViewById(R.id.button2);

                    final TextView tv_logout = providerLayout.findViewById(R.id.textView14);
                    final EditText ed_pseudo =  providerLayout.findViewById(R.id.editTextTextPersonName);


                    final Button button=providerLayout.findViewById(R.id.button36);

                    button.setTypeface(ResourcesCompat.getFont(getApplicationContext(),R.font.avenirblack));

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {


                            final Dialog dialog = new Dialog(UserActivity.this, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setCancelable(true);
                            dialog.setContentView(R.layout.dialog_constributors);

                            final FirebaseDatabase database = FirebaseDatabase.getInstance();
                            DatabaseReference contributorsref = database.getReference("Contributors");

                            ListView listviewnew = dialog.findViewById(R.id.recyclerviewnew);
                            ListView listviewbest = dialog.findViewById(R.id.recyclerviewBest);


                            final ArrayList<ContributorsInfo> listnew = new ArrayList<>();
                            final ArrayList<ContributorsInfo> listbest = new ArrayList<>();

                            // limitToLast(10) on key order returns the last ten keys ascending;
                            // the reversal shows the last key first.
                            contributorsref.orderByKey().limitToLast(10).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                        ContributorsInfo contributorInfo = snapshot.getValue(ContributorsInfo.class);
                                        listnew.add(contributorInfo);
                                    }
                                    ArrayList<ContributorsInfo> tempElementsnew = new ArrayList<>(listnew);
                                    Collections.reverse(tempElementsnew);
                                    adapterContributornew = new AdapterContributor(tempElementsnew,getApplicationContext());
                                    listviewnew.setAdapter(adapterContributornew);
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                            // The ten largest "montant" values arrive ascending and are reversed
                            // so that the largest is shown first.
                            contributorsref.orderByChild("montant").limitToLast(10).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                        ContributorsInfo contributorInfo = snapshot.getValue(ContributorsInfo.class);
                                        listbest.add(contributorInfo);
                                    }
                                    ArrayList<ContributorsInfo> tempElementsbest = new ArrayList<>(listbest);
                                    Collections.reverse(tempElementsbest);
                                    adapterContributorbest = new AdapterContributor(tempElementsbest,getApplicationContext());
                                    listviewbest.setAdapter(adapterContributorbest);
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });

                            dialog.show();

                        }
                    });
                    bt_change_pseudo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Any text, including an empty string, is passed to change_pseudo, and
                            // the sheet closes in either case.
                            if (ed_pseudo.getText()!=null) {
                                change_pseudo(ed_pseudo.getText().toString());
                            }
                            bottomSheetSettings.dismiss();
                        }
                    });

                tv_logout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // finish() removes this screen, so pressing back from LoginActivity
                            // does not return to the profile.
                            signOutAll();
                            Intent logout = new Intent(getApplicationContext(), LoginActivity.class);
                            startActivity(logout);
                            finish();
                        }
                    });

                    if (!bottomSheetSettings.isShowing()) {
                        bottomSheetSettings.setContentView(providerLayout);
                        bottomSheetSettings.setCanceledOnTouchOutside(true);
                        bottomSheetSettings.show();
                        bottomSheetSettings.setCancelable(true);
                    }
                }
        });



    }

    /**
     * Redeems a code typed in ed against the children of Kdo/pub. On a match it stores
     * SAVE_SI_ILYA_PUB=true in the MY_PREFS_NAME preferences and deletes the code, so each code
     * works only once. It relies on bottomSheetSettings already having been built; an unknown code
     * only shows an error toast.
     */
    void checkcodecadeau(final EditText ed){
        final String codekdo = ed.getText().toString();
            refkdo.child("pub").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if (snapshot.hasChild(codekdo)) {
                        SharedPreferences.Editor editor = getSharedPreferences("MY_PREFS_NAME", MODE_PRIVATE).edit();
                        editor.putBoolean("SAVE_SI_ILYA_PUB", true);
                        editor.apply();
                        refkdo.child("pub").child(codekdo).removeValue();
                        bottomSheetSettings.dismiss();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.s_error, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
    }

    /**
     * Firebase sign-out happens immediately, but the MySharedPref preferences are cleared only
     * when the asynchronous Google sign-out completes, which may be after the caller has already
     * moved on to LoginActivity.
     */
    private void signOutAll(){
       mAuth.signOut();
       mGoogleSignInClient.signOut().addOnCompleteListener(this,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        SharedPreferences.Editor editor = getSharedPreferences("MySharedPref", MODE_PRIVATE).edit();
                        editor.clear().apply();
                    }
                });
    }

    /**
     * Writes under the signed-in user's UID, not the viewed one. The rank entry's "n" is not
     * updated here; it is refreshed the next time a profile read copies the pseudo across.
     */
    public void change_pseudo(String newpseudo){
        refuser.child(my_UID).child("pseudo").setValue(newpseudo);
    }

    /**
     * Starts six independent single reads on the viewed user; their callbacks can complete in any
     * order.
     */
    public void get_database_et_affiche(){

        reftheiruser.child("level").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                level = dataSnapshot.getValue(Integer.class);
                if (level != null) {
                    // For example, level 3 selects list_lvl[2].
                    im_lvl.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), list_lvl[level-1]));//Set logo
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });

        reftheiruser.child("level_old").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                level_old = dataSnapshot.getValue(Integer.class);
                if (level_old == null||level_old<1) {   // Si level null ou inferieur a 1, lv 1
                    level_old= 1;
                }
                // After clamping, level_old 0 becomes 1 and selects titre_lvl[0].
                tv_title.setText(titre_lvl[level_old-1]);//Set title

                // Every counter callback also recomputes the score, so the write made after the
                // last counter arrives includes all three counters.
                get_and_update_score_nb_de_point();
                if (level_old<=6) {
                    refuser.child(UID_passed).child("level").setValue(level_old);//Copie level_old dans level tant qu'il ne depasse pas 6
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });

        reftheiruser.child("nb_found").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The Integer value is widened into the long field.
                nb_found=dataSnapshot.getValue(Integer.class);
                tv_found.setText(nb_found+"");
                get_and_update_score_nb_de_point(); // calcul du score


            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });

        reftheiruser.child("nb_like").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Unlike the other counters, this one is read as Long; both kinds fit the long
                // field.
                nb_like=dataSnapshot.getValue(Long.class);
                tv_like.setText(nb_like+"");
                get_and_update_score_nb_de_point();

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        reftheiruser.child("nb_post").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                nb_post=dataSnapshot.getValue(Integer.class);
                tv_post.setText(nb_post+"");

                get_and_update_score_nb_de_point();

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        reftheiruser.child("pseudo").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String pseudonew = dataSnapshot.getValue(String.class);
                tv_name.setText(pseudonew);
                // The pseudo is mirrored into the rank entry so that the ranking list can show
                // names.
                refrank.child(UID_passed).child("n").setValue(pseudonew);
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Children arrive in ascending order of "s". rank1 is the viewed user's 1-based ascending
     * position, and compteur ends at the entry count plus one, so compteur-rank1 is the position
     * counted from the top. For example, with 5 entries and the user highest, the result is 6-5 =
     * 1; a UID that is absent gives rank1 0, so the display shows count+1.
     */
    public void get_rank(){
        // One live listener follows every later rank change; it is removed in onDestroy.
        if (listener_rank != null) return;
        listener_rank = refrank.orderByChild("s").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    int rank1 = 0;
                    int compteur  = 1;
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        if (Objects.equals(ds.getKey().toString(), UID_passed)) {
                            rank1 = compteur;
                                }
                        compteur++;
                        }
                    tv_rank.setText((compteur-rank1)+"");
                }
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }

        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the one listener registered in get_rank, so that rank updates stop reaching
        // this activity's views.
        if (listener_rank != null) refrank.orderByChild("s").removeEventListener(listener_rank);
    }

    /**
     * Runs up to four times per profile load (once from level_old and once per counter read), and
     * each run rewrites the score in both databases.
     */
    public void get_and_update_score_nb_de_point(){

        long score = (nb_found*coeff_found)+(nb_like*coeff_like)+(nb_post*coeff_post) ;
        refuser.child(UID_passed).child("score").setValue(score);//Mise a jour du score dans la base de donnée
        refrank.child(UID_passed).child("s").setValue(score);
        get_rank();
        affiche_pg(score);

    }
    /**
     * The level derived from the score goes to level_old and the rank entry's "l"; on the next
     * load, the level_old callback copies it into "level" when it is 6 or less.
     */
    public void affiche_pg(long score){
        //Met a jour le level dans la base de donnee.
            int level_avec_score = getlevel_avec_score(score);
            refuser.child(UID_passed).child("level_old").setValue(level_avec_score);
            refrank.child(UID_passed).child("l").setValue(level_avec_score);
    }
    /**
     * Maps a score to a level from 1 to 6: a negative score, or 0 to 9, gives 1; exactly 10 gives
     * 2; 99999 gives 5; and 100000 or more gives 6.
     */
    public int getlevel_avec_score(long score){
        if (score<0||(score<lim1&&score>=0)){
            return 1;
        }
        if (score>=lim1&&score<lim2){
            return 2;
        }
        if (score>=lim2&&score<lim3){
            return 3;
        }
        if (score>=lim3&&score<lim4){
            return 4;
        }
        if (score>=lim4&&score<lim5){
            return 5;
        }
        if (score>0){
            return 6 ;
        }
        return 0;
    }
    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        // Back finishes the activity, but the event is still passed to the superclass.
        if (keycode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keycode, event);
    }

    /**
     * Reads the viewed user's notif count once; a nonzero count shows the dot only on the owner's
     * own profile.
     */
    public void affiche_rouge_notif() {
        reftheiruser.child("notif").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                int notif;
                try {
                    // A missing value gives null, which throws when unboxed to int; the catch then
                    // stores 0 and hides the dot.
                    notif = dataSnapshot.getValue(Integer.class);
                } catch (Exception e){
                    refuser.child(UID_passed).child("notif").setValue(0);
                    notif=0;
                }

                if (notif==0){
                    imageView_rouge.setVisibility(View.INVISIBLE);
                }
                else if (UID_passed.equals(my_UID)){
                    imageView_rouge.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

}
