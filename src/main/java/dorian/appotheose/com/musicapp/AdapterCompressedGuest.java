/*
 * Feeds a RecyclerView with compressed audio posts mixed with native ad rows, where a null entry
 * in the post list marks an ad slot. Binding a post row fills its text, vote counts, level badge
 * and relative age, and wires its taps to the ClickListener, to a delete confirmation for the
 * viewer's own posts, and to a play/pause button. Playback state is shared across rows through
 * adapter fields: each tap swaps in the tapped row's link, bar and button, so the row that played
 * before can be reset, and the audio URL is handed to LoadingCompressedGuest. Deleting a post
 * removes the same index from the post list and its three count lists, then deletes the post's
 * node in two Firebase databases.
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
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.sackcentury.shinebuttonlib.ShineButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public  class AdapterCompressedGuest extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes returned by getItemViewType: AD_TYPE for null entries in mData and
     * CONTENT_TYPE for every other entry.
     */
    private static final int CONTENT_TYPE = 2;
    private static final int AD_TYPE = 1;
    /**
     * Link of the row whose playback was last started. A tap compares its own link with this to
     * choose between pausing/resuming and switching tracks.
     */
    String ancien_link ;
    Long nblike;
    Long nbdislike;
    MediaPlayer player;
    /**
     * Prefix for stored links that do not start with 'h'. The link is appended to it directly, so
     * the stored value must carry any separator it needs.
     */
    String sreste = "https://firebasestorage.googleapis.com/v0/b/YOUR_FIREBASE_PROJECT.appspot.com/o/Audio";
    String s_link;
    private String s_PID;
    public  ProgressBar pg_bar_wait;
    /**
     * Dislike share at or above which checkifenattente flags a post.
     */
    private final static float ERREUR_ATTENTE = 0.4f;
    /**
     * Both references point at the "Posts" node and are reassigned on every bind of a content row.
     * They are read later by the delete button and by checkifenattente.
     */
    DatabaseReference refpost_compressed;
    DatabaseReference refpostlast;
    /**
     * mData and the three count lists are parallel: index i of each count list belongs to
     * mData.get(i), ad slots included. This holds only while every insertion or removal touches
     * all four lists at the same index.
     */
    private List<PostCompressed> mData;
    private List<Long> mylistnbComment;
    private List<Long> mylistnbLike;
    private List<Long> mylistnbDislike;
    private ClickListener mClickListener;
    ImageButton implaypause;
    public ProgressBar pgbar;
    Context context;
    private String myID;

    // data is passed into the constructor

    AdapterCompressedGuest(Context context, List<PostCompressed> data, String ID, ClickListener clickListener, List<Long> nblist_comment, List<Long> nblist_like, List<Long> nblist_dislike) {
        LayoutInflater.from(context);
        mData = data ;
        this.context = context ;
        myID = ID ;
        this.mClickListener = clickListener ;
        mylistnbComment = nblist_comment;
        mylistnbLike = nblist_like;
        mylistnbDislike = nblist_dislike ;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than AD_TYPE, including unknown ones, gets the post layout.
        switch(viewType) {
            case AD_TYPE:
                View myview = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.ad_template, parent, false);
                return new adViewHolder(myview);
            case CONTENT_TYPE:
                View myview2 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.post_perfab, parent, false);
                return new myViewHolder(myview2);
            default :
                View myview3 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.post_perfab, parent, false);
                return new myViewHolder(myview3);
        }

    }

    @Override
    public void onBindViewHolder(final  RecyclerView.ViewHolder holder, int position) {
        // Content rows are filled from mData. Null entries fall to the ad branch below.
        if (getItemViewType(position) == CONTENT_TYPE) {
            PostCompressed  mypost  = mData.get(position);
            final myViewHolder myholder = (myViewHolder) holder;
            myholder.s_link_post = mypost.getLink();
            // s_link and s_PID are adapter-wide and end up holding the values of whichever row was
            // bound last. The click handlers therefore read their row's own values again instead
            // of trusting these fields.
            s_link = myholder.s_link_post;
            myholder.name_poster = mypost.getNp();
            myholder.description = mypost.getD();
            myholder.s_genre = mypost.getGe();
            myholder.s_langue = mypost.getLe();
            myholder.UID_poster= mypost.getIdp() ;
            myholder.level = mypost.getLp() ;
            s_PID = mypost.getPID() ;
            // Each bind looks up the two databases by URL and takes their "Posts" node. The delete
            // handler removes children of these two references.
            myholder.database = FirebaseDatabase.getInstance("https://your-posts-compressed-database.firebaseio.com/");
            refpost_compressed = myholder.database.getReference("Posts");
            myholder.databaselastpost = FirebaseDatabase.getInstance("https://your-lastpost-database.firebaseio.com/");
            refpostlast= myholder.databaselastpost.getReference("Posts");
            // The delete button shows only on posts whose poster UID equals the viewer's ID.
            // UID_poster must be non-null, or equals throws.
            if (!(myholder.UID_poster.equals(myID))){
                myholder.im_delete.setVisibility(View.INVISIBLE);
            }else{
                myholder.im_delete.setVisibility(View.VISIBLE);
            }
            myholder.ID_POST = mypost.getPID() ;
            // These shared fields track the last-bound row until a play tap replaces them with the
            // tapped row. The tap handler keeps the old values as the row to reset.
            implaypause = myholder.implaypause;
            pg_bar_wait = myholder.pg_bar_wait;
            pgbar = myholder.pgbar ;
            nblike =  myholder.nblike;
            nbdislike =  myholder.nbdislike;


            myholder.implaypause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The row that played last, whose bar and icon are reset when another row
                    // starts.
                    final ProgressBar ancien_pgbar = pgbar;
                    final ImageButton ancien_implaypause = implaypause;
                    // From here the shared fields describe the tapped row. The previous row is
                    // still held in ancien_pgbar and ancien_implaypause.
                    pg_bar_wait =  ((myViewHolder) holder).pg_bar_wait;
                    pgbar = ((myViewHolder) holder).pgbar;
                    implaypause = ((myViewHolder) holder).implaypause;
                    s_link = ((myViewHolder) holder).s_link_post;

                    // Until player has been set, each tap takes the else branch below and only
                    // starts a load.
                    if (player != null) {

                        // Same link as the last started track: the tap toggles pause and resume
                        // without reloading.
                        if (s_link.equals(ancien_link)) {
                            if (player.isPlaying()){
                                player.pause();
                                ((myViewHolder) holder).implaypause.setImageResource(R.drawable.ic_play);
                            }else{
                                // On resume a fresh Handler is created before change_progress_bar
                                // runs, because that method posts its next update through the
                                // holder's handler.
                                player.start();
                                ((myViewHolder) holder).handler = new Handler();

                                ((myViewHolder) holder).implaypause.setImageResource(R.drawable.ic_pause);

                                ((myViewHolder) holder).change_progress_bar();
                            }
                        } else {
                            // Switching tracks: the current player is paused, and the old row's
                            // bar goes back to zero and its icon to play before the new URL is
                            // loaded.
                            player.pause();
                            ancien_pgbar.setProgress(0);
                            ancien_implaypause.setImageResource(R.drawable.ic_play);
                            ancien_link = s_link;
                            String myurl ;
                            // A link starting with 'h' is used as a full URL; any other link is
                            // appended to sreste. s_link must be non-empty, or charAt(0) throws.
                            if (s_link.charAt(0) == 'h'){
                                myurl = s_link;
                            }else{
                                myurl = sreste + s_link;
                            }
                            // Each switch starts a new LoadingCompressedGuest task with this
                            // adapter and the resolved URL.
                            new LoadingCompressedGuest(AdapterCompressedGuest.this).execute(myurl);


                        }
                    }else{
                        ancien_link = s_link;
                        String  myurl ;
                        if (s_link.charAt(0) == 'h'){
                            myurl = s_link;
                        }else{
                            myurl = sreste + s_link;
                        }

                        new LoadingCompressedGuest(AdapterCompressedGuest.this).execute(myurl);

                    }

                }

            });
            // The post time, stored as a yyyyMMddHHmmss number matching the format below and the
            // value from get_a_fromdate.
            long q = mypost.getQ();


            SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            Date parsed = null;
            try {
                parsed = sourceFormat.parse(String.valueOf(get_a_fromdate()));
                Date parsed2 = sourceFormat.parse(String.valueOf(q));
                // Both times are parsed with the same pattern and zone, so only their difference
                // matters. For example, a post stamped ten minutes before now shows as a "minutes
                // ago" string, counted in whole minutes.
                String relativeTimeSpanString = (String) DateUtils.getRelativeTimeSpanString(parsed2.getTime() , parsed.getTime() , DateUtils.MINUTE_IN_MILLIS , 0);
                ((myViewHolder) holder).tv_title.setText(relativeTimeSpanString);


            } catch (ParseException e) {
                // If either value fails to parse, tv_title keeps whatever text it had, which may
                // belong to a row bound earlier.
                e.printStackTrace();
            }

            // A post whose S value is 1 gets the progress_vert_custom bar; any other value gets
            // progress_orange_custom.
            if (mypost.getS()==1L) {
                myholder.pgbar.setProgressDrawable(myholder.itemView.getResources().getDrawable(R.drawable.progress_vert_custom));
            }else{
                myholder.pgbar.setProgressDrawable(myholder.itemView.getResources().getDrawable(R.drawable.progress_orange_custom));

            }
            // The counts are read at the same position as the post, which relies on the lists
            // staying parallel to mData.
            myholder.tv_nb_comment.setText(""+String.valueOf(mylistnbComment.get(position)));
            myholder.tv_nb_like.setText(""+String.valueOf(mylistnbLike.get(position)));
            myholder.tv_nb_dislike.setText(""+String.valueOf(mylistnbDislike.get(position)));

            // level is 1-based: level 1 picks the first badge and level 10 the last. A level
            // outside 1..10 throws ArrayIndexOutOfBoundsException.
            myholder.im_lvl.setImageDrawable(ContextCompat.getDrawable(context, myholder.list_lvl[myholder.level-1]));

            myholder.im_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's own post ID is copied into the shared field when the menu opens.
                    // The confirm button reads it again from the list.
                    s_PID = ((myViewHolder) holder).ID_POST;

                    PopupMenu popup = new PopupMenu(context, v);
                    popup.inflate(R.menu.popup_options);
                    popup.show();
                    // Only the first menu item's title gets the holder's bold font, applied over
                    // its full length.
                    SpannableString s_txt = new SpannableString(popup.getMenu().getItem(0).getTitle());
                    s_txt.setSpan(new CustomTypefaceSpan("", ((myViewHolder) holder).face), 0, s_txt.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    popup.getMenu().getItem(0).setTitle(s_txt);

                    // Any item in the menu opens the same confirmation dialog.
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            final Dialog dialog  = new Dialog(context);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            // The dialog cannot be cancelled with back or outside taps, so only
                            // its two buttons close it.
                            dialog.setCancelable(false);
                            dialog.setContentView(R.layout.dialog_areyousure);
                            TextView myTitle = dialog.findViewById(R.id.textView24);
                            myTitle.setText(R.string.s_delete_post);
                            Button myButtonY = dialog.findViewById(R.id.button4);
                            Button myButtonN = dialog.findViewById(R.id.button3);

                            myButtonN.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            myButtonY.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The position is read once: after notifyItemRemoved the
                                    // holder has none.
                                    int pos = ((myViewHolder)holder).getAdapterPosition();
                                    // The same index is removed from all four lists so that they
                                    // stay parallel.
                                    s_PID = mData.remove(pos).getPID();
                                    mylistnbComment.remove(pos);
                                    mylistnbLike.remove(pos);
                                    mylistnbDislike.remove(pos);

                                    notifyItemRemoved(pos);
                                    // Rows after the removed one are rebound, so their click
                                    // listeners pick up their new positions. Listeners on rows
                                    // that are not rebound keep the position from their last bind.
                                    notifyItemRangeChanged(pos, mData.size());


                                    // s_PID is the ID of the post just dropped from the list, read
                                    // again here because a bind since the menu opened may have
                                    // overwritten it. The node removed is Posts/<that ID> in the
                                    // compressed-posts and the last-post databases.
                                    refpost_compressed.child(s_PID).removeValue();
                                    refpostlast.child(s_PID).removeValue();
                                    dialog.dismiss();

                                }
                            });
                            dialog.show();
                            return true;
                        }
                    });
                }
            });



            myholder.tv_name.setText(myholder.name_poster);
            myholder.tv_description.setText(myholder.description);
            myholder.tv_genrelangue.setText(getStringFromGenreLangue(myholder.s_genre , myholder.s_langue));
            // This listener is replaced further down by a second listener on the same rl_commente
            // view, so a tap there calls onCommClick, not onItemClick.
            myholder.itemView.findViewById(R.id.rl_commente).setOnClickListener(new View.OnClickListener() {

                @Override
                public  void onClick(View v)  {
                    mClickListener.onItemClick(position) ;
                }
            });
            // Every position passed to mClickListener is the value captured at bind time, not read
            // at click time.
            myholder.itemView.findViewById(R.id.rl_like).setOnClickListener(new View.OnClickListener() {

                @Override
                public  void onClick(View v) {
                    mClickListener.onLikeClick(position);
                }
            });

            myholder.itemView.findViewById(R.id.rl_commente).setOnClickListener(new View.OnClickListener() {

                @Override
                public  void onClick(View v)  {
                    mClickListener.onCommClick(position) ;
                }
            });
            myholder.itemView.findViewById(R.id.rl_dislike).setOnClickListener(new View.OnClickListener() {

                @Override
                public  void onClick(View v)  {
                    mClickListener.onDisLikeClick(position) ;
                }
            });
            myholder.itemView.findViewById(R.id.textView3).setOnClickListener(new View.OnClickListener() {

                @Override
                public  void onClick(View v)  {
                    mClickListener.onNameClick(position) ;
                }
            });
            // This replaces the listener the holder constructor set on the same button, so a tap
            // reports a like, not an item click.
            myholder.btshine_like.setOnClickListener(new View.OnClickListener() {

                @Override
                public  void onClick(View v)  {
                    mClickListener.onLikeClick(position) ;
                }
            });
            // po_image2 is also the view held as bt_dislike, and tapping it reports a dislike.
            myholder.itemView.findViewById(R.id.po_image2).setOnClickListener(new View.OnClickListener() {

                @Override
                public  void onClick(View v)  {
                    mClickListener.onDisLikeClick(position) ;
                }
            });
            // Tapping the description, like tapping rl_commente, reports a comment click.
            myholder.itemView.findViewById(R.id.textView19).setOnClickListener(new View.OnClickListener() {

                @Override
                public  void onClick(View v)  {
                    mClickListener.onCommClick(position) ;
                }
            });
        }
        else{
            // Each bind of an ad row builds a new loader and sends a new request, so scrolling an
            // ad row back into view loads a fresh ad.
            AdLoader adLoader = new AdLoader.Builder(context, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            // Show the ad.
                            NativeTemplateStyle styles = new
                                    NativeTemplateStyle.Builder().build();

                            // The holder is captured when the bind starts. If the row has been
                            // recycled by the time the ad arrives, the ad lands in whatever row
                            // now uses that holder.
                            TemplateView template =    ((adViewHolder) holder).Adtemplate;

                            template.setStyles(styles);
                            template.setNativeAd(unifiedNativeAd);
                        }
                    })
                    .withAdListener(new AdListener() {
                        // Failures are ignored, so the template keeps whatever it showed before.
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            // Methods in the NativeAdOptions.Builder class can be
                            // used here to specify individual options settings.
                            .build())
                    .build();
            adLoader.loadAd(new AdRequest.Builder().build());
        }




    }
    /**
     * Turns stored genre and language keys into display text. ge and le must be non-null, because
     * each loop calls equals on them.
     */
    private String getStringFromGenreLangue(String ge, String le) {
        String[] list_genres = {"all","rap",
                "pop","rock","bo","techno","randb","punk",
                "house","electro","country","indierock","latine","classical","kpop","other"};
        Integer[] list_string = {R.string.s_all ,R.string.s_rap,R.string.s_pop,R.string.s_rock,R.string.s_bandeoriginal,
                R.string.s_techno,R.string.s_randb,R.string.s_punk,R.string.s_house,R.string.s_electro,
                R.string.s_country,R.string.s_indierock,R.string.s_latine, R.string.s_classical,R.string.s_kpop,R.string.s_other} ;

        Integer[] list_lang = {R.string.s_all , R.string.s_english , R.string.s_germany , R.string.s_italy ,
                R.string.s_france , R.string.s_japan , R.string.s_russia, R.string.s_china , R.string.s_dutch
                , R.string.s_other};
        String[] list_lang2 = {"all" , "english" , "germany" , "italy" , "france" , "japan" , "russia" , "china" , "dutch" , "other"};

        int i_genre = 0;
        int i_le =0 ;
        // The loop bounds, 16 and 10, match the array lengths. A key that matches nothing keeps
        // index 0, the "all" entry.
        for (int j=0 ; j < 16 ; j++){
            if (ge.equals (list_genres[j])){
                i_genre = j ;
                break;
            }
        }
        for (int j=0 ; j < 10 ; j++){
            if (le.equals (list_lang2[j])){
                i_le = j ;
                break;
            }

        }

        String s_fin ;
        // Index 0 means "all" and is left out of the text. For example, ("rock", "france") gives
        // index 3 and index 4, so the result is the rock string, " - ", then the France string.
        // ("all", "all") gives an empty string.
        if ((i_genre == 0) && (i_le==0)){
            s_fin= "";
        }else if(i_genre == 0 ){

            s_fin= context.getResources().getString(list_lang[i_le]) ;
        }else if (i_le ==0){
            s_fin= (context.getResources().getString(list_string[i_genre])) ;
        }else{
            s_fin = (context.getResources().getString(list_string[i_genre])) + " - " + context.getResources().getString(list_lang[i_le]) ;
        }
        return s_fin;

    }


    @Override
    public int getItemCount() {
        // The count includes ad slots, because they are null entries in mData.
        return mData.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class myViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Holds one post row's views, the per-row values copied in on bind, and the Handler that
         * drives its progress bar.
         */
        final TextView     tv_name ;
        TextView tv_title ;
        TextView     tv_description ;
        TextView tv_nb_like ;
        TextView tv_genrelangue ;
        TextView tv_nb_comment ;
        TextView tv_nb_dislike ;
        ImageView im_lvl;
        final Typeface face;
        final Typeface faceleger;
        final int[] b_play;
        ProgressBar pgbar ;
        public ImageButton implaypause;
        public ShineButton bt_dislike;
        String ID_POST;
        public  ShineButton btshine_like;
        long nbdislike;
        long nblike;
        public ImageButton im_delete;
        String UID_poster ;
        int level ;
        String name_poster ;
        String description ;
        String s_genre ;
        String s_langue ;
        ProgressBar pg_bar_wait ;
        public String s_link_post ;
        /**
         * Badge drawables indexed by level - 1, in order from the first level to the tenth.
         */
        Integer[] list_lvl = {
                R.drawable.badge_bronze,
                R.drawable.badge_argent,
                R.drawable.badge_or,
                R.drawable.badge_vert,
                R.drawable.badge_bleu,
                R.drawable.badge_rouge,
                R.drawable.gadge_un,
                R.drawable.badge_deux,
                R.drawable.badge_trois,
                R.drawable.badge_roi
        };
        public FirebaseDatabase database;
        public FirebaseDatabase databaselastpost;
        public DatabaseReference refpost2;

        private android.os.Handler handler;

        /**
         * Runs once per created view, not per bind, so the font loading and typeface setup happen
         * only when RecyclerView inflates a new row.
         */
        myViewHolder(final View itemView) {
            super(itemView);
            tv_name = (TextView) itemView.findViewById(R.id.textView3);
            tv_title = (TextView) itemView.findViewById(R.id.textView6);
            tv_description =  (TextView) itemView.findViewById(R.id.textView19);
            tv_nb_like = (TextView) itemView.findViewById(R.id.textView_like);
            tv_genrelangue = (TextView) itemView.findViewById(R.id.textView31);
            tv_nb_comment = (TextView) itemView.findViewById(R.id.textView_com);
            tv_nb_dislike = (TextView) itemView.findViewById(R.id.textView21);
            im_lvl = (ImageView) itemView.findViewById(R.id.imageView) ;
            btshine_like =(ShineButton) itemView.findViewById(R.id.po_image_like);
            pg_bar_wait= (ProgressBar) itemView.findViewById((R.id.progressBar7));
            bt_dislike = itemView.findViewById(R.id.po_image2);
            im_delete = itemView.findViewById(R.id.imbutton);
            // Tapping the like button reports an item click until onBindViewHolder replaces this
            // listener.
            btshine_like.setOnClickListener(this);
            b_play = new int[]{0};
            pgbar = itemView.findViewById(R.id.progress);
            implaypause =  itemView.findViewById(R.id.imageButtonplaypause);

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
         * Sets the bar's max to the track duration and its progress to the player's position,
         * using the shared player. handler must already be set when this runs.
         */
        public void change_progress_bar() {
            int currentPosition = player.getCurrentPosition() ;
            int max = player.getDuration() ;
            pgbar.setMax(max);
            pgbar.setProgress(currentPosition);
            if (player.isPlaying()){
                Runnable mUpdateTimeTask = new Runnable() {
                    public void run() {
                        change_progress_bar();
                    }
                };
                // While the player is playing, the method re-posts itself every 40 ms. Once the
                // player is paused, the next call posts nothing, so the updates stop.
                handler.postDelayed(mUpdateTimeTask,40);
            }
            // The completion listener is set again on every update. When the track ends, this
            // holder's bar returns to zero and its icon to play.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {                           @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                pgbar.setProgress(0);
                implaypause.setImageResource(R.drawable.ic_play);
            }});


        }

        @Override
        public void onClick(View view) {
            // The holder's own click reports its current adapter position, read at click time.
            if (mClickListener != null) mClickListener.onItemClick(getAdapterPosition());

        }

    }

    // convenience method for getting data at click position
    PostCompressed getItem(int id) {
        // Returns null for an ad slot.
        return mData.get(id);
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry marks an ad slot. Any non-null post is content.
        if (mData.get(position) == null) {
            return AD_TYPE;
        }
        return CONTENT_TYPE;
    }

    // allows clicks events to be caught
    public void setOnClickListener(ClickListener myclickListener) {
        // Replaces the listener given to the constructor. Listeners already set on bound rows go
        // through this field, so they use the new one.
        this.mClickListener = myclickListener;
    }

    /**
     * Callbacks for taps on a post row. Each receives the post's position in mData.
     */
    public interface ClickListener {
        void onItemClick(int position);
        void onLikeClick(int position);
        void onNameClick(int position);
        void onDisLikeClick(int position);
        void onCommClick(int position);

    }
    /**
     * Returns the current time in the GMT+01 zone as a 14-digit number: four digits for the year,
     * then two each for month, day, hour, minute and second. Calendar.MONTH counts from zero,
     * hence the + 1.
     */
    public static Long get_a_fromdate(){
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+01"));
        // %02d pads single-digit fields to two digits and leaves the four-digit year as it is, so
        // the value always parses with the yyyyMMddHHmmss pattern.
        String date = String.format("%02d", c.get(Calendar.YEAR)) +
                String.format("%02d", (c.get(Calendar.MONTH)+1)) +
                String.format("%02d", c.get(Calendar.DAY_OF_MONTH))+
                String.format("%02d", c.get(Calendar.HOUR_OF_DAY))+
                String.format("%02d", c.get(Calendar.MINUTE))+
                String.format("%02d", c.get(Calendar.SECOND));
        return Long.parseLong(date) ;
    }
    /**
     * Flags a post by setting its enattente child to 1. refpost_compressed is assigned only in
     * onBindViewHolder, so a content row must have been bound before this is called.
     */
    public void checkifenattente(String P_IDPOST, long nblike, long nbdislike){
        // Posts with no votes are skipped, which avoids a zero denominator.
        if (nblike+nbdislike >0) {
            float dislike_share = (float) nbdislike/(nbdislike+nblike);
            // For example, 3 likes and 2 dislikes give 2 / 5 = 0.4, which meets the threshold. 4
            // likes and 2 dislikes give about 0.33, which does not.
            if (dislike_share >= ERREUR_ATTENTE){
                refpost_compressed.child(P_IDPOST).child("enattente").setValue(1);
            }
        }

    }

    /**
     * Holds the native ad template view used by AD_TYPE rows.
     */
    public static class adViewHolder extends RecyclerView.ViewHolder {
        TemplateView Adtemplate;
        public adViewHolder(View itemView) {
            super(itemView);
            Adtemplate  = itemView.findViewById(R.id.my_template);
        }
    }
}
