package core;

import com.torverix.popplayer.PlaylistConfig;
import com.torverix.popplayer.XtreamClient;

/** Set-up of a search's client for its playlist. */
public final class ClientSetup {
    private ClientSetup() {}

    /**
     * The program's XtreamClient takes everything it needs (server, user, password) from the
     * playlist it was built with and sends no events, so there is nothing left to attach.
     */
    public static void attach(XtreamClient client, SearchHelper listener, PlaylistConfig source) {
    }
}
