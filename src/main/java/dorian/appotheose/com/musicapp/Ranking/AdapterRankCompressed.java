/*
 * Binds UserRankInfo items to the same prefab_rank rows and view ids as AdapterRank. getN fills
 * the name view, getS the score view, and getL minus one picks a badge from the same ten-entry
 * table. Views are cached in a ViewHolder stored as the row tag on first inflation and read back
 * from the tag when a row is recycled.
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

import java.util.ArrayList;

public class AdapterRankCompressed extends ArrayAdapter<UserRankInfo> {
    private ArrayList<UserRankInfo> dataSet;
    Context mContext;

    // View lookup cache
    private static class ViewHolder {
        TextView txtrank;
        TextView txtName;
        TextView txt_score;
        ImageView imageView;

    }

    /**
     * prefab_rank given here is the same layout getView inflates for new rows.
     */
    public AdapterRankCompressed(ArrayList<UserRankInfo> data, Context context) {
        super(context, R.layout.prefab_rank, data);
        this.dataSet = data;
        this.mContext = context;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        UserRankInfo dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        final AdapterRankCompressed.ViewHolder viewHolder; // view lookup cache stored in tag
        View result;
        // Same ten badges in the same level order as AdapterRank, rebuilt on each getView call.
        final Integer[] list_drawable = new Integer[]{
                R.drawable.badge_bronze, R.drawable.badge_argent, R.drawable.badge_or,
                R.drawable.badge_vert, R.drawable.badge_bleu, R.drawable.badge_rouge,
                R.drawable.gadge_un, R.drawable.badge_deux, R.drawable.badge_trois,
                R.drawable.badgewinner
        };

        // New rows get the font and the tag once; recycled rows reuse the ViewHolder from their
        // tag.
        if (convertView == null) {

            viewHolder = new AdapterRankCompressed.ViewHolder();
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
            viewHolder = (AdapterRankCompressed.ViewHolder) convertView.getTag();
            result = convertView;
        }
        // Prefixing "" turns each value into text, so setText never takes a number as a resource
        // id.
        viewHolder.txtName.setText(""+dataModel.getN());
        viewHolder.txt_score.setText(""+dataModel.getS());
        // Fall back to the first badge when the level is out of range
        try{
            // getL of 10 gives index 9 and badgewinner; 0 gives index -1, the access throws, and
            // the catch shows badge_bronze.
            viewHolder.imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), list_drawable[dataModel.getL() - 1]));
        }catch (Exception e){
            viewHolder.imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), list_drawable[0]));
        }




        return result;
    }
}
