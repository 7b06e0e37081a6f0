/*
 * Lists the notifications stored under Notifs/<uid> in the Realtime Database, where uid comes from
 * the "PASS_UI" argument that PagerAdapter puts in the bundle. onCreateView builds the views, then
 * affiche_post_trie binds a FirebaseRecyclerAdapter to a query over that node and starts it
 * listening; onDestroyView stops it. Tapping a row opens CommentActivity for that notification's
 * post and poster, tapping the empty-state label writes 0 over the whole Notifs/<uid> node, and
 * each build of the list writes 0 to Users/<uid>/notif.
 */
package dorian.appotheose.com.musicapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

public class NotifFragment extends Fragment {

    DatabaseReference refuser;
    FirebaseDatabase database;
    DatabaseReference refnotif;
    /**
     * Set in onAttach, which runs before onCreateView, so it is available for the font and the
     * adapter.
     */
    private Context mContext;
    private RecyclerView recyclerView;
    private FirebaseRecyclerAdapter<NotifInfo, AdapterNotif> adapter;
    String UID_passed;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mContext = context;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Needs arguments carrying "PASS_UI"; without a bundle getArguments() returns null and
        // this line throws.
        UID_passed = getArguments().getString("PASS_UI");

        final View root = inflater.inflate(R.layout.fragment_notif, container, false);

        final TextView empty_notif = root.findViewById(R.id.textView26);
        recyclerView = (RecyclerView) root.findViewById(R.id.recycleview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        database = FirebaseDatabase.getInstance();
        refuser = database.getReference("Users");
        refnotif = database.getReference("Notifs");

        empty_notif.setTypeface(ResourcesCompat.getFont(mContext, R.font.avenirblack));
        empty_notif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setValue(0) replaces the whole Notifs/<uid> node, so every stored notification
                // of this user goes and the list empties.
                refnotif.child(UID_passed).setValue(0);

            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        // A reversed layout draws the query's last row at the top; e.g. rows ordered "a", "b", "c"
        // appear as c, b, a.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);

        recyclerView.setLayoutManager(linearLayoutManager);

        affiche_post_trie();
        return root;
    }

    private void affiche_post_trie() {

        // Orders this user's notifications by the textnotif child, which with the reversed layout
        // above puts the highest value first.
        Query query = refnotif.child(UID_passed)
                .orderByChild("textnotif");
        // The database maps each child into a NotifInfo through its no-argument constructor and
        // its getters and setters.
        FirebaseRecyclerOptions<NotifInfo> options = new FirebaseRecyclerOptions.Builder<NotifInfo>().setQuery(query,NotifInfo.class).build();

        adapter = new FirebaseRecyclerAdapter<NotifInfo, AdapterNotif>(options)
        {

            @Override
            public AdapterNotif onCreateViewHolder(ViewGroup parent, int i) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.notif_prefab, parent, false);

                return new AdapterNotif(itemView);
            }

            @Override
            protected void onBindViewHolder(@NonNull final AdapterNotif holder, int position, @NonNull final NotifInfo notifInfo) {

                // Each row shows the sender id, action and level of the notification bound to it.
                holder.setDetail(mContext,notifInfo.getiDUser(), notifInfo.getAction(), notifInfo.getLevel());

                holder.setOnClickListener(new AdapterNotif.ClickListener() {
                    @Override
                    public void onTextClick() {

                        Intent commentIntent = new Intent(mContext, CommentActivity.class);
                        // notifInfo is the object bound to this row, so the click opens that row's
                        // post and poster.
                        commentIntent.putExtra("PASS_ID_POST", notifInfo.getiDPOST());
                        commentIntent.putExtra("PASS_ID_POSTER", notifInfo.getiDUser());
                        startActivity(commentIntent);

                    }
                });
            }
        };

        // Without startListening() the adapter receives no rows; onDestroyView stops it.
        adapter.startListening();
        recyclerView.setAdapter(adapter);

        // Runs on every onCreateView, so opening the tab resets this user's notif counter to 0.
        refuser.child(UID_passed).child("notif").setValue(0);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // adapter is set in onCreateView through affiche_post_trie, so it exists here.
        adapter.stopListening();
    }
}
