package core;

import android.app.Activity;
import android.content.Intent;

import com.torverix.popplayer.Channel;
import com.torverix.popplayer.PlayerActivity;
import com.torverix.popplayer.SeriesActivity;
import com.torverix.popplayer.SeriesItem;

import java.util.Map;

/** Opens a catalogue entry in the program's screens. */
public final class EntryLauncher {
    private EntryLauncher() {}

    /**
     * A series opens its episodes in SeriesActivity, a movie or episode plays in PlayerActivity; then
     * {@code opened} runs. The list and category names are not used by the screens opened, and
     * the two null arguments stay unused.
     */
    public static void launch(Activity activity, CatalogEntry entry, EntryMatcher list, Map<String, String> categoryNames,
            Object unused1, EntryOpenedCallback opened, Object unused2) {
        Intent intent;
        if (entry instanceof SeriesItem) {
            intent = new Intent(activity, SeriesActivity.class)
                    .putExtra(SeriesActivity.EXTRA_LEVEL, SeriesActivity.LEVEL_EPISODES)
                    .putExtra(SeriesActivity.EXTRA_SERIES_ID, ((SeriesItem) entry).id)
                    .putExtra(SeriesActivity.EXTRA_TITLE, entry.title);
        } else {
            intent = new Intent(activity, PlayerActivity.class)
                    .putExtra(PlayerActivity.EXTRA_URL, ((Channel) entry).getStreamUrl())
                    .putExtra(PlayerActivity.EXTRA_TITLE, entry.title);
        }
        activity.startActivity(intent);
        opened.run();
    }
}
