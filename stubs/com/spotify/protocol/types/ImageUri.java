/* Stand-in for the Spotify App Remote SDK, which no registry here serves: it plays the Spotify app's part in this process. */
package com.spotify.protocol.types;

public class ImageUri {
    public final String raw;

    public ImageUri(String raw) {
        this.raw = raw;
    }
}
