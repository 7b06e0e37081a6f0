/*
 * Shows a scrolling list of music posts in which every null entry of the list becomes a native ad
 * row and every other entry a post row. Binding a post row fills its text from PostInfo, reads the
 * post's likes, dislikes, date, solved state and comment count from Posts/<PID> with one-shot
 * listeners, and forwards clicks on the row's areas to a ClickListener by position. Playback uses
 * one MediaPlayer for all rows, with adapter-wide fields naming the last link and the row views
 * last bound or clicked. A play click either toggles that player or hands the link to
 * LoadingTaskDownAd. The poster of a post can delete it through a popup and a confirmation dialog.
 * After the like count arrives, checkifenattente may flag the post in the database.
 */
package dorian.appotheose.com.musicapp;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.sackcentury.shinebuttonlib.ShineButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class AdapterMainAd extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * getItemViewType returns AD_TYPE for a null entry and CONTENT_TYPE otherwise, and both
     * onCreateViewHolder and onBindViewHolder branch on these two values.
     */
    private static final int AD_TYPE = 1;
    private static final int CONTENT_TYPE = 2;
    /**
     * Share of dislikes among all votes at which checkifenattente sets a post's enattente flag; 2
     * dislikes out of 5 votes is exactly 0.4 and sets it.
     */
    private static final float ERREUR_ATTENTE = 0.4f;

    /**
     * Link last handed to LoadingTaskDownAd; a play click whose link matches it toggles the
     * current player instead of loading again.
     */
    String ancien_link;
    /**
     * These view fields, and nblike and nbdislike, are overwritten by every content bind and the
     * view fields by every play click, so they hold the values of whichever row was bound or
     * clicked last.
     */
    ImageButton implaypause;
    Long nbdislike;
    Long nblike;
    public ProgressBar pg_bar_wait;
    public ProgressBar pgbar;
    /**
     * Points at the Posts node and is set on each content bind; checkifenattente and the delete
     * action both use it, so a content row must have been bound before either runs.
     */
    DatabaseReference refpost2;
    /**
     * Post id of the row bound or acted on last; a bind builds its database references from it
     * right after setting it, before another bind can change it.
     */
    private String s_PID;
    String s_link;

    private List<PostInfo> mData;
    private ClickListener mClickListener;
    Context context;
    /**
     * Current user's id, compared with each poster's id to show the delete button and looked up as
     * a child key under nb_like and nb_dislike.
     */
    private String myID;
    /**
     * One player for all rows; while it is null a play click only records the link and starts a
     * load.
     */
    MediaPlayer player;

    AdapterMainAd(Context context, List<PostInfo> data, String ID, ClickListener listener) {
        LayoutInflater.from(context);
        this.mData = data;
        this.context = context;
        this.myID = ID;
        this.mClickListener = listener;
    }

    // inflates the row layout from xml when needed
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // viewType comes from getItemViewType, so a null entry gets the ad template and every
        // other entry a post row.
        if (viewType == AD_TYPE) {



            return new adViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ad_template, parent, false));

        }else{

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_perfab, parent, false);
            return new myViewHolder(view);

        }
    }

    // binds the data to the textview in each row
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // Ad slots hold null in mData, so only this branch may read the PostInfo fields of the
        // entry.
        if (getItemViewType(position) == CONTENT_TYPE) {

            // get the element at the position
            PostInfo postInfo = mData.get(position);

            // set the data in the views
            final myViewHolder h = (myViewHolder) holder;

            h.s_link_post = postInfo.getLink();
            s_link = h.s_link_post;


            h.name_poster = postInfo.getName_poster();
            h.description = postInfo.getDescription();
            h.s_genre = postInfo.getGenre();
            h.s_langue = postInfo.getLangue();



            h.UID_poster = postInfo.getId_poster();
            h.level = postInfo.getLevel_poster();

            s_PID = postInfo.getPID();


                    //database
                    h.database = FirebaseDatabase.getInstance("https://musicapp-db.example/");
                    refpost2 = h.database.getReference("Posts");



            // getId_poster must not return null here. INVISIBLE, unlike GONE, keeps the button's
            // space in the layout for posts of other users.
            if(!h.UID_poster.equals(myID)){
                h.im_delete.setVisibility(View.INVISIBLE);
            }else{
                h.im_delete.setVisibility(View.VISIBLE);
            }


            h.ID_POST = postInfo.getPID();

            implaypause = h.implaypause;
            pg_bar_wait = h.pg_bar_wait;
            pgbar = h.pgbar;
            nblike = h.nblike;
            nbdislike = h.nbdislike;


                    // Three cases: with no player yet, the link is loaded; with the same link as
                    // ancien_link, the player toggles between pause and play; with another link,
                    // the player pauses, the previous row's bar and icon are reset, and the new
                    // link loads. Both load paths set ancien_link first, so the next click on that
                    // row toggles.
                    h.implaypause.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The row that played last, whose bar and icon are reset when another
                            // row starts.
                            final ProgressBar ancien_pgbar = AdapterMainAd.this.pgbar;
                            final ImageButton ancien_implaypause = AdapterMainAd.this.implaypause;
                            // Points the shared fields at the clicked row; the ancien_ locals
                            // captured just above keep the views that were there before.
                            AdapterMainAd.this.pg_bar_wait = ((myViewHolder) holder).pg_bar_wait;
                            AdapterMainAd.this.pgbar = ((myViewHolder) holder).pgbar;
                            AdapterMainAd.this.implaypause = ((myViewHolder) holder).implaypause;

                            AdapterMainAd.this.s_link = ((myViewHolder) holder).s_link_post;


                            if(player!=null){


                                if(s_link.equals(ancien_link)){
                                    //c'est la meme musique qu'il faut toggle


                                    if(player.isPlaying()){
                                        //jouer en cours

                                        player.pause();

                                        ((myViewHolder) holder).implaypause.setImageResource(R.drawable.ic_play);
                                    }
                                    else {
                                        //atente

                                        player.start();

                                        ((myViewHolder) holder).handler = new Handler();

                                        ((myViewHolder) holder).implaypause.setImageResource(R.drawable.ic_pause);

                                        ((myViewHolder) holder).change_progress_bar();
                                    }



                                }else{


                                    // Another track was requested. Pause the current one and reset
                                    // the bar and icon of the row that played it, before loading
                                    // the new link.
                                    player.pause();
                                    // ancien_pgbar may belong to a row that has since been bound
                                    // or clicked, since the shared fields follow the last bind as
                                    // well as the last click.
                                    ancien_pgbar.setProgress(0);
                                    ancien_implaypause.setImageResource(R.drawable.ic_play);
                                    ancien_link = s_link;

                                    new LoadingTaskDownAd(AdapterMainAd.this).execute(s_link);

                                }



                            }else{

                                ancien_link = s_link;

                                new LoadingTaskDownAd(AdapterMainAd.this).execute(s_link);


                            }


                        }
                    });












            // Votes are stored as one child per user id under Posts/<PID>/nb_dislike: a child
            // named myID means this user disliked, and the child count is the total, so three
            // children show 3.
            final DatabaseReference refdislike = refpost2.child(s_PID).child("nb_dislike");

            refdislike.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {


                    // The button state is set in both branches, so a recycled row never keeps the
                    // previous post's checked state.
                    if (dataSnapshot.hasChild(myID)) {
                        ((myViewHolder) holder).bt_dislike.setChecked(true);
                    }
                    else{
                        ((myViewHolder) holder).bt_dislike.setChecked(false);
                    }

                    ((myViewHolder) holder).nbdislike = dataSnapshot.getChildrenCount();
                    ((myViewHolder) holder).tv_nb_dislike.setText(((myViewHolder) holder).nbdislike+"");

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

            final DatabaseReference reflike = refpost2.child(s_PID).child("nb_like");

            reflike.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {


                    if (dataSnapshot.hasChild(myID)) {
                        ((myViewHolder) holder).btshine_like.setChecked(true);
                    }

                    else{
                        ((myViewHolder) holder).btshine_like.setChecked(false);
                    }


                    // Unlike the dislike callback, this count goes into the adapter-wide nblike
                    // rather than the holder.
                    nblike = dataSnapshot.getChildrenCount();
                    ((myViewHolder) holder).tv_nb_like.setText(nblike+"");

                    // The post and its dislike count are this row's, not the adapter-wide s_PID
                    // and nbdislike, which the next bind overwrites before this callback runs.
                    checkifenattente(h.ID_POST, nblike, h.nbdislike);


                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });


            DatabaseReference refdate = refpost2.child(s_PID).child("query_des");

            refdate.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // The node holds a number in the same yyyyMMddHHmmss form that get_a_fromdate
                    // builds; with no value the title is left as it was.
                    if(dataSnapshot.getValue(Long.class)!=null) {


                        long query_des = dataSnapshot.getValue(Long.class);
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");

                        try {
                            // Both values go through the same formatter, so their gap is the gap
                            // between the two wall-clock readings.
                            Date convertedDate = formatter.parse(String.valueOf(get_a_fromdate()));

                            Date parsedDate = formatter.parse(String.valueOf(query_des));


                            // With minute resolution, a post time 120 seconds before now reads as
                            // a two-minute relative span.
                            String relativeTimeSpanString = (String) DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), convertedDate.getTime(), DateUtils.MINUTE_IN_MILLIS, 0);


                            ((myViewHolder) holder).tv_title.setText(relativeTimeSpanString);

                        } catch (ParseException e) {
                            // A value that does not parse is only logged, and the title keeps its
                            // earlier text.
                            e.printStackTrace();
                        }




                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });


            DatabaseReference refsolved = refpost2.child(s_PID).child("solved");
            refsolved.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    if(dataSnapshot.getValue()!=null) {

                        // The stored value has to be a whole number, since the cast needs a Long
                        // and any other type throws ClassCastException.
                        long solved = (long) dataSnapshot.getValue();

                        // Only a value of 1 selects progress_vert_custom; 0 or any other number
                        // selects progress_orange_custom.
                        if (solved == 1) {
                            ((myViewHolder) holder).pgbar.setProgressDrawable(((myViewHolder) holder).itemView.getResources()
                                    .getDrawable(R.drawable.progress_vert_custom));
                        }
                        else{
                            ((myViewHolder) holder).pgbar.setProgressDrawable(((myViewHolder) holder).itemView.getResources()
                                    .getDrawable(R.drawable.progress_orange_custom));
                        }


                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });


            DatabaseReference refnb_comi = refpost2.child(s_PID).child("Comment");
            refnb_comi.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    long nb_comment = dataSnapshot.getChildrenCount();
                    ((myViewHolder) holder).tv_nb_comment.setText(nb_comment+"");
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });



            // level has to be 1 to 10: level 1 picks badge_bronze and level 10 picks badge_roi,
            // while any other value throws ArrayIndexOutOfBoundsException.
            h.im_lvl.setImageDrawable(ContextCompat.getDrawable(context, h.list_lvl[h.level-1]));




            // Shows 0 until the Comment listener's callback runs, so a recycled row does not keep
            // the previous post's count.
            h.tv_nb_comment.setText("0");



            h.im_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Copies this row's post id into the shared field. A later bind may overwrite
                    // it, so the removal below takes the id from the row it drops.
                    s_PID = ((myViewHolder)holder).ID_POST;


                    PopupMenu popup = new PopupMenu(context, v);
                    //inflating menu from xml resource
                    popup.inflate(R.menu.popup_options);
                    popup.show();


                    // The span covers the whole title of the first menu item so that it draws in
                    // the row's face typeface; no other item is restyled.
                    SpannableString s = new SpannableString(popup.getMenu().getItem(0).getTitle());
                    s.setSpan(new CustomTypefaceSpan("", h.face), 0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    popup.getMenu().getItem(0).setTitle(s);


                    //adding click listener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            //handle menu item click
                            //pour delete


                            final Dialog dialog = new Dialog(context);
                            // With no title and setCancelable(false), the dialog closes only
                            // through its two buttons.
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setCancelable(false);
                            dialog.setContentView(R.layout.dialog_areyousure);


                            TextView tvinfo = (TextView) dialog.findViewById(R.id.textView24);
                            tvinfo.setText(R.string.s_delete_post);


                            Button bno = (Button) dialog.findViewById(R.id.button4);
                            Button byes = (Button) dialog.findViewById(R.id.button3);


                            byes.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    dialog.dismiss();

                                }
                            });

                            bno.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The position is read once: after notifyItemRemoved the
                                    // holder has none.
                                    int pos = ((myViewHolder)holder).getAdapterPosition();
                                    s_PID = mData.remove(pos).getPID();
                                    // notifyItemRangeChanged rebinds the rows from pos onward, so
                                    // their click listeners capture their new, shifted positions.
                                    notifyItemRemoved(pos);
                                    notifyItemRangeChanged(pos, mData.size());
                                    // Removes the whole Posts/<s_PID> node of the dropped row from
                                    // the database after the row is dropped locally.
                                    refpost2.child(s_PID).removeValue();


                                    dialog.dismiss();

                                }
                            });


                            dialog.show();


                            return true;


                        }
                    });



                }
            });


            // set the data in the views
            h.tv_name.setText(h.name_poster);
            h.tv_description.setText(h.description);
            // Genre and language become one label; for example, genre pop with language japan
            // gives the pop string, a dash, and the japan string.
            h.tv_genrelangue.setText(getStringFromGenreLangue(h.s_genre, h.s_langue));





            ((myViewHolder) holder).itemView.findViewById(R.id.rl_commente).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Each area forwards the position captured at this bind, not one read at click
                    // time.
                    mClickListener.onItemClick(position);

                }
            });
            ((myViewHolder) holder).itemView.findViewById(R.id.rl_like).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    mClickListener.onLikeClick(position);

                }
            });
            ((myViewHolder) holder).itemView.findViewById(R.id.rl_commente).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    mClickListener.onCommClick(position);

                }
            });
            ((myViewHolder) holder).itemView.findViewById(R.id.rl_dislike).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    mClickListener.onDisLikeClick(position);

                }
            });
            ((myViewHolder) holder).itemView.findViewById(R.id.textView3).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    mClickListener.onNameClick(position);

                }
            });







            h.btshine_like.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    mClickListener.onLikeClick(position);

                }
            });


            h.itemView.findViewById(R.id.po_image2).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    mClickListener.onDisLikeClick(position);

                }
            });

            h.itemView.findViewById(R.id.textView19).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    mClickListener.onCommClick(position);

                }
            });



        } else if (getItemViewType(position) == AD_TYPE) {

            // A new request is built and sent on every bind of an ad row, so a recycled ad row
            // loads a fresh ad.
            AdLoader adLoader = new AdLoader.Builder(context, "ca-app-pub-0000000000000000/0000000000")
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            NativeTemplateStyle styles = new
                                    NativeTemplateStyle.Builder().build();


                            // holder is the bound adViewHolder; the ad fills its TemplateView
                            // using the default template style.
                            TemplateView template = ((adViewHolder) holder).Adtemplate;
                            template.setStyles(styles);
                            template.setNativeAd(unifiedNativeAd);
                        }

                    })
                    .withAdListener(new AdListener() {
                        // A failed load is ignored, and the template is left without an ad.
                        @Override
                        public void onAdFailedToLoad(int errorCode) {

                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            .build())
                    .build();


            adLoader.loadAd(new AdRequest.Builder().build());

        }
    }

    /**
     * Finds each value's index in its list, and both "all" and an unknown value leave index 0.
     * When both indexes are 0 the result is empty, one 0 gives only the other label, and two
     * matches give the genre label, " - ", and the language label; "pop" is index 2 and "japan"
     * index 5. Neither argument may be null, because equals is called on it.
     */
    private String getStringFromGenreLangue(String s_genree, String s_languee) {


        String[] list_res = {"all", "rap", "pop", "rock", "bo", "techno", "randb", "punk", "house", "electro", "country", "indierock", "latine", "classical", "kpop", "other"};
        Integer[] list_string = {R.string.s_all, R.string.s_rap, R.string.s_pop, R.string.s_rock, R.string.s_bandeoriginal, R.string.s_techno,
                R.string.s_randb, R.string.s_punk, R.string.s_house, R.string.s_electro, R.string.s_country, R.string.s_indierock, R.string.s_latine,
                R.string.s_classical, R.string.s_kpop, R.string.s_other};


        String[] list_langue = {"all", "english", "germany", "italy", "france", "japan", "russia", "china", "dutch", "other"};
        Integer[] list_string_langue = {R.string.s_all, R.string.s_english, R.string.s_germany, R.string.s_italy, R.string.s_france, R.string.s_japan, R.string.s_russia,
                R.string.s_china, R.string.s_dutch, R.string.s_other};


        int pull_genre = 0;
        int pull_langue = 0;


        // The bounds 16 and 10 match the lengths of the two lists, and the first match ends each
        // search.
        for (int w = 0; w < 16; w++) {
            String ff = list_res[w];

            if (s_genree.equals(ff)) {
                pull_genre = w;
                break;
            }
        }


        String vali = "";


        for (int jj = 0; jj < 10; jj++) {
            String ff = list_langue[jj];

            if (s_languee.equals(ff)) {
                pull_langue = jj;
                break;
            }
        }


        //recupe string genre et language
        if (pull_genre == 0 && pull_langue == 0) {

            vali = "";
        } else {

            if (pull_genre == 0) {
                vali = context.getResources().getString(list_string_langue[pull_langue]);
            } else {
                if (pull_langue == 0) {
                    vali = context.getResources().getString(list_string[pull_genre]);
                } else {
                    vali = context.getResources().getString(list_string[pull_genre]) + " - " + context.getResources().getString(list_string_langue[pull_langue]);
                }
            }

        }

        return vali;
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // Ad slots count too, since they are null entries in the same list.
        return mData.size();


    }


    // convenience method for getting data at click position
    PostInfo getItem(int id) {
        // Returns null for an ad slot, and an id outside the list throws.
        return mData.get(id);
    }

    /**
     * Static because it reads no adapter state, only the TemplateView in its own layout.
     */
    public static class adViewHolder extends RecyclerView.ViewHolder {

        TemplateView Adtemplate;

        // stores and recycles views as they are scrolled off screen
        public adViewHolder(View itemView) {
            super(itemView);

            this.Adtemplate = (TemplateView) itemView.findViewById(R.id.my_template);


        }
    }

    /**
     * An inner class rather than a static one, because it reads the adapter's context for fonts
     * and also its player and mClickListener.
     */
    public class myViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView tv_name;
        TextView tv_title;
        TextView tv_description;
        final TextView tv_genrelangue;
        TextView tv_nb_like;
        TextView tv_nb_comment;
        TextView tv_nb_dislike;
        long nblike;
        long nbdislike;
        ShineButton btshine_like;
        ProgressBar pg_bar_wait;
        public ShineButton bt_dislike;
        public ImageButton im_delete;
        ImageView im_lvl;
        /**
         * One badge per level, indexed by level minus one in onBindViewHolder.
         */
        Integer[] list_lvl = {R.drawable.badge_bronze, R.drawable.badge_argent, R.drawable.badge_or, R.drawable.badge_vert, R.drawable.badge_bleu, R.drawable.badge_rouge, R.drawable.gadge_un, R.drawable.badge_deux, R.drawable.badge_trois, R.drawable.badge_roi};
        String UID_poster;
        String ID_POST;
        String name_poster;
        public FirebaseDatabase database;
        public DatabaseReference refpost2;
        String description;
        String s_genre;
        String s_langue;
        public String s_link_post;
        int level;
        ProgressBar pgbar;
        public ImageButton implaypause;
        final int[] b_play;
        final Typeface face;
        final Typeface faceleger;
        /**
         * Assigned only when playback resumes in the play click, and change_progress_bar posts
         * through it.
         */
        private Handler handler;

        myViewHolder(final View itemView) {


            super(itemView);
            tv_name = itemView.findViewById(R.id.textView3);
            tv_title = itemView.findViewById(R.id.textView6);
            tv_description = itemView.findViewById(R.id.textView19);
            tv_nb_like = itemView.findViewById(R.id.textView_like);
            tv_genrelangue = itemView.findViewById(R.id.textView31);
            tv_nb_comment = itemView.findViewById(R.id.textView_com);
            tv_nb_dislike = itemView.findViewById(R.id.textView21);
            im_lvl = itemView.findViewById(R.id.imageView);
            btshine_like = itemView.findViewById(R.id.po_image_like);
            pg_bar_wait = itemView.findViewById(R.id.progressBar7);
            bt_dislike = itemView.findViewById(R.id.po_image2);
            im_delete = itemView.findViewById(R.id.imbutton);





            btshine_like.setOnClickListener(this);


            b_play = new int[]{0};


            pgbar = itemView.findViewById(R.id.progress);
            implaypause = itemView.findViewById(R.id.imageButtonplaypause);


            // Each holder loads both fonts once and reuses them for its text and for the delete
            // popup's title span.
            face = ResourcesCompat.getFont(context, R.font.avenirblack);
            faceleger = ResourcesCompat.getFont(context, R.font.avenirroman);


            tv_description.setTypeface(face);
            tv_genrelangue.setTypeface(faceleger);
            tv_name.setTypeface(face);
            tv_title.setTypeface(faceleger);
            tv_nb_comment.setTypeface(face);
            tv_nb_like.setTypeface(face);
            tv_nb_dislike.setTypeface(face);




        }



        /**
         * Sets the bar's maximum to the shared player's duration and its progress to the current
         * position, then, while playing, posts itself again after 40 ms, so the bar moves about 25
         * times a second and the loop ends at the first tick after a pause. Each tick also
         * re-registers a completion listener that resets this row's bar and icon. handler has to
         * be set before the first call.
         */
        public void change_progress_bar() {

            int temps_actu_music = player.getCurrentPosition();
            int temps_total_music = player.getDuration();

            pgbar.setMax(temps_total_music);
            pgbar.setProgress(temps_actu_music);


            if (player.isPlaying()) {

                Runnable updateTimeTask = new Runnable() {
                    @Override
                    public void run() {
                        change_progress_bar();
                    }
                };

                handler.postDelayed(updateTimeTask, 40);
            }


            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    pgbar.setProgress(0);
                    implaypause.setImageResource(R.drawable.ic_play);
                }
            });


        }









        @Override
        public void onClick(View view) {
            // The position is read at click time, and nothing is sent when no listener is set.
            if (mClickListener != null) mClickListener.onItemClick(getAdapterPosition());


        }


    }

    // callbacks for clicks on a post's elements
    public interface ClickListener {
        /**
         * Each method receives an adapter position, which the host can resolve to a post through
         * getItem.
         */
        void onItemClick(int position);

        void onLikeClick(int position);

        void onCommClick(int position);

        void onDisLikeClick(int position);

        void onNameClick(int position);

    }

    /**
     * Replaces the listener passed to the constructor, and later clicks go to the new one.
     */
    public void setOnClickListener(ClickListener clickListener) {
        mClickListener = clickListener;
    }


    /**
     * Builds the current time in the GMT+01 zone as a yyyyMMddHHmmss number. Calendar.MONTH counts
     * from 0, hence the +1, and %02d pads each part to two digits, so month 3 becomes 03 while the
     * four-digit year stays as it is; a time of 9:07:03 ends the number with 090703.
     */
    public Long get_a_fromdate(){


        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+01"));


        int deb_year = cal.get(Calendar.YEAR);
        int deb_day = cal.get(Calendar.DAY_OF_MONTH);
        int deb_hour = cal.get(Calendar.HOUR_OF_DAY);
        int deb_min = cal.get(Calendar.MINUTE);
        int deb_second = cal.get(Calendar.SECOND);
        int deb_month = cal.get(Calendar.MONTH) + 1;

        String sdeb_year = String.format("%02d", deb_year);
        String sdeb_day = String.format("%02d", deb_day);
        String sdeb_hour = String.format("%02d", deb_hour);
        String sdeb_min = String.format("%02d", deb_min);
        String sdeb_second = String.format("%02d", deb_second);
        String sdeb_month = String.format("%02d", deb_month);


        String afrom = sdeb_year + sdeb_month + sdeb_day + sdeb_hour + sdeb_min + sdeb_second;

        return Long.parseLong(afrom);


    }

    /**
     * Sets Posts/<PID>/enattente to 1 when dislikes make up at least ERREUR_ATTENTE of all votes.
     * For example, 2 dislikes and 3 likes give 0.4 and set it, while 2 dislikes and 4 likes give
     * about 0.33 and do nothing. With no votes, nothing is computed, and the method never writes
     * 0.
     */
    public void checkifenattente(String PID, long nb_like, long nb_dislike) {

        if (nb_dislike + nb_like > 0) {
            float dislike_share = (float) nb_dislike / (float) (nb_like + nb_dislike);

            if (dislike_share >= ERREUR_ATTENTE) {
                refpost2.child(PID).child("enattente").setValue(1);
            }

        }


    }


    @Override
    public int getItemViewType(int position) {
        // A null entry marks an ad slot, so ads are placed by putting nulls into the list.
        return mData.get(position) == null ? AD_TYPE : CONTENT_TYPE;

    }



}
