package core;

import com.torverix.popplayer.XtreamClient;

/** A movie search through the provider's client: at most {@code limit} titles containing the query. */
public final class VodSearchTask implements Runnable {
    private final XtreamClient client;
    private final VodSearchCallback callback;
    private final String query;
    private final int limit;
    private final boolean remote;

    public VodSearchTask(XtreamClient client, VodSearchCallback callback, String query, int limit, boolean remote) {
        this.client = client;
        this.callback = callback;
        this.query = query;
        this.limit = limit;
        this.remote = remote;
    }

    @Override
    public void run() {
        client.searchMovies(query, limit, remote, callback);
    }
}
