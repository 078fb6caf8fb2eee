/*
 * Builds one clickable text row per live category for a leanback vertical grid and labels it with
 * the category name, which is then passed through CategoryUi.bind. A click reports the row's
 * position to the Pick callback, and the caller uses that position to index this same items list.
 */
package adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.VerticalGridView;

import com.nova4k.app.R;
import com.quanotec.flix.CategoryUi;

import java.util.List;

import model.category.ParentLiveCategory;

/** Rows of live categories, each label bound through CategoryUi. */
public class LiveCategoryAdapter extends VerticalGridView.Adapter {
    public final List<ParentLiveCategory> items;
    final Pick pick;

    public interface Pick {
        void pick(int position);
    }

    public LiveCategoryAdapter(List<ParentLiveCategory> items, Pick pick) {
        this.items = items;
        this.pick = pick;
    }

    @Override
    public int a() {
        return items.size();
    }

    @Override
    public View view(ViewGroup parent, int position) {
        TextView row = new TextView(parent.getContext());
        row.setTextColor(0xFFFFFFFF);
        row.setPadding(16, 12, 16, 12);
        row.setBackgroundResource(R.drawable.row_background);
        row.setText(items.get(position).categoryName);
        CategoryUi.bind(row, row.getText());
        // The position is captured when the row is built, so it keeps the slot the row had at that
        // moment.
        row.setOnClickListener(view -> pick.pick(position));
        return row;
    }
}
