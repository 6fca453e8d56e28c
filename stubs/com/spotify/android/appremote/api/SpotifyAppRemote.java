/* Stand-in for the Spotify App Remote SDK, which no registry here serves: it plays the Spotify app's part in this process. */
package com.spotify.android.appremote.api;

import android.content.Context;
import android.content.pm.PackageManager;

public class SpotifyAppRemote {
    boolean connected = true;

    /** Connects only when the Spotify app is installed on the device and does not refuse. */
    public static void connect(Context context, ConnectionParams params, Connector.ConnectionListener listener) {
        // The connection params go unused here, unlike the real SDK.
        boolean installed = true;
        try {
            context.getPackageManager().getPackageInfo(SpotifyApp.PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        final String failure = installed ? SpotifyApp.refusal
                : "Unable to connect to Spotify: " + SpotifyApp.PACKAGE + " is not installed";
        SpotifyApp.post(() -> {
            if (failure == null) {
                listener.onConnected(new SpotifyAppRemote());
            } else {
                // Fails with a plain IllegalStateException, where the real SDK gives its own error
                // types such as CouldNotFindSpotifyApp.
                listener.onFailure(new IllegalStateException(failure));
            }
        });
    }

    /** A disconnected remote gets no more events. */
    public static void disconnect(SpotifyAppRemote remote) {
        if (remote != null) {
            remote.connected = false;
        }
    }

    public PlayerApi getPlayerApi() {
        return new PlayerApi(this);
    }

    public ContentApi getContentApi() {
        return new ContentApi();
    }

    public ImagesApi getImagesApi() {
        return new ImagesApi();
    }
}
