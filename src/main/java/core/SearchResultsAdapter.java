package core;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torverix.popplayer.CatalogSearchActivity;
import com.torverix.popplayer.R;

import java.util.Collections;
import java.util.List;

/**
 * Rows of the search screen: section headers (no action, not focusable) and results (a click runs
 * the action). The focused or clicked row is kept in {@code focusedPosition} so it gets focus back.
 */
public final class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.Holder> {
    private final CatalogSearchActivity activity;
    /** The rows ({@link SearchResultItem}), replaced as a whole. */
    public List items = Collections.emptyList();

    public SearchResultsAdapter(CatalogSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder((TextView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_search_result, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        SearchResultItem item = (SearchResultItem) items.get(position);
        TextView row = (TextView) holder.itemView;
        boolean header = item.action == null;
        row.setText(item.title);
        row.setTypeface(null, header ? Typeface.BOLD : Typeface.NORMAL);
        row.setBackgroundResource(header ? 0 : R.drawable.button_secondary);
        row.setOnClickListener(header ? null : v -> {
            activity.focusedPosition = holder.getBindingAdapterPosition();
            item.action.run();
        });
        row.setOnFocusChangeListener((v, focused) -> {
            if (focused) activity.focusedPosition = holder.getBindingAdapterPosition();
        });
        row.setClickable(!header);
        row.setFocusable(!header);
    }

    public static final class Holder extends RecyclerView.ViewHolder {
        Holder(TextView row) {
            super(row);
        }
    }
}
