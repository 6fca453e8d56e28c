/* Stand-in for the Spotify App Remote SDK, which no registry here serves: it plays the Spotify app's part in this process. */
package com.spotify.protocol.types;

public class ListItem {
    public final String uri;
    public final ImageUri imageUri;
    public final String title;

    /**
     * Lacks the real one's id, subtitle, playable and hasChildren.
     */
    public ListItem(String uri, ImageUri imageUri, String title) {
        this.uri = uri;
        this.imageUri = imageUri;
        this.title = title;
    }
}
