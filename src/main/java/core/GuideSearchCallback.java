/*
 * Turns the programmes that a guide search returns into result rows for the catalogue search
 * screen, and posts them as slot 1 through CatalogSearchActivity.postScopeResults. It first checks
 * that the activity's active guide call is still the call this callback was made for. A result
 * that arrives after its search was replaced or cancelled is therefore dropped. Programmes are
 * matched to the loaded channels by normalised EPG id. A failed read is posted as an exception
 * instead of rows. The other constructor arguments pass unchanged to postScopeResults, together
 * with the drafts and scopeDone arrays of the same search.
 */
package core;

import android.content.Intent;

import app.Programme;

import com.torverix.popplayer.CatalogSearchActivity;
import com.torverix.popplayer.Channel;
import com.torverix.popplayer.GuideActivity;
import com.torverix.popplayer.PlaylistConfig;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import util.ChannelKeys;

/**
 * Receives the guide search of one catalogue search (on a background thread) and posts it as the
 * guide section: a row "HH:mm · channel — title" per programme, which opens the guide on it.
 */
public final class GuideSearchCallback implements GuideCache.Listener {
    /**
     * Compared by reference with activity.activeGuideCall, so only the exact call of the current
     * search lets results through.
     */
    private final Call call;
    private final List channels;
    private final String query;
    private final CatalogSearchActivity activity;
    private final int generation;
    private final PlaylistConfig source;
    private final String sourceId;
    private final List[] drafts;
    private final boolean[] scopeDone;
    private final List scopeLabels;
    private final Integer scopeFilter;

    public GuideSearchCallback(Call call, List channels, String query, CatalogSearchActivity activity, int generation,
            PlaylistConfig source, String sourceId, List[] drafts, boolean[] scopeDone, List scopeLabels,
            Integer scopeFilter) {
        this.call = call;
        this.channels = channels;
        this.query = query;
        this.activity = activity;
        this.generation = generation;
        this.source = source;
        this.sourceId = sourceId;
        this.drafts = drafts;
        this.scopeDone = scopeDone;
        this.scopeLabels = scopeLabels;
        this.scopeFilter = scopeFilter;
    }

    /** {@code found} is null when the guide could not be read. */
    @Override
    public void onProgrammes(List<Programme> found) {
        // A cancelled search has let go of its call.
        if (activity.activeGuideCall != call) return;
        Object result;
        if (found == null) {
            result = new IllegalStateException("guide");
        } else {
            // putIfAbsent keeps the first channel in list order when several share a normalised
            // EPG id. Channels without an EPG id can never match a programme.
            Map<String, Channel> byEpgId = new HashMap<>();
            for (Object o : channels) {
                Channel channel = (Channel) o;
                if (channel.getEpgId() != null) byEpgId.putIfAbsent(ChannelKeys.normalize(channel.getEpgId()), channel);
            }
            // Times use the device's default locale and time zone. For example, a programme
            // starting at 20:05 local time on a channel named News gives "20:05 · News — Evening".
            DateFormat time = new SimpleDateFormat("HH:mm", Locale.getDefault());
            List<SearchResultItem> rows = new ArrayList<>();
            for (Programme programme : found) {
                Channel channel = byEpgId.get(ChannelKeys.normalize(programme.getChannel()));
                // With no matching loaded channel, the programme's raw channel id stands in for
                // both the id and the name, so the row still opens the guide on that id.
                String channelId = channel != null ? channel.getId() : programme.getChannel();
                String title = time.format(new Date(programme.getStart())) + " · "
                        + (channel != null ? channel.getName() : programme.getChannel()) + " — " + programme.getTitle();
                // A click sets activity.pendingResultsRestore and then opens GuideActivity,
                // passing the channel id, the programme start and the query as extras.
                rows.add(new SearchResultItem(title, () -> {
                    activity.pendingResultsRestore = true;
                    activity.startActivity(new Intent(activity, GuideActivity.class)
                            .putExtra("guide_programme_channel", channelId)
                            .putExtra("guide_programme_start", programme.getStart())
                            .putExtra("catalog_search_query", query));
                }));
            }
            result = rows;
        }
        // Slot 1 receives either the list of rows or the exception.
        CatalogSearchActivity.postScopeResults(generation, 1, source, activity, scopeFilter, result, sourceId,
                scopeLabels, drafts, scopeDone);
    }
}
