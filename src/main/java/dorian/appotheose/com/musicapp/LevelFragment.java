/*
 * Shows a user's level and score page and lets the account owner pick which badge is displayed.
 * onCreateView binds the views, registers Firebase value listeners on the user's level_old, level,
 * nb_found, nb_like and nb_post nodes, and loads the four special-badge unlock flags from
 * SharedPreferences. Each counter change recomputes the score, writes it to the user node and to
 * the ranking database, derives a level from 1 to 6 and redraws the progress bars. The badge
 * buttons and gift-code dialog change the unlock flags or the "level" node, and gereaffichage
 * redraws the selection from levelifpaid and those flags. onDestroyView detaches the same five
 * listeners.
 */
package dorian.appotheose.com.musicapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.SkuDetails;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.List;

public class LevelFragment extends Fragment {

    /**
     * Large header views: badge image, title, description, "Level : n" text, points-within-level
     * text and the main progress bar.
     */
    private ImageView im_big_lvl;
    private TextView tv_big_title;
    private TextView tv_big_description;
    private TextView tv_lvl ;
    private TextView tv_point ;
    private ProgressBar pg_big;
    /**
     * One bar per tier from 1 to 5; tiers below the current one are filled to their max and tiers
     * above are set to 0.
     */
    private ProgressBar pg_bronze ;
    private ProgressBar pg_argent ;
    private ProgressBar pg_or ;
    private ProgressBar pg_vert ;
    private ProgressBar pg_bleu ;

    /**
     * Selection buttons for the default (score-based) badge and for the four special badges, which
     * write level 7 to 10.
     */
    private Button btdefault;
    private Button btun ;
    private Button btdeux;
    private Button bttrois;

    /**
     * The default database holds the "Users" and "Kdo" nodes; database_rank is a separate instance
     * whose root stores one score per UID.
     */
    FirebaseDatabase database_rank;
    FirebaseDatabase databaseprimary ;
    DatabaseReference refuser;
    DatabaseReference refkdo;

    DatabaseReference refrank ;


    /**
     * Last special level written by a badge button (7, 8, 9 or 10).
     */
    Integer level;
    private TextView tvun;
    private TextView tvdeux;
    private TextView tvtrois;
    private ConstraintLayout cun ;
    private ConstraintLayout cdeux ;
    private ConstraintLayout cquatre ;

    private ConstraintLayout ctrois;
    private ConstraintLayout cdef;



    /**
     * Indexed by level minus 1, so level 1 reads index 0; list_lvl has 10 drawables, covering
     * levels 1 to 10.
     */
    Integer[] titre_lvl = { R.string.s_titre_bronze, R.string.s_titre_argent, R.string.s_titre_or, R.string.s_titre_vert, R.string.s_titre_bleu, R.string.s_titre_rouge, };
    Integer[] list_lvl = {R.drawable.badge_bronze, R.drawable.badge_argent, R.drawable.badge_or, R.drawable.badge_vert, R.drawable.badge_bleu, R.drawable.badge_rouge,R.drawable.gadge_un,R.drawable.badge_deux,R.drawable.badge_trois,R.drawable.badge_roi};
    Integer[] des_lvl = { R.string.s_des_bronze, R.string.s_des_argent, R.string.s_des_or, R.string.s_des_vert, R.string.s_des_bleu, R.string.s_des_rouge,R.string.s_des_shop_1,R.string.s_des_shop_2,R.string.s_des_shop };


    /**
     * Counters mirrored from the user's nb_like, nb_found and nb_post nodes; each listener update
     * overwrites one of them and triggers a score recomputation.
     */
    long nb_like = 0;
    long nb_found = 0;
    long nb_post = 0;
    /**
     * Weights in the score: a found item is worth 10 points, a post 2 and a like 1.
     */
    int coeff_like = 1;
    int coeff_found = 10;
    int coeff_post = 2;

    /**
     * Tier thresholds: level n covers scores from the (n-1)th limit, 0 for level 1, up to but not
     * including the nth limit; 100000 or more is level 6.
     */
    int lim1 = 10;
    int lim2 = 100;
    int lim3 = 1000;
    int lim4 = 10000;
    int lim5 = 100000;
    /**
     * Unlock flags for the special badges, 1 when unlocked and 0 otherwise; they come from
     * SharedPreferences for the owner and are forced to 0 when viewing someone else.
     */
    private int lvlun;
    private int lvldeux;
    private ImageView imdefault;
    /**
     * Score-based level read from the level_old node; the default button copies it back into
     * "level".
     */
    Integer level_old;
    private Context mContext;
    private BottomSheetDialog bottomSheetDialog;
    List<SkuDetails> skuResultList;
    private Button btquatre;
    private TextView tvquatre;
    private int lvltrois;

