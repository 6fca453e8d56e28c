/* Stand-in for the Spotify App Remote SDK, which no registry here serves: it plays the Spotify app's part in this process. */
package com.spotify.protocol.types;

public class Artist {
    public final String name;

    /**
     * The real one also carries a uri.
     */
    public Artist(String name) {
        this.name = name;
    }
}
