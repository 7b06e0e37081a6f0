/*
 * Binds a list of ContributorsInfo items to rows of the prefab_contributor layout for a list
 * widget. getView inflates a row only when no recycled row is offered, caches its name and image
 * views in a ViewHolder kept as the row's tag, and on reuse reads them back from the tag. Each
 * call then sets the item's name and has Picasso load the item's URL into the image view.
 */
package dorian.appotheose.com.musicapp.Contributors;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.squareup.picasso.Picasso;

import dorian.appotheose.com.musicapp.R;

import java.util.ArrayList;

public class AdapterContributor extends ArrayAdapter<ContributorsInfo> {
    private ArrayList<ContributorsInfo> dataSet;
    Context mContext;

    // View lookup cache
    private static class ViewHolder {
        TextView txtName;
        ImageView imageView;

    }

    public AdapterContributor(ArrayList<ContributorsInfo> data, Context context) {
        super(context, R.layout.prefab_contributor, data);
        this.dataSet = data;
        this.mContext = context;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        ContributorsInfo dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view

        final ViewHolder viewHolder; // view lookup cache stored in tag
        View result;

        // A null convertView means the list has no row to recycle; inflating with attachToRoot
        // false leaves attaching the row to the list itself.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.prefab_contributor, parent, false);
            viewHolder.txtName = (TextView) convertView.findViewById(R.id.textView35);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView7);

            // The typeface is set only at inflation because a recycled row keeps the one it
            // already has.
            Typeface typeface = ResourcesCompat.getFont(getContext(), R.font.avenirblack);
            viewHolder.txtName.setTypeface(typeface);
            result = convertView;

            // The tag must be set here, since the reuse branch casts getTag back to ViewHolder.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }

        viewHolder.txtName.setText(dataModel.getName());

        // Picasso cancels an earlier request for the same ImageView, so a recycled row is not left
        // showing the previous item's image.
        Picasso.get().load(dataModel.getUrl()).into(viewHolder.imageView);
        // Return the completed view to render on screen
        return result;
    }
}
