package core;

import androidx.recyclerview.widget.RecyclerView;

import com.torverix.popplayer.CatalogSearchActivity;

/** Puts focus back on a result row once the list has laid it out (on the list when it has not). */
public final class FocusResultRunnable implements Runnable {
    private final int position;
    private final int variant;
    private final CatalogSearchActivity activity;

    public FocusResultRunnable(int position, int variant, CatalogSearchActivity activity) {
        this.position = position;
        this.variant = variant;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (variant) {
            case 0:
                RecyclerView.ViewHolder holder = activity.resultsView.findViewHolderForAdapterPosition(position);
                if (holder != null) holder.itemView.requestFocus();
                else activity.resultsView.requestFocus();
                break;
            default:
                throw new IllegalArgumentException("variant " + variant);
        }
    }
}
