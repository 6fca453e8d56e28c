/* Stand-in for the Spotify App Remote SDK, which no registry here serves: it plays the Spotify app's part in this process. */
package com.spotify.android.appremote.api;

import android.graphics.Bitmap;

import com.spotify.protocol.client.CallResult;
import com.spotify.protocol.types.ImageUri;

public class ImagesApi {
    /** A plain 300x300 bitmap of one colour, which tells one image from another. */
    public CallResult<Bitmap> getImage(ImageUri imageUri) {
        // The real SDK fetches the actual artwork instead.
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF000000 | imageUri.raw.hashCode());
        return new CallResult<>(bitmap);
    }
}
