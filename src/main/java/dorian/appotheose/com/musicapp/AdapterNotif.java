package dorian.appotheose.com.musicapp;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The row of NotifFragment's list: who did what, with the level badge of the one who did it.
 */
public class AdapterNotif extends RecyclerView.ViewHolder {

    private TextView tv_notif;
    private ImageView im_lvl;
    private ClickListener mClickListener;
    // Same badge order as the other adapters: level 1 uses index 0.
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

    public AdapterNotif(View itemView) {
        super(itemView);
        tv_notif = itemView.findViewById(R.id.textView_notif);
        im_lvl = itemView.findViewById(R.id.imageView_notif);
        tv_notif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener != null) mClickListener.onTextClick();
            }
        });
    }

    /**
     * who holds the notifier's pseudo and action what was done ("likes", "dislikes", "comments",
     * "found").
     */
    public void setDetail(Context context, String who, String action, int level) {
        tv_notif.setTypeface(ResourcesCompat.getFont(context, R.font.avenirroman));
        tv_notif.setText(who + " " + action);
        // Fall back to the first badge when the level is out of range, as AdapterRankCompressed does.
        try {
            im_lvl.setImageDrawable(ContextCompat.getDrawable(context, list_lvl[level - 1]));
        } catch (Exception e) {
            im_lvl.setImageDrawable(ContextCompat.getDrawable(context, list_lvl[0]));
        }
    }

    public void setOnClickListener(ClickListener clickListener) {
        mClickListener = clickListener;
    }

    public interface ClickListener {
        void onTextClick();
    }
}
