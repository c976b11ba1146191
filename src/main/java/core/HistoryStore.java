package core;

import android.content.Context;

import com.torverix.popplayer.DataHolder;
import com.torverix.popplayer.PlaylistConfig;
import com.torverix.popplayer.Prefs;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The search history of one playlist, as the search screen stores it. */
public final class HistoryStore {
    private final Context context;
    private final String sourceId;

    public HistoryStore(Context context, String sourceId) {
        this.context = context;
        this.sourceId = sourceId;
    }

    /** The last queries, newest first, at most 12; empty when none or unreadable. */
    public List<String> recentQueries() {
        try {
            String raw = Prefs.getString(context, "catalog_search_history:" + PrefKeys.scopeSuffix(sourceId));
            JSONArray arr = new JSONArray(raw == null ? "[]" : raw);
            List<String> out = new ArrayList<>();
            for (int i = 0; i < Math.min(arr.length(), 12); i++) out.add(arr.getString(i));
            return out;
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    /** The watched titles of [category] in the current playlist's watch history, newest first. */
    public List<WatchEntry> watched(HistoryCategory category) {
        PlaylistConfig playlist = DataHolder.playlist;
        if (playlist == null) return Collections.emptyList();
        List<WatchEntry> out = new ArrayList<>();
        for (WatchEntry e : new WatchHistoryStore(context).load(WatchHistoryStore.keyFor(playlist, DataHolder.scope))) {
            if (e.isEpisode() == category.episodes) out.add(e);
        }
        return out;
    }
}
