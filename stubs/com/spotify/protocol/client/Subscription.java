/* Stand-in for the Spotify App Remote SDK, which no registry here serves: it plays the Spotify app's part in this process. */
package com.spotify.protocol.client;

import com.spotify.android.appremote.api.SpotifyApp;

import java.util.function.BooleanSupplier;

/**
 * Lacks the real SDK's cancel and error callback; events stop only on disconnect.
 */
public class Subscription<T> {
    public interface EventCallback<T> {
        void onEvent(T data);
    }

    private final BooleanSupplier active;
    private EventCallback<T> callback;

    public Subscription(BooleanSupplier active) {
        this.active = active;
    }

    public Subscription<T> setEventCallback(EventCallback<T> callback) {
        this.callback = callback;
        return this;
    }

    public void deliver(T event) {
        SpotifyApp.post(() -> {
            if (callback != null && active.getAsBoolean()) {
                callback.onEvent(event);
            }
        });
    }
}