    /**
     * Value of the user's "level" node; null or up to 6 means the default badge is selected, 7 to
     * 10 select a special badge.
     */
    Integer levelifpaid;
    private int lvlquatre;
    /**
     * Kept so onDestroyView can remove exactly these listeners from the same paths.
     */
    ValueEventListener l_level_old, l_level, l_nb_found, l_nb_like, l_nb_post;

    /**
     * URLULULE is opened by the first three special buttons while locked; URLYOUTUBE is opened by
     * the fourth.
     */
    private static String URLULULE="https://crowdfunding.example/project/";
    private static String URLYOUTUBE="https://video.example/channel/placeholder";
    /**
     * UID of the profile being shown, read from the "PASS_UI" argument; every database path in
     * this class is built from it.
     */
    String UID_passed;
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Stored for SharedPreferences, drawables, colors, toasts and the bottom sheet, all of
        // which need a Context.
        mContext =context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment must be created with arguments containing "PASS_UI", otherwise
        // getArguments() returns null here.
        UID_passed = getArguments().getString("PASS_UI");


        View view  = inflater.inflate(R.layout.fragment_level,container,false);

        tv_big_description=view.findViewById(R.id.textView11);
        tv_big_title=view.findViewById(R.id.textView10);
        tv_lvl = view.findViewById(R.id.textView8);
        tv_point = view.findViewById(R.id.textView9);
        im_big_lvl = view.findViewById(R.id.imageView6);
        pg_big = view.findViewById(R.id.progressBar);
        pg_bronze = view.findViewById(R.id.progressBar2);
        pg_argent = view.findViewById(R.id.progressBar3);
        pg_or = view.findViewById(R.id.progressBar4);
        pg_vert = view.findViewById(R.id.progressBar5);
        pg_bleu = view.findViewById(R.id.progressBar6);
        btdefault = view.findViewById(R.id.button200);
        btun=view.findViewById(R.id.button20);
        btdeux=view.findViewById(R.id.button201);
        bttrois=view.findViewById(R.id.button202);
        tvun=view.findViewById(R.id.textView20);
        tvdeux=view.findViewById(R.id.textView201);
        tvtrois =view.findViewById(R.id.textView202);
        cun = view.findViewById(R.id.cun);
        cdeux = view.findViewById(R.id.cdeux);
        ctrois = view.findViewById(R.id.ctrois);
        cdef = view.findViewById(R.id.cdef);
        cquatre = view.findViewById(R.id.ctrois0);
        tvquatre =view.findViewById(R.id.textView2020);
        btquatre=view.findViewById(R.id.button2020);
        imdefault= view.findViewById(R.id.imageView40);
        TextView ulule = view.findViewById(R.id.textView17);




         // The rank database is addressed by an explicit URL, while the user data uses the app's
         // default instance.
         databaseprimary = FirebaseDatabase.getInstance();
         database_rank = FirebaseDatabase.getInstance("https://YOUR_PROJECT_ID-rank.firebaseio.com/");

        refuser = databaseprimary.getReference("Users");
        refkdo = databaseprimary.getReference("Kdo");
        refrank = database_rank.getReference();

        // Listeners are registered first; their callbacks arrive later on the main thread, so by
        // then the unlock flags below have been assigned.
        get_database_et_affiche();

