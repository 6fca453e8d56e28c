/* Stand-in for the Spotify App Remote SDK, which no registry here serves: it plays the Spotify app's part in this process. */
package com.spotify.protocol.types;

public class PlayerState {
    /** null while nothing is loaded */
    public final Track track;

    /**
     * Carries no pause or position fields.
     */
    public PlayerState(Track track) {
        this.track = track;
    }
}
