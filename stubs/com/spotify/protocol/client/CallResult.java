/* Stand-in for the Spotify App Remote SDK, which no registry here serves: it plays the Spotify app's part in this process. */
package com.spotify.protocol.client;

import com.spotify.android.appremote.api.SpotifyApp;

public class CallResult<T> {
    public interface ResultCallback<T> {
        void onResult(T data);
    }

    private final T result;

    public CallResult(T result) {
        this.result = result;
    }

    /**
     * Never fails; the real SDK also offers an error callback.
     */
    public CallResult<T> setResultCallback(ResultCallback<T> callback) {
        SpotifyApp.post(() -> callback.onResult(result));
        return this;
    }
}
