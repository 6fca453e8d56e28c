/* Stand-in for the Spotify App Remote SDK, which no registry here serves: it plays the Spotify app's part in this process. */
package com.spotify.protocol.types;

import java.util.List;

public class ListItems {
    public final ListItem[] items;

    /**
     * Keeps no offset, limit or total.
     */
    public ListItems(List<ListItem> items) {
        this.items = items.toArray(new ListItem[0]);
    }
}
