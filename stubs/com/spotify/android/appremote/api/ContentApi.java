/* Stand-in for the Spotify App Remote SDK, which no registry here serves: it plays the Spotify app's part in this process. */
package com.spotify.android.appremote.api;

import com.spotify.protocol.client.CallResult;
import com.spotify.protocol.types.ListItem;
import com.spotify.protocol.types.ListItems;

import java.util.ArrayList;
import java.util.List;

public class ContentApi {
    public static class ContentType {
        public static final String DEFAULT = "default";
    }

    /**
     * The type is ignored and the same list always comes back; the real SDK picks content by type.
     */
    public CallResult<ListItems> getRecommendedContentItems(String type) {
        return new CallResult<>(new ListItems(SpotifyApp.recommended));
    }

    /** The item's children from offset on, at most perPage of them when perPage is above 0. */
    public CallResult<ListItems> getChildrenOfItem(ListItem item, int perPage, int offset) {
        List<ListItem> all = SpotifyApp.children.getOrDefault(item.uri, new ArrayList<>());
        int from = Math.min(offset, all.size());
        int to = perPage > 0 ? Math.min(all.size(), from + perPage) : all.size();
        return new CallResult<>(new ListItems(all.subList(from, to)));
    }
}
