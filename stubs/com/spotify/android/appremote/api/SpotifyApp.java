/* Stand-in for the Spotify App Remote SDK, which no registry here serves: it plays the Spotify app's part in this process. */
package com.spotify.android.appremote.api;

import android.os.Handler;
import android.os.Looper;

import com.spotify.protocol.client.Subscription;
import com.spotify.protocol.types.ListItem;
import com.spotify.protocol.types.PlayerState;
import com.spotify.protocol.types.Track;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The Spotify app's own state: its content and its player, filled by the host or a test. */
public final class SpotifyApp {
    public static final String PACKAGE = "com.spotify.music";

    public static final List<ListItem> recommended = new ArrayList<>();
    /** The children of each item, by the item's uri. */
    public static final Map<String, List<ListItem>> children = new HashMap<>();
    public static Track track;
    /** The uri that the player was last asked to play. */
    public static String played;
    public static boolean resumed;
    /** Set while the app refuses connections (no user logged in, say): the reason connect fails with. */
    public static String refusal;

    static final List<Subscription<PlayerState>> subscriptions = new ArrayList<>();

    private SpotifyApp() {
    }

    /** The player moves to another track and tells every subscriber. */
    public static void setTrack(Track newTrack) {
        track = newTrack;
        for (Subscription<PlayerState> subscription : new ArrayList<>(subscriptions)) {
            subscription.deliver(new PlayerState(newTrack));
        }
    }

    public static void reset() {
        recommended.clear();
        children.clear();
        subscriptions.clear();
        track = null;
        played = null;
        resumed = false;
        refusal = null;
    }

    /** Replies reach the caller 10 ms later, on its main thread, as a remote app's would. */
    public static void post(Runnable reply) {
        new Handler(Looper.getMainLooper()).postDelayed(reply, 10);
    }
}