        // Needs a signed-in Firebase user; when the profile belongs to someone else, every flag is
        // 0 and all selection containers and the link text are hidden, leaving only the level
        // display.
        if (!UID_passed.equals(FirebaseAuth.getInstance().getCurrentUser().getUid())){
            lvlun=0;
            lvldeux=0;
            lvltrois=0;
            lvlquatre=0;

            cun.setVisibility(View.INVISIBLE);
            cdef.setVisibility(View.INVISIBLE);
            cdeux.setVisibility(View.INVISIBLE);
            ctrois.setVisibility(View.INVISIBLE);
            cquatre.setVisibility(View.INVISIBLE);

            ulule.setVisibility(View.INVISIBLE);
        }
        else {
            // Only the owner's device stores unlock flags, under the keys SAVE_B_1 to SAVE_B_4
            // that save_paid_badge writes.
            SharedPreferences prefs = mContext.getSharedPreferences("MY_PREFS_NAME", Context.MODE_PRIVATE);
            lvlun = prefs.getInt("SAVE_B_1", 0);
            lvldeux = prefs.getInt("SAVE_B_2", 0);
            lvltrois = prefs.getInt("SAVE_B_3", 0);
            lvlquatre = prefs.getInt("SAVE_B_4", 0);
        }

        //Icon payer
        if (lvlun == 1){btun.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );}
        // Unlocked badges lose the cart icon; gereaffichage clears all icons and re-adds them only
        // for locked badges.
        if (lvldeux == 1){btdeux.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );}
        if (lvltrois == 1){bttrois.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );}
        if (lvlquatre == 1){btquatre.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);}

        // Restores the score-based badge by writing level_old into "level"; nothing is written
        // while level_old is null or 0, but the display is still refreshed.
        btdefault.setOnClickListener(view13 -> {
            if (level_old != null && level_old !=0){
                refuser.child(UID_passed).child("level").setValue(level_old);
            }
           gereaffichage();
           });


        btun.setOnClickListener(view1 -> {

            // A locked badge opens the external link instead of selecting; an unlocked one writes
            // 7 to "level", and the level listener then calls gereaffichage again with the new
            // value.
            if (lvlun == 0){

                Intent urle = new Intent(Intent.ACTION_VIEW, Uri.parse(URLULULE));

                startActivity(urle);

            }
            else {

                level = 7;
                refuser.child(UID_passed).child("level").setValue(level);
            }

            gereaffichage();


        });

        btdeux.setOnClickListener(view12 -> {

            if (lvldeux == 0) {

                Intent urle = new Intent(Intent.ACTION_VIEW, Uri.parse(URLULULE));

                startActivity(urle);

                // Persists the four flags as they currently stand; this badge's flag is still 0 at
                // this point.
                save_paid_badge();

            } else {
                level = 8;
                refuser.child(UID_passed).child("level").setValue(level);
            }

            gereaffichage();

        });

        bttrois.setOnClickListener(view14 -> {

            if (lvltrois == 0) {

                Intent urle = new Intent(Intent.ACTION_VIEW, Uri.parse(URLULULE));

                startActivity(urle);

                save_paid_badge();

            } else {
                level = 9;
                refuser.child(UID_passed).child("level").setValue(level);
            }

            gereaffichage();

        });

        btquatre.setOnClickListener(view1 -> {

            if (lvlquatre == 0) {

                // Same locked or unlocked split as the other special buttons, but the link is
                // URLYOUTUBE and the level written is 10.
                Intent urle = new Intent(Intent.ACTION_VIEW, Uri.parse(URLYOUTUBE));

                startActivity(urle);

                save_paid_badge();

            } else {
                level = 10;
                refuser.child(UID_passed).child("level").setValue(level);
            }

            gereaffichage();

        });

        // Each gift-code text opens the code dialog for its badge number, 1 to 4, which also names
        // the child of "Kdo" that holds its codes.
        tvun.setOnClickListener(view1 -> {
            checkcodecadeau(1, view1);
        });
        tvdeux.setOnClickListener(view1 -> {
            checkcodecadeau(2, view1);
        });
        tvtrois.setOnClickListener(view1 -> {
            checkcodecadeau(3, view1);
        });
        tvquatre.setOnClickListener(view1 -> {
            checkcodecadeau(4, view1);
        });

        return  view;
    }

    /**
     * Writes all four flags together, so each caller only needs to set its own flag beforehand.
     */
    void save_paid_badge(){
        SharedPreferences.Editor editor = mContext.getSharedPreferences("MY_PREFS_NAME", Context.MODE_PRIVATE).edit();
        editor.putInt("SAVE_B_1",lvlun);
        editor.putInt("SAVE_B_2",lvldeux);
        editor.putInt("SAVE_B_3",lvltrois);
        editor.putInt("SAVE_B_4",lvlquatre);

        editor.apply();
    }

    /**
     * Redeems a gift code for badge lequel (1 to 4) through a bottom sheet with a text field and a
     * confirm button.
     */
    void checkcodecadeau(int lequel, View view1){
        // A new sheet is built only when none is showing, so repeated taps do not stack dialogs.
        if (bottomSheetDialog == null ||  !bottomSheetDialog.isShowing()) {
            bottomSheetDialog = new BottomSheetDialog(mContext, R.style.AppBottomSheetDialogTheme);

            // The inflate root is looked up inside the tapped view.
            View bottomSheetView = (View) LayoutInflater.from(mContext).inflate(
                    R.layout.code_cadeau_dialog,
                    (ConstraintLayout) view1.findViewById(R.id.constraintLayoutkdo)
            );

            bottomSheetView.requestLayout();
            EditText ed =bottomSheetView.findViewById(R.id.editTextTextPassword);
            Button button = bottomSheetView.findViewById(R.id.button37);

            button.setOnClickListener(view -> {

                // The code is read when the button is pressed, not when the sheet opens.
                final String codekdo = ed.getText().toString();

                // One-time read of Kdo/<lequel>; a code is valid when it exists as a child key
                // there.
                refkdo.child(""+lequel).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // For example, typing "abc" for badge 2 succeeds only if Kdo/2/abc exists;
                        // lvldeux then becomes 1 and is saved.
                        if (dataSnapshot.hasChild(codekdo)){

                            if (lequel == 1){

                                lvlun = 1;
                                save_paid_badge();
                            }
                            else if (lequel == 2){
                                lvldeux=1;
                                save_paid_badge();
                            }
                            else if (lequel == 3){
                               lvltrois =1;
                                save_paid_badge();
                            }
                            else if (lequel ==4){
                            lvlquatre =1;
                                save_paid_badge();
                            }


                            // The display is refreshed before the code node is removed, so the
                            // flag change shows at once.
                            gereaffichage();
                            // Deleting the key makes each code redeemable only once.
                            refkdo.child(""+lequel).child(codekdo).removeValue();
                            bottomSheetDialog.dismiss();
                        }
                        else{
                            // A wrong code keeps the sheet open and shows an error toast.
                            Toast.makeText(mContext,R.string.s_error, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
            });


            // The sheet is shown only after its button listener is wired.
            bottomSheetDialog.setContentView(bottomSheetView);
            bottomSheetDialog.setCanceledOnTouchOutside(true);

            bottomSheetDialog.show();
            bottomSheetDialog.setCancelable(true);


        }
    }

    /**
     * Redraws the five selection containers from levelifpaid, then overlays the purchase state
     * from the unlock flags.
     */
    void gereaffichage(){
        // Null covers a user with no "level" yet; any value from the score range 1 to 6 counts as
        // the default badge.
        if (levelifpaid == null || levelifpaid<= 6){
            cdef.setSelected(true);
            btdefault.setText(R.string.s_selected);
            cun.setSelected(false);
            cdeux.setSelected(false);
            ctrois.setSelected(false);
            cquatre.setSelected(false);
            btun.setText(R.string.s_select);
            btdeux.setText(R.string.s_select);
            bttrois.setText(R.string.s_select);
            btquatre.setText(R.string.s_select);

            btun.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );
            btdeux.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );
            bttrois.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );
            btquatre.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );

            tvun.setVisibility(View.INVISIBLE);
            tvdeux.setVisibility(View.INVISIBLE);
            tvtrois.setVisibility(View.INVISIBLE);
            tvquatre.setVisibility(View.INVISIBLE);
        }

        else if (levelifpaid == 7){
            btun.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );
            btdeux.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );
            bttrois.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );
            btquatre.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );

            tvun.setVisibility(View.INVISIBLE);
            tvdeux.setVisibility(View.INVISIBLE);
            tvtrois.setVisibility(View.INVISIBLE);
            tvquatre.setVisibility(View.INVISIBLE);

            // Level 7 selects the first special badge; the other four containers are deselected
            // and their buttons read "select".
            cun.setSelected(true);
            btun.setText(R.string.s_selected);

            cdef.setSelected(false);
            btdefault.setText(R.string.s_select);

            cdeux.setSelected(false);
            ctrois.setSelected(false);
            cquatre.setSelected(false);
            btdeux.setText(R.string.s_select);
            bttrois.setText(R.string.s_select);
            btquatre.setText(R.string.s_select);
        }
        else if (levelifpaid == 8){
            btun.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            btdeux.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            bttrois.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            btquatre.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);

            tvun.setVisibility(View.INVISIBLE);
            tvdeux.setVisibility(View.INVISIBLE);
            tvtrois.setVisibility(View.INVISIBLE);
            tvquatre.setVisibility(View.INVISIBLE);

            // Level 8 selects the second special badge.
            cdeux.setSelected(true);
            btdeux.setText(R.string.s_selected);

            cdef.setSelected(false);
            btdefault.setText(R.string.s_select);
            cun.setSelected(false);
            btun.setText(R.string.s_select);

            ctrois.setSelected(false);
            cquatre.setSelected(false);

            bttrois.setText(R.string.s_select);
            btquatre.setText(R.string.s_select);
        }
        else if (levelifpaid == 9){
            btun.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            btdeux.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            bttrois.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            btquatre.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);

            tvun.setVisibility(View.INVISIBLE);
            tvdeux.setVisibility(View.INVISIBLE);
            tvtrois.setVisibility(View.INVISIBLE);
            tvquatre.setVisibility(View.INVISIBLE);

            // Level 9 selects the third special badge.
            ctrois.setSelected(true);
            cquatre.setSelected(false);
            bttrois.setText(R.string.s_selected);
            btquatre.setText(R.string.s_select);

            cdef.setSelected(false);
            btdefault.setText(R.string.s_select);
            cun.setSelected(false);
            btun.setText(R.string.s_select);
            cdeux.setSelected(false);
            btdeux.setText(R.string.s_select);
        }
        else if (levelifpaid == 10){
            btun.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            btdeux.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            bttrois.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            btquatre.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);

            tvun.setVisibility(View.INVISIBLE);
            tvdeux.setVisibility(View.INVISIBLE);
            tvtrois.setVisibility(View.INVISIBLE);
            tvquatre.setVisibility(View.INVISIBLE);

            ctrois.setSelected(false);
            // Level 10 selects the fourth special badge.
            cquatre.setSelected(true);
            bttrois.setText(R.string.s_select);
            btquatre.setText(R.string.s_selected);

            cdef.setSelected(false);
            btdefault.setText(R.string.s_select);
            cun.setSelected(false);
            btun.setText(R.string.s_select);
            cdeux.setSelected(false);
            btdeux.setText(R.string.s_select);
        }


        // Runs after the selection branches, so a locked badge always ends with its price text,
        // cart icon and visible gift-code link, even if it was selected above.
        if (lvlun == 0){
            btun.setText("0.99$");
            tvun.setVisibility(View.VISIBLE);
            btun.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_shopping_cart_24,0, 0, 0 );
        }
        if (lvldeux == 0){
            btdeux.setText("4.99$");
            tvdeux.setVisibility(View.VISIBLE);
            btdeux.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_shopping_cart_24, 0, 0, 0 );

        }
        if (lvltrois == 0){
            bttrois.setText("9.99$");
            tvtrois.setVisibility(View.VISIBLE);
            bttrois.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_shopping_cart_24, 0, 0, 0 );

        }
        if (lvlquatre == 0){
            btquatre.setText("Ulule");
            tvquatre.setVisibility(View.VISIBLE);
            btquatre.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_shopping_cart_24,0,0,0);
        }
    }

    /**
     * Registers the five persistent value listeners; each one redraws or recomputes when its node
     * changes, including once on registration.
     */
    public void get_database_et_affiche(){

        l_level_old = refuser.child(UID_passed).child("level_old").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Reading the level as Integer leaves null when the node is missing; the guard
                // below then skips the image update.
                level_old = dataSnapshot.getValue(Integer.class);

                // No level yet: the score below writes it, and this listener then shows it.
                if (level_old != null && level_old > 0) {
                    im_big_lvl.setImageDrawable(ContextCompat.getDrawable(mContext,list_lvl[level_old-1]));
                    tv_big_title.setText(titre_lvl[level_old-1]);
                    tv_big_description.setText(des_lvl[level_old-1]);
                    imdefault.setImageDrawable(ContextCompat.getDrawable(mContext,list_lvl[level_old-1]));
                }
                // Recomputes the score even when the level is missing, which is how a first level
                // gets written.
                get_and_update_score_nb_de_point();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        // Every change to "level", from any button or device, redraws the selection.
        l_level = refuser.child(UID_passed).child("level").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Null or up to 6 selects the default badge in gereaffichage.
                levelifpaid = dataSnapshot.getValue(Integer.class);
                gereaffichage();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        l_nb_found = refuser.child(UID_passed).child("nb_found").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The Integer is unboxed and widened into the long field.
                nb_found = dataSnapshot.getValue(Integer.class);
                get_and_update_score_nb_de_point();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        l_nb_like = refuser.child(UID_passed).child("nb_like").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Read as Long, unlike the other counters, which are read as Integer.
                nb_like = dataSnapshot.getValue(Long.class);
                get_and_update_score_nb_de_point();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        l_nb_post = refuser.child(UID_passed).child("nb_post").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                nb_post = dataSnapshot.getValue(Integer.class);
                get_and_update_score_nb_de_point();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

    /**
     * Detaches the listeners so callbacks stop touching this fragment's views once they are gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        refuser.child(UID_passed).child("level_old").removeEventListener(l_level_old);
        refuser.child(UID_passed).child("level").removeEventListener(l_level);
        refuser.child(UID_passed).child("nb_found").removeEventListener(l_nb_found);
        refuser.child(UID_passed).child("nb_like").removeEventListener(l_nb_like);
        refuser.child(UID_passed).child("nb_post").removeEventListener(l_nb_post);
    }

    /**
     * Combines the three counters into a score, stores it in two places and redraws the level
     * display.
     */
    public void get_and_update_score_nb_de_point() {

        // For example, 3 found, 5 likes and 4 posts give 10*3 + 1*5 + 2*4 = 43 points.
        long point = (coeff_found*nb_found)+(coeff_like*nb_like)+(coeff_post*nb_post);
        // Keeps the score non-negative so the level lookup and bars never see a negative value.
        if (point<0){point = 0;}


        // The same score goes to Users/<UID>/score and to <UID>/s in the rank database.
        refuser.child(UID_passed).child("score").setValue(point);
        refrank.child(UID_passed).child("s").setValue(point);

        affiche_pg(point);

    }

    /**
     * Derives the level, stores it in level_old, and fills the header text, main bar and badge for
     * that level.
     */
    public void affiche_pg(long point){

        // getlevel_avec_score also fills the five tier bars and tints the main bar as a side
        // effect.
        int lvl = getlevel_avec_score(point);



        //Update level
        refuser.child(UID_passed).child("level_old").setValue(lvl);



        // The level is written to level_old just above, and the level_old listener responds by
        // recomputing the score again.
        tv_lvl.setText("Level : "+ lvl);

        // Indexed by level: level n runs from list_limite[n-1] to list_limite[n].
        int[] list_limite = {0,lim1,lim2,lim3,lim4,lim5,lim5*lim5*lim5*lim5};

        // With 43 points the level is 2, so the bounds are 10 and 100.
        int plus_bas_limite = list_limite[lvl-1];
        int plus_haut_limite = list_limite[lvl];

        // For 43 points this shows "33/90": the points past the lower bound over the width of the
        // level.
        tv_point.setText((point-plus_bas_limite)+"/"+(plus_haut_limite-plus_bas_limite));

        affiche_chaque_pg(point,plus_bas_limite,plus_haut_limite,pg_big);

        // Overwrites the badge set by the level_old listener with the one for the freshly computed
        // level.
        im_big_lvl.setImageDrawable(ContextCompat.getDrawable(mContext,list_lvl[lvl-1]));
        tv_big_title.setText(titre_lvl[lvl-1]);
        tv_big_description.setText(des_lvl[lvl-1]);

    }

    /**
     * Maps a score to level 1 to 6 by comparing it with lim1 to lim5, and updates the five tier
     * bars and the main bar's tint to match.
     */
    public int getlevel_avec_score(long point){
        int lvl;

        // Scores 0 to 9 are level 1; only the bronze bar gets partial progress.
        if (point>=0 &&point<lim1){
            lvl=1;

            // Each branch builds its own local limit table and uses only the two entries around
            // its level.
            int[] list_limite = {0,lim1,lim2,lim3,lim4,lim5,lim5,lim5*lim5*lim5*lim5};
            affiche_chaque_pg(point,list_limite[0],list_limite[1],pg_bronze);
            pg_argent.setProgress(0);
            pg_or.setProgress(0);
            pg_vert.setProgress(0);
            pg_bleu.setProgress(0);

            pg_big.getProgressDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.c_bronze), PorterDuff.Mode.SRC_IN);

        }
        else if(point>=lim1 &&point<lim2){
            lvl=2;
            int[] list_limite = {0,lim1,lim2,lim3,lim4,lim5,lim5,lim5*lim5*lim5*lim5};
            affiche_chaque_pg(point,list_limite[1],list_limite[2],pg_argent);
            // Lower tiers are shown complete by setting progress to each bar's own max.
            pg_bronze.setProgress(pg_bronze.getMax());
            pg_or.setProgress(0);
            pg_vert.setProgress(0);
            pg_bleu.setProgress(0);


            pg_big.getProgressDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.c_argent), PorterDuff.Mode.SRC_IN);

        }
        else if(point>=lim2 &&point<lim3){
            lvl=3;
            int[] list_limite = {0,lim1,lim2,lim3,lim4,lim5,lim5,lim5*lim5*lim5*lim5};
            affiche_chaque_pg(point,list_limite[2],list_limite[3],pg_or);
            pg_bronze.setProgress(pg_bronze.getMax());
            pg_argent.setProgress(pg_argent.getMax());

            pg_vert.setProgress(0);
            pg_bleu.setProgress(0);


            pg_big.getProgressDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.c_or), PorterDuff.Mode.SRC_IN);


        }
        else if(point>=lim3 &&point<lim4){
            lvl=4;
            int[] list_limite = {0,lim1,lim2,lim3,lim4,lim5,lim5,lim5*lim5*lim5*lim5};
            affiche_chaque_pg(point,list_limite[3],list_limite[4],pg_vert);
            pg_bronze.setProgress(pg_bronze.getMax());
            pg_argent.setProgress(pg_argent.getMax());
            pg_or.setProgress(pg_or.getMax());

            pg_bleu.setProgress(0);

            pg_big.getProgressDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.c_vert), PorterDuff.Mode.SRC_IN);

        }
        else if(point>=lim4 &&point<lim5){
            lvl=5;
            int[] list_limite = {0,lim1,lim2,lim3,lim4,lim5,lim5,lim5*lim5*lim5*lim5};
            affiche_chaque_pg(point,list_limite[4],list_limite[5],pg_bleu);
            pg_bronze.setProgress(pg_bronze.getMax());
            pg_argent.setProgress(pg_argent.getMax());
            pg_or.setProgress(pg_or.getMax());
            pg_vert.setProgress(pg_vert.getMax());

            pg_big.getProgressDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.c_bleu), PorterDuff.Mode.SRC_IN);

        }
        else if (  point>0){
            lvl = 6;
            pg_bronze.setProgress(pg_bronze.getMax());
            pg_argent.setProgress(pg_argent.getMax());
            pg_or.setProgress(pg_or.getMax());
            pg_vert.setProgress(pg_vert.getMax());
            pg_bleu.setProgress(pg_bleu.getMax());


            pg_big.getProgressDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.c_rouge), PorterDuff.Mode.SRC_IN);

        }
        else{
            // Catches any score below 0 and treats it like level 1; callers clamp negatives to 0
            // first.
            lvl=1;

            int[] list_limite = {0,lim1,lim2,lim3,lim4,lim5,lim5,lim5*lim5*lim5*lim5};
            affiche_chaque_pg(point,list_limite[0],list_limite[1],pg_bronze);

            pg_argent.setProgress(0);
            pg_or.setProgress(0);
            pg_vert.setProgress(0);
            pg_bleu.setProgress(0);

            pg_big.getProgressDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.c_bronze), PorterDuff.Mode.SRC_IN);

        }

        return lvl;
    }

    /**
     * Scales one bar to a level's span: max is the span width and progress is the offset from the
     * lower bound.
     */
    public void affiche_chaque_pg(long point, int lim_moins, int lim_plus,ProgressBar pg){
        // For example, point 43 with bounds 10 and 100 sets max 90 and then progress 33.
        pg.setMax(lim_plus-lim_moins);
        pg.setProgress(0);

        // The cast applies to point before lim_moins is subtracted, so the score is narrowed to
        // int first.
        pg.setProgress((int) point-lim_moins);
    }
}
