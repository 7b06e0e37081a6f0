/*
 * Shows one user's posts from a Firebase "Posts" node in a RecyclerView and handles likes,
 * dislikes and navigation from that list. onCreateView either shows a list cached in
 * SharedPreferences or runs trie_all_from_user. That method queries posts by poster id, fills
 * postInfoobject and three parallel counter lists, saves them, merge-sorts the posts by getQ and
 * hands everything to a new AdapterCompressedGuest. The adapter calls back into the ClickListener
 * methods. Those read the post node once, toggle this user's entry under nb_like or nb_dislike,
 * adjust the poster's counter in Users through a transaction and record a notification for the
 * poster.
 */
package dorian.appotheose.com.musicapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class PostsFragment extends Fragment implements AdapterCompressedGuest.ClickListener {

    /**
     * The default database instance holds Users and Notifs, while posts are read and written
     * through refpost_compressed on a separate instance.
     */
    FirebaseDatabase databaseprimary,databasesecondary,database_posts_guest;
    DatabaseReference refuser,refnotif,refpost,refpost2,refpost_compressed;
    private static final String PREFS_TAG = "SharedPrefs";
    SharedPreferences sharedPreferenceslist;
    private SwipeRefreshLayout swipeContainer;
    private FirebaseAnalytics mFirebaseAnalytics;
    private RecyclerView recyclerView_post;
    String UID_passed,my_UID;
    ProgressBar pg_load;
    /**
     * Poster level read once in onCreateView; it stays 0 until that read answers, and it is copied
     * into each notification.
     */
    int level_user;
    private TextView tv_empty;
    Long nb_notif_for_aaa;
    private static final String PRODUCT_TAG = "MyProduct";
    private String pseudo;

    /**
     * Filled by the query callback and passed as-is to the adapter, so the sort and the adapter
     * work on the same list object.
     */
    final List<PostCompressed> postInfoobject = new ArrayList<>();
    private AdapterCompressedGuest adapter;

    /**
     * Parallel to postInfoobject by index when filled: entry i counts the Comment, nb_like and
     * nb_dislike children of post i.
     */
    private List<Long> listnbComment = new ArrayList<>();
    private List<Long> listnbLike = new ArrayList<>();
    private List<Long> listnbDislike = new ArrayList<>();


    public PostsFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Arguments must be set and PASS_UI present, or the equals call below throws on null.
        UID_passed = getArguments().getString("PASS_UI");
        my_UID = getArguments().getString("PASS_myID");

        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_posts, container, false);

        pg_load = (ProgressBar) view.findViewById(R.id.progressBar9);
        recyclerView_post = (RecyclerView) view.findViewById(R.id.relativelayout_user);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        // Reverse layout with stack-from-end puts the last list item at the top, so after the
        // ascending sort on getQ the largest value is shown first.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        recyclerView_post.setLayoutManager(linearLayoutManager);
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        tv_empty = (TextView) view.findViewById(R.id.textView32);

        FirebaseAuth.getInstance();


        databaseprimary = FirebaseDatabase.getInstance();
        databasesecondary = FirebaseDatabase.getInstance("https://musicapp-49d50-f88cb.firebaseio.com/");
        database_posts_guest = FirebaseDatabase.getInstance("https://your-posts-compressed-database.firebaseio.com/");
        refuser = databaseprimary.getReference("Users");
        refnotif = databaseprimary.getReference("Notifs");
        refpost = databaseprimary.getReference("Posts");
        refpost2 = databasesecondary.getReference("Posts");
        refpost_compressed = database_posts_guest.getReference("Posts");

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        sharedPreferenceslist = Objects.requireNonNull(getActivity()).getSharedPreferences("MySharedPref",
                Context.MODE_PRIVATE);

        // Single read; the null check stops a missing level from unboxing null, leaving level_user
        // at 0.
        refuser.child(my_UID).child("level").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.getValue(Integer.class) != null){
                    level_user = dataSnapshot.getValue(Integer.class);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        pseudo = sharedPreferenceslist.getString("S_Pseudo","");
        // A cached list is shown without a network read only on one's own profile, when this
        // account wrote it. Otherwise, and on swipe-to-refresh, the query runs.
        List<PostCompressed> tableaudeobjet = UID_passed.equals(my_UID)
                && my_UID.equals(sharedPreferenceslist.getString("key_mypost_uid", null)) ? getList() : null;
        // A null from getList, which happens when no list was ever saved, falls back to the
        // network query.
        if(tableaudeobjet == null) trie_all_from_user();
        else {
            listnbComment = getListLong("key_long_comment");
            listnbLike =  getListLong("key_long_like");
            listnbDislike = getListLong("key_long_dislike");
            affiche_recycler_view(tableaudeobjet);

            // The two analytics event names separate loads served from the cache from loads served
            // by the network.
            Bundle bundle = new Bundle();
            bundle.putString("search_new","TEST");
            mFirebaseAnalytics.logEvent("searchProfil_Prefs",bundle);
        }

        // Each pull re-runs the query; both query callbacks call setRefreshing(false), so the
        // spinner stops on success and on cancel.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                trie_all_from_user();
            }
        });
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_light);

        return view;
    }

    private void affiche_recycler_view(List<PostCompressed> tableaudeobjet) {

        // A new adapter replaces any previous one on each call, taking the three counter lists as
        // they stand at that moment.
        adapter = new AdapterCompressedGuest(getContext(), tableaudeobjet,my_UID,this,listnbComment,listnbLike,listnbDislike);
        recyclerView_post.setAdapter(adapter);

        // The progress bar is hidden either way; an empty list only reveals the tv_empty message.
        if(tableaudeobjet.size() == 0){
            tv_empty.setVisibility(View.VISIBLE);
            pg_load.setVisibility(View.GONE);


        }
        else {
            tv_empty.setVisibility(View.GONE);
            pg_load.setVisibility(View.GONE);
            recyclerView_post.setVisibility(View.VISIBLE);

        }
    }



    private void trie_all_from_user() {
        Bundle bundle = new Bundle();
        bundle.putString("search_new","TEST");
        mFirebaseAnalytics.logEvent("searchProfil_Internet",bundle);

        SharedPreferences settings = getActivity().getSharedPreferences("MySharedPref", Context.MODE_PRIVATE);
        pseudo = settings.getString("S_Pseudo","");

        // Selects every post whose idp child equals UID_passed in one read with no live listener,
        // so later changes appear only after a refresh.
        refpost_compressed.orderByChild("idp").equalTo(UID_passed).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The same lists are refilled, so without clearing, a refresh would append every
                // post again. They are cleared only here: until the answer, the shown list reads them.
                postInfoobject.clear();
                listnbComment.clear();
                listnbLike.clear();
                listnbDislike.clear();

                for (DataSnapshot x : dataSnapshot.getChildren() ) {
                    PostCompressed pst = x.getValue(PostCompressed.class);
                    postInfoobject.add(pst);


                    // getChildrenCount counts keys, so a nb_like node holding two user ids gives 2
                    // whatever values are stored under them.
                    listnbComment.add(x.child("Comment").getChildrenCount());

                    listnbLike.add(x.child("nb_like").getChildrenCount());

                    listnbDislike.add(x.child("nb_dislike").getChildrenCount());
                }
                // The cache and the profile uid are written before the sort below, so the saved
                // list keeps the query order.
                setList(postInfoobject);
                setListLong("key_long_comment",listnbComment);
                setListLong("key_long_like",listnbLike);
                setListLong("key_long_dislike",listnbDislike);
                setLong("key_mypost_uid", UID_passed);


                int lfirst = 0;
                int lend = postInfoobject.size() - 1;
                // An empty result gives lend = -1, so the sort does nothing and the empty message
                // is shown.
                trie_fusion_order(lfirst, lend);
                MainActivity.compte(dataSnapshot, postInfoobject, listnbComment, listnbLike, listnbDislike);

                affiche_recycler_view(postInfoobject);
                swipeContainer.setRefreshing(false);


            }


            @Override
            public void onCancelled(DatabaseError databaseError) {
                swipeContainer.setRefreshing(false);
                pg_load.setVisibility(View.GONE);
            }
        });



    }

    /**
     * Recursive top-down merge sort of postInfoobject between debut and fin inclusive, ascending
     * by getQ. Only the posts move; the three counter lists keep their order. Example: Q values 5,
     * 2, 9, 1 split into (5,2) and (9,1), merge to 2,5 and 1,9, then to 1,2,5,9.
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
     * Merges the sorted runs lfirst..lmid and lmid+1..lend in place, reading from a snapshot copy
     * so writes never overwrite items not yet read. Ties take the left item first, so equal getQ
     * values keep their prior order. Each call copies the whole list, not just the range.
     */
    public void fusionner(int lfirst, int lmid, int lend) {

        List<PostCompressed> copie = new ArrayList<>(postInfoobject);

        int li = lfirst;
        int ri = lmid + 1;
        int k = lfirst;
        while ((li <= lmid) && (ri <= lend)) {
            if (copie.get(li).getQ() <= copie.get(ri).getQ()) {
                postInfoobject.set(k, copie.get(li));
                li++;
            } else {
                postInfoobject.set(k, copie.get(ri));
                ri++;
            }
            k++;
        }
        // After the main loop only one run can still hold items; its loop copies them in order and
        // the other loop does nothing.
        if (k <= lend) {
            while (li <= lmid) {
                postInfoobject.set(k, copie.get(li));
                li++;
                k++;
            }
            while (ri <= lend) {
                postInfoobject.set(k, copie.get(ri));
                ri++;
                k++;
            }
        }
    }

    /**
     * Adds value to reference/PID/champ atomically. A null current value is returned unchanged, so
     * a missing counter is never created. Firebase may first call this with null and retry once
     * the server value is known.
     */
    private void increasevalue(DatabaseReference reference, String PID, String champ, final int value) {
        reference.child(PID).child(champ).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Integer currentValue = mutableData.getValue(Integer.class);
                if (currentValue == null) {
                    return Transaction.success(mutableData);
                }

                // Set value and report transaction success
                mutableData.setValue(currentValue + value);
                return Transaction.success(mutableData);
            }

            // The outcome is ignored, so a failed transaction leaves the counter unchanged without
            // notice.
            @Override
            public void onComplete(DatabaseError databaseError, boolean b,
                                   DataSnapshot dataSnapshot) {
                // Transaction completed
            }
        });
    }






    //  INTERFACE ADAPTER


    @Override
    public void onItemClick(int position) {
        // Item click and comment click both open CommentActivity with the post id and the poster
        // id.
        Intent push = new Intent(getContext(),CommentActivity.class);
        push.putExtra("PASS_ID_POST",adapter.getItem(position).getPID());
        push.putExtra("PASS_ID_POSTER",adapter.getItem(position).getIdp());
        startActivity(push);

    }


    /**
     * Counts the recipient's existing notifications n, builds a text of n letters a, sets the
     * recipient's notif counter in Users to n+1 and stores a NotifInfo under a fresh random key.
     * Example: three existing notifications give the text "aaa" and a counter of 4. The count and
     * the two writes are separate steps, not a transaction.
     */
    public void add_notif_to_user(final String UIDceluiquirecoit, final String pseudonotifier, final String PID, final String LCD)
    {
        refnotif.child(UIDceluiquirecoit).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                nb_notif_for_aaa = dataSnapshot.getChildrenCount();
                String textnotif = get_a_fromnb(nb_notif_for_aaa);

                String iduniqueID = UUID.randomUUID().toString();
                NotifInfo notifInfo = new NotifInfo();
                notifInfo.setTextnotif(textnotif);
                notifInfo.setID(iduniqueID);
                notifInfo.setAction(LCD);
                notifInfo.setiDPOST(PID);
                notifInfo.setiDUser(pseudonotifier);
                // Takes the level read in onCreateView, which is 0 if that read has not answered
                // yet.
                notifInfo.setLevel(level_user);

                refuser.child(UIDceluiquirecoit).child("notif").setValue(nb_notif_for_aaa +1);
                refnotif.child(UIDceluiquirecoit).child(iduniqueID).setValue(notifInfo);

            }


            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

    }


    @Override
    public void onLikeClick(int position) {
        final int moi = position;

        // Reads only this post's nb_like node to decide which way the toggle goes.
        refpost_compressed.child(adapter.getItem(position).getPID()).child("nb_like").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange( final DataSnapshot snapshot) {

                // Already liked: remove the mark and lower the poster's nb_like in Users by one.
                if(snapshot.hasChild(my_UID)){
                    refpost_compressed.child(adapter.getItem(moi).getPID()).child("nb_like").child(my_UID).removeValue();

                    increasevalue(refuser,adapter.getItem(moi).getIdp(),"nb_like",-1);
                }
                else
                {
                    // Not yet liked: mark with "1", raise the poster's count, drop any dislike by
                    // this user and notify the poster with action "likes".
                    refpost_compressed.child(adapter.getItem(moi).getPID()).child("nb_like").child(my_UID).setValue("1");

                    increasevalue(refuser,adapter.getItem(moi).getIdp(),"nb_like",1);


                    refpost_compressed.child(adapter.getItem(moi).getPID()).child("nb_dislike").child(my_UID).removeValue();

                    add_notif_to_user(adapter.getItem(moi).getIdp(), pseudo, adapter.getItem(moi).getPID(),"likes");


                }


            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }



    @Override
    public void onDisLikeClick(int position) {

        final int moi2 = position;
        // Adding a dislike clears this user's like and, when there was one, lowers the poster's
        // nb_like by one. Removing a dislike touches no counter.
        refpost_compressed.child(adapter.getItem(position).getPID()).addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot snapshot) {

                // The whole post node was read, so this check and the nb_like check below come
                // from the same snapshot.
                if(snapshot.child("nb_dislike").hasChild(my_UID)){
                    refpost_compressed.child(adapter.getItem(moi2).getPID()).child("nb_dislike").child(my_UID).removeValue();

                }
                else
                {
                    refpost_compressed.child(adapter.getItem(moi2).getPID()).child("nb_dislike").child(my_UID).setValue("1");

                    refpost_compressed.child(adapter.getItem(moi2).getPID()).child("nb_like").child(my_UID).removeValue();

                    if(snapshot.child("nb_like").hasChild(my_UID)){
                        increasevalue(refuser,adapter.getItem(moi2).getIdp(),"nb_like",-1);
                    }

                    // The poster is notified with action "dislikes" only when a dislike is added.
                    add_notif_to_user(adapter.getItem(moi2).getIdp(), pseudo, adapter.getItem(moi2).getPID(),"dislikes");


                }


            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });



    }


    @Override
    public void onCommClick(int position) {
        Intent push = new Intent(getContext(),CommentActivity.class);
        push.putExtra("PASS_ID_POST",adapter.getItem(position).getPID());
        push.putExtra("PASS_ID_POSTER",adapter.getItem(position).getIdp());
        startActivity(push);
    }

    @Override
    public void onNameClick(int position) {
        // Opens the poster's profile in UserActivity using the poster id.
        Intent push = new Intent(getContext(),UserActivity.class);
        push.putExtra("PASS_ID_USERPROFIL",adapter.getItem(position).getIdp());
        startActivity(push);
    }


    /// CACHER

    public String get_a_fromnb(Long xx)
    {
        // Builds a string of xx letters a: a count of 0 or below gives an empty string, and a null
        // xx throws on unboxing in the loop test.
        StringBuilder cxx = new StringBuilder();
        for(int i=0; i<xx; i++)
        {
            cxx.append("a");
        }
        return cxx.toString();
    }


    /**
     * Saves the list as Gson JSON under key_list_mypost; the element type is not stored, so
     * getList must read it back as PostCompressed.
     */
    public <T> void setList(List<T> list) {
        Gson gson = new Gson();
        String json = gson.toJson(list);
        set(json);
    }

    public void set(String json) {
        if(sharedPreferenceslist!=null) {
            SharedPreferences.Editor e = sharedPreferenceslist.edit();
            e.putString("key_list_mypost", json);
            // commit writes synchronously and blocks until the preferences are on disk.
            e.commit();
        }
    }

    /**
     * Returns null when the preferences are missing or no list was saved, since Gson turns a null
     * string into null; onCreateView treats that as having no cache.
     */
    public List<PostCompressed> getList() {
        List<PostCompressed> arrayItems;
        if(sharedPreferenceslist!=null) {
            String serializedObject = sharedPreferenceslist.getString("key_list_mypost", null);


            Gson gson = new Gson();
            Type type = new TypeToken<List<PostCompressed>>(){}.getType();
            arrayItems = gson.fromJson(serializedObject, type);
        }
        else arrayItems = null;
        return arrayItems;
    }

    /**
     * Same lookup for a counter list under key; a missing key yields null.
     */
    public List<Long> getListLong(String key) {
        List<Long> arrayItems;
        if(sharedPreferenceslist!=null) {
            String serializedObject = sharedPreferenceslist.getString(key, null);

            Gson gson = new Gson();
            Type type = new TypeToken<List<Long>>(){}.getType();
            arrayItems = gson.fromJson(serializedObject, type);
        }
        else arrayItems = null;
        return arrayItems;
    }


    /**
     * Stores any list as JSON under the given key; setLong stores a plain string, which is how the
     * profile uid is saved under key_mypost_uid.
     */
    public <T> void setListLong(String key, List<T> list) {
        Gson gson = new Gson();
        String json = gson.toJson(list);
        setLong(key,json);
    }

    public void setLong(String key,String json) {
        if(sharedPreferenceslist!=null) {
            SharedPreferences.Editor e = sharedPreferenceslist.edit();
            e.putString(key, json);
            e.commit();
        }
    }

}
