/*
 * Builds one horizontal row per live channel for a leanback vertical grid: a 64 by 48 logo loaded
 * through ImageRequest, then the channel name in white text. Clicking a row hands its position to
 * the shared Pick callback, and the caller looks the channel up in the same items list.
 */
package adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.leanback.widget.VerticalGridView;

import com.nova4k.app.R;

import java.util.List;

import model.category.ChannelEntry;

/** Rows of live channels: logo and name. */
public class LiveChannelAdapter extends VerticalGridView.Adapter {
    public final List<ChannelEntry> items;
    final LiveCategoryAdapter.Pick pick;

    public LiveChannelAdapter(List<ChannelEntry> items, LiveCategoryAdapter.Pick pick) {
        this.items = items;
        this.pick = pick;
    }

    @Override
    public int a() {
        return items.size();
    }

    @Override
    public View view(ViewGroup parent, int position) {
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setPadding(16, 8, 16, 8);
        row.setBackgroundResource(R.drawable.row_background);
        ImageView logo = new ImageView(parent.getContext());
        row.addView(logo, new LinearLayout.LayoutParams(64, 48));
        // ImageRequest tries Artwork.glide first. It falls back to setImageURI only when glide
        // declines and the icon URL is non-empty, so an empty icon leaves the logo blank.
        new ImageRequest(items.get(position).channelStreamIcon).y(logo);
        TextView name = new TextView(parent.getContext());
        name.setTextColor(0xFFFFFFFF);
        name.setText(items.get(position).channelName);
        row.addView(name);
        row.setOnClickListener(view -> pick.pick(position));
        return row;
    }
}
