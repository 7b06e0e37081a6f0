/*
 * Binds UserInfo items to prefab_rank rows showing pseudo, score and a badge picked by level.
 * getView inflates and caches views in a ViewHolder stored as the row tag when no recycled row is
 * given, and reads them back from the tag on reuse. The badge is looked up as level minus one in a
 * ten-entry drawable table; any exception from that lookup falls back to the first badge.
 */
package dorian.appotheose.com.musicapp.Ranking;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import dorian.appotheose.com.musicapp.R;
import dorian.appotheose.com.musicapp.UserInfo;

import java.util.ArrayList;

public class AdapterRank extends ArrayAdapter<UserInfo> {
    private ArrayList<UserInfo> dataSet;
    Context mContext;

    // View lookup cache
    private static class ViewHolder {
        TextView txtrank;
        TextView txtName;
        TextView txt_score;
        ImageView imageView;

    }

    /**
     * prefab_rank passed here matches the layout getView inflates itself.
     */
    public AdapterRank(ArrayList<UserInfo> data, Context context) {
        super(context, R.layout.prefab_rank, data);
        this.dataSet = data;
        this.mContext = context;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        UserInfo dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        final AdapterRank.ViewHolder viewHolder; // view lookup cache stored in tag
        View result;
        // Ten badges in level order. Level 1 uses index 0; a level outside 1 to 10 gets the first
        // badge, as in AdapterRankCompressed.
        final Integer[] list_drawable = new Integer[]{
                R.drawable.badge_bronze, R.drawable.badge_argent, R.drawable.badge_or,
                R.drawable.badge_vert, R.drawable.badge_bleu, R.drawable.badge_rouge,
                R.drawable.gadge_un, R.drawable.badge_deux, R.drawable.badge_trois,
                R.drawable.badgewinner
        };

        // Only a freshly inflated row gets the font and the tag; a recycled one already carries
        // both.
        if (convertView == null) {

            viewHolder = new AdapterRank.ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.prefab_rank, parent, false);
            viewHolder.txtName = (TextView) convertView.findViewById(R.id.textView36);
            viewHolder.txt_score = (TextView) convertView.findViewById(R.id.textView37);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView8);
            Typeface typeface = ResourcesCompat.getFont(getContext(), R.font.avenirblack);
            viewHolder.txtName.setTypeface(typeface);
            result = convertView;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (AdapterRank.ViewHolder) convertView.getTag();
            result = convertView;
        }
        // Concatenating with "" turns the value into text, so setText takes it as characters; an
        // int passed bare would be read as a string resource id.
        viewHolder.txtName.setText(""+dataModel.getPseudo());
        viewHolder.txt_score.setText(""+dataModel.getScore());
        try{
            // Level 3 gives index 2 and badge_or; level 0 or 11 makes the array access throw, and
            // the catch shows badge_bronze. The catch covers any exception in this line, not only
            // a bad index.
            viewHolder.imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), list_drawable[dataModel.getLevel()-1]));
        }catch (Exception e){
            viewHolder.imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), list_drawable[0]));
        }



        return result;
    }
}
