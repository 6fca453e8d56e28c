/* Stand-in for the Spotify App Remote SDK, which no registry here serves: it plays the Spotify app's part in this process. */
package com.spotify.protocol.types;

public class Track {
    public final Artist artist;
    public final String name;
    public final ImageUri imageUri;

    /**
     * Lacks the real one's album, uri and duration.
     */
    public Track(Artist artist, String name, ImageUri imageUri) {
        this.artist = artist;
        this.name = name;
        this.imageUri = imageUri;
    }
}
