/*
 * Runs the whole app once under Robolectric and prints what it shows. It serves covers from a
 * local HTTP server and installs Spotify and one navigator. It gives the Spotify app a "Made for
 * you" shelf of three playlists, then launches MainActivity with the launcher's intent. After 25
 * seconds of main-looper time it waits until every listed playlist's cover is in the cache. It
 * then prints the status, the navigator button, the laid-out tile titles, the cached count and
 * every intent the app started, and resets the shared state through Device.shutdown.
 */
package valnorex.android.startmusicandnavigation

import android.widget.TextView

import com.spotify.android.appremote.api.SpotifyApp
import com.spotify.protocol.types.Artist
import com.spotify.protocol.types.ImageUri
import com.spotify.protocol.types.ListItem
import com.spotify.protocol.types.Track

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

import java.io.File

/**
 * The start, not a test (the test command leaves it out): `mvn -B test -Dtest=AppStart`. It does the
 * host's part on a Robolectric device with Spotify (the stand-in in stubs/) and one navigator
 * installed, launches the app as the launcher does, lets 25 s of its clock pass and prints the screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        // Port 0 lets the system choose a free port, which is read back here so every cover URL
        // points at this server.
        val server = Device.coverServer()
        val covers = "http://127.0.0.1:${server.address.port}/image/"
        Device.install(SpotifyApp.PACKAGE, "Spotify")
        Device.install("com.waze", "Waze")
        SpotifyApp.track = Track(Artist("Daft Punk"), "Get Lucky", ImageUri("spotify:image:get-lucky"))
        val shelf = ListItem("spotify:section:made-for-you", ImageUri(covers + "made-for-you"), "Made for you")
        // recommended holds the shelves and children maps a shelf URI to its items: here three
        // playlists numbered 0 to 2, each with a cover on the local server.
        SpotifyApp.recommended += shelf
        SpotifyApp.children[shelf.uri] = listOf("Drive", "Chill", "Road Trip")
            .mapIndexed { i, title -> ListItem("spotify:playlist:$i", ImageUri(covers + "playlist$i"), title) }

        val app = Device.app
        // The launcher's intent carries ACTION_MAIN with the launcher category, so the activity
        // starts as it would from the home screen.
        val main = Robolectric.buildActivity(MainActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        // Each of the 25 seconds idles the main looper for one second and then builds whatever
        // services or activities the app started during it.
        Device.pass(25)
        // A lambda so it can be evaluated again: it counts the dataset entries whose cover file,
        // named by getLocalFileName, exists in the cache directory.
        val cached = { main.myDataset.count { File(main.cacheDir, MainActivity.getLocalFileName(it.image)).exists() } }
        // Covers arrive from worker threads in real time, so pass alone can't guarantee them;
        // waitFor polls for up to 10 s and fails the run if any is missing.
        Device.waitFor { cached() == main.myDataset.size }

        println("Status: " + main.textviewName.text)
        println("Navigator button: " + main.buttonNavi.text)
        // Only the tiles the RecyclerView has laid out as children are read, which can be fewer
        // than the dataset.
        println("Playlists: " + (0 until main.recyclerView.childCount)
            .map { main.recyclerView.getChildAt(it).findViewById<TextView>(R.id.recycle_text_view).text })
        println("Covers cached: " + cached())
        println("Started:")
        Device.started.forEach { println("  $it") }
        // Shutdown destroys the services and clears the static Spotify and broadcast state; the
        // server is then stopped with no delay.
        Device.shutdown()
        server.stop(0)
    }
}
