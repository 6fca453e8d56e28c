/*
 * Drives MainActivity from its launcher intent and checks it against the StartMusicNavi
 * preferences, the Spotify app state, a local cover server and the intents Device records. Saved
 * playlists sit in the string set pl as title;uri;;cover-url, and the chosen navigator package
 * sits in secondApp. Each test sets up preferences and installed apps, launches, and then moves
 * the main looper with Device.pass so the countdown and the Spotify connection steps happen at
 * exact seconds. tearDown's shutdown resets all shared state.
 */
package valnorex.android.startmusicandnavigation

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.BroadcastReceiver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.spotify.android.appremote.api.SpotifyApp
import com.spotify.protocol.types.Artist
import com.spotify.protocol.types.ImageUri
import com.spotify.protocol.types.ListItem
import com.spotify.protocol.types.Track

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

import java.io.File
import java.util.concurrent.atomic.AtomicInteger

import valnorex.android.startmusicandnavigation.service.BackGroundService
import valnorex.android.startmusicandnavigation.service.DownloadingService
import valnorex.android.startmusicandnavigation.service.OverlayShowingService

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * The file the app keeps its own settings in; a getter so each read reaches the current test's
     * application.
     */
    private val prefs get() = Device.app.getSharedPreferences("StartMusicNavi", Context.MODE_PRIVATE)

    private fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java,
        Device.app.packageManager.getLaunchIntentForPackage(Device.app.packageName)).setup()

    /**
     * Only the tiles the RecyclerView has laid out, in on-screen order.
     */
    private fun tiles(a: MainActivity) = (0 until a.recyclerView.childCount).map { a.recyclerView.getChildAt(it) }

    private fun title(tile: View) = tile.findViewById<TextView>(R.id.recycle_text_view).text.toString()

    private val launcherIcon get() = BitmapFactory.decodeResource(Device.app.resources, R.mipmap.ic_launcher)
    private val cover get() = BitmapFactory.decodeByteArray(Device.png, 0, Device.png.size)

    /**
     * True only when the image view holds a bitmap with the same pixels; any other drawable type
     * gives false.
     */
    private fun shows(tile: View, image: Bitmap) =
        (tile.findViewById<ImageView>(R.id.item_image_view).drawable as? BitmapDrawable)?.bitmap?.sameAs(image) == true

    /**
     * Finds the button by its text among the children of buttonNavi's parent, so Stop, Music and
     * Settings must sit in that same row.
     */
    private fun click(a: MainActivity, text: String) =
        (a.buttonNavi.parent as ViewGroup).let { row -> (0 until row.childCount).map { row.getChildAt(it) as TextView } }
            .first { it.text.toString() == text }.performClick()

    /**
     * Matches on the target package of any recorded intent, so store-page intents without a
     * component don't count.
     */
    private fun launched(pkg: String) = Device.started.any { it.component?.packageName == pkg }

    private fun started(type: Class<*>) = Device.started.count { it.component?.className == type.name }

    private fun withSpotifyAndNavigator() {
        Device.install(SpotifyApp.PACKAGE, "Spotify")
        Device.install("com.waze", "Waze")
        // commit rather than apply, so the value is on disk before the activity reads it.
        prefs.edit().putString("secondApp", "com.waze").commit()
    }

    @After
    fun tearDown() = Device.shutdown()

    @Test
    fun launcherOpensMainScreenAndAsksToDrawOverApps() {
        // At launch the countdown reads 15 and the app asks, with request code 12, for permission
        // for its own package to draw over other apps.
        val a = launch().get()
        assertEquals("Start Nav 15", a.buttonNavi.text.toString())
        val ask = shadowOf(a).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.action)
        assertEquals("package:" + a.packageName, ask.intent.dataString)
        assertEquals(12, ask.requestCode)
    }

    @Test
    fun savedPlaylistsShowWithCachedCoverAndAreSavedOnStop() {
        // Only Drive's cover is written to the cache, under the name derived from its URL, so
        // Chill must fall back to the launcher icon.
        val saved = setOf("Drive;spotify:playlist:1;;http://h/image/a1", "Chill;spotify:playlist:2;;http://h/image/b2")
        prefs.edit().putStringSet("pl", saved).commit()
        File(Device.app.cacheDir, MainActivity.getLocalFileName("http://h/image/a1")).writeBytes(Device.png)
        val controller = launch()
        val tiles = tiles(controller.get()).associateBy { title(it) }
        assertEquals(setOf("Drive", "Chill"), tiles.keys)
        assertTrue(shows(tiles.getValue("Drive"), cover))
        assertTrue(shows(tiles.getValue("Chill"), launcherIcon))
        // The preferences are cleared before stop, so finding the set again proves that onStop
        // writes the list back.
        prefs.edit().clear().commit()
        controller.stop()
        assertEquals(saved, prefs.getStringSet("pl", null))
    }

    @Test
    fun destroyedScreenNoLongerTakesCoverBroadcasts() {
        val controller = launch()
        var redraws = 0
        // Any redraw after destroy would come from a cover broadcast still reaching the adapter,
        // so the count must stay at 0.
        controller.get().recyclerView.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { redraws++ }
        })
        controller.destroy()
        // sendBroadcastSync delivers at once on this thread, so no looper step is needed before
        // the check.
        LocalBroadcastManager.getInstance(Device.app).sendBroadcastSync(Intent("intentKey").putExtra("file", "a.jpg"))
        assertEquals(0, redraws)
    }

    @Test
    fun malformedSavedEntryShowsLoadError() {
        // An entry with no semicolons can't be split into its fields, and the app reports this
        // with a toast.
        prefs.edit().putStringSet("pl", setOf("no separators")).commit()
        launch()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error on load pl"))
    }

    @Test
    fun countdownStartsChosenNavigatorWithOverlay() {
        withSpotifyAndNavigator()
        val a = launch().get()
        // With a navigator chosen, the button counts down once a second: after 14 s it reads 1 and
        // nothing has launched. The 15th second launches the navigator and starts
        // OverlayShowingService with phone set to Spotify, which adds one overlay.
        Device.pass(14)
        assertEquals("Start Nav 1", a.buttonNavi.text.toString())
        assertFalse(launched("com.waze"))
        Device.pass(1)
        assertTrue(launched("com.waze"))
        val overlay = Device.started.single { it.component?.className == OverlayShowingService::class.java.name }
        assertEquals("Spotify", overlay.getStringExtra("phone"))
        assertEquals(1, Device.overlays().size)
    }

    @Test
    fun scrollingAddsTimeOnlyBelowSevenAndStopsTheFastStart() {
        withSpotifyAndNavigator()
        // Twelve saved playlists give the list enough tiles to scroll.
        prefs.edit().putStringSet("pl", (1..12).map { "List $it;spotify:playlist:$it;;http://h/image/$it" }.toSet()).commit()
        val a = launch().get()
        // A scroll at 15 changes nothing: 10 s later the button reads 5. A scroll at 5, below
        // seven, raises it to 10, so one tick later it reads 9.
        a.recyclerView.scrollBy(0, 50)
        Device.pass(10)
        assertEquals("Start Nav 5", a.buttonNavi.text.toString())
        a.recyclerView.scrollBy(0, 50)
        Device.pass(1)
        assertEquals("Start Nav 9", a.buttonNavi.text.toString())
        // A track event otherwise starts the navigator 3 s later, as the next test shows; after a
        // scroll, nothing has launched even 4 s later.
        SpotifyApp.setTrack(Track(Artist("Daft Punk"), "Get Lucky", ImageUri("spotify:image:1")))
        Device.pass(4)
        assertFalse(launched("com.waze"))
    }

    @Test
    fun connectsSpotifyResumesShowsTrackAndStartsNavigator() {
        withSpotifyAndNavigator()
        SpotifyApp.track = Track(Artist("Daft Punk"), "Get Lucky", ImageUri("spotify:image:1"))
        val a = launch().get()
        // The steps happen at these times: at 1 s it is connecting, at 3 s it is connected but
        // Spotify isn't resumed, and at 4 s Spotify is resumed and the status shows title by
        // artist. The navigator starts 3 s after the track, at 7 s, well before the countdown's
        // 15.
        Device.pass(1)
        assertEquals("Connecting Spotify..", a.textviewName.text.toString())
        Device.pass(2)
        assertEquals("Connected Spotify!", a.textviewName.text.toString())
        assertFalse(SpotifyApp.resumed)
        Device.pass(1)
        assertTrue(SpotifyApp.resumed)
        assertEquals("Get Lucky by Daft Punk", a.textviewName.text.toString())
        Device.pass(2)
        assertFalse(launched("com.waze"))
        Device.pass(1)
        assertTrue(launched("com.waze"))
    }

    @Test
    fun spotifyMissingRestartsSpotifyFromItsStorePage() {
        val a = launch().get()
        // With Spotify not installed, by 3 s the connection has failed, the status says so and
        // BackGroundService has started. The store page opens only 2 s later.
        Device.pass(3)
        assertEquals("Starting Spotify After error", a.textviewName.text.toString())
        assertTrue(started(BackGroundService::class.java) > 0)
        assertFalse(Device.started.any { it.dataString == "market://details?id=com.spotify.music" })
        Device.pass(2)
        assertTrue(Device.started.any { it.dataString == "market://details?id=com.spotify.music" })
    }

    @Test
    fun otherConnectFailureShowsErrorWithoutRestartingSpotify() {
        Device.install(SpotifyApp.PACKAGE, "Spotify")
        // Here Spotify is installed but the connection is refused with this message, which is
        // shown as it stands with no restart and no Spotify launch.
        SpotifyApp.refusal = "No user logged in"
        val a = launch().get()
        Device.pass(5)
        assertEquals("Error on connect Spotify!\nNo user logged in", a.textviewName.text.toString())
        assertEquals(0, started(BackGroundService::class.java))
        assertFalse(launched(SpotifyApp.PACKAGE))
    }

    @Test
    fun recommendedPlaylistsAreCollectedSavedAndTheirCoversDrawn() {
        val server = Device.coverServer()
        val covers = "http://127.0.0.1:${server.address.port}/image/"
        Device.install(SpotifyApp.PACKAGE, "Spotify")
        val shelves = listOf(ListItem("spotify:section:1", ImageUri(covers + "s1"), "For you"),
            ListItem("spotify:section:2", ImageUri(covers + "s2"), "Popular"))
        // There are two shelves. The album is dropped because only playlist URIs are kept, and
        // Broken is dropped because its cover isn't an address. The semicolon in Drive;Fast
        // becomes a space so the saved entry still splits into its fields.
        SpotifyApp.recommended += shelves
        SpotifyApp.children[shelves[0].uri] = listOf(ListItem("spotify:playlist:1", ImageUri(covers + "p1"), "Drive;Fast"),
            ListItem("spotify:album:9", ImageUri(covers + "a9"), "Album"))
        SpotifyApp.children[shelves[1].uri] = listOf(ListItem("spotify:playlist:2", ImageUri("not an address"), "Broken"),
            ListItem("spotify:playlist:3", ImageUri(covers + "p3"), "Chill"))
        val a = launch().get()
        Device.pass(5)
        // Each collected playlist goes on top, so Chill, found last, comes first.
        assertEquals(listOf("Chill", "Drive Fast"), tiles(a).map { title(it) })
        assertEquals(setOf("Chill;spotify:playlist:3;;${covers}p3", "Drive Fast;spotify:playlist:1;;${covers}p1"),
            prefs.getStringSet("pl", null))
        // One download start for each kept playlist, two here.
        assertEquals(2, started(DownloadingService::class.java))
        // Downloads finish on worker threads, so waitFor polls until both tiles show the served
        // PNG.
        Device.waitFor { tiles(a).all { shows(it, cover) } }
        assertTrue(File(a.cacheDir, MainActivity.getLocalFileName(covers + "p3")).exists())
        server.stop(0)
    }

    @Test
    fun collectingMovesARepeatedPlaylistToTheTopAndKeepsTwelve() {
        prefs.edit().putStringSet("pl", (1..12).map { "Old $it;spotify:playlist:$it;;http://127.0.0.1:9/$it" }.toSet()).commit()
        Device.install(SpotifyApp.PACKAGE, "Spotify")
        val shelf = ListItem("spotify:section:1", ImageUri("http://127.0.0.1:9/s"), "For you")
        SpotifyApp.recommended += shelf
        // Playlist 5 is already saved, so it moves to the top under its new title instead of
        // appearing twice. New 20, collected after it, goes above it, and the 12 old entries plus
        // 1 new make 13, cut back to 12.
        SpotifyApp.children[shelf.uri] = listOf(ListItem("spotify:playlist:5", ImageUri("http://127.0.0.1:9/5"), "New 5"),
            ListItem("spotify:playlist:20", ImageUri("http://127.0.0.1:9/20"), "New 20"))
        val a = launch().get()
        Device.pass(5)
        assertEquals(12, a.myDataset.size)
        assertEquals(listOf("New 20", "New 5"), a.myDataset.take(2).map { it.title })
        assertEquals(1, a.myDataset.count { it.url == "spotify:playlist:5" })
    }

    @Test
    fun localFileNameKeepsTheLettersAndDigitsOfThePath() {
        // The host is dropped and only the letters and digits of the path are kept, with .jpg
        // added, so both /image/ab12 and /image/a-b/12 give imageab12.jpg.
        assertEquals("imageab12.jpg", MainActivity.getLocalFileName("https://i.host/image/ab12"))
        assertEquals("imageab12.jpg", MainActivity.getLocalFileName("http://other.host/image/a-b/12"))
    }

    @Test
    fun tappedPlaylistIsQueuedUntilSpotifyConnects() {
        Device.install(SpotifyApp.PACKAGE, "Spotify")
        prefs.edit().putStringSet("pl", setOf("Drive;spotify:playlist:1;;http://h/a", "Chill;spotify:playlist:2;;http://h/b")).commit()
        val a = launch().get()
        // A tap before the connection is ready is held: nothing has played at 3 s, and at 4 s,
        // once connected, the held URI plays. A later tap plays at once.
        tiles(a).first { title(it) == "Drive" }.performClick()
        Device.pass(3)
        assertNull(SpotifyApp.played)
        Device.pass(1)
        assertEquals("spotify:playlist:1", SpotifyApp.played)
        tiles(a).first { title(it) == "Chill" }.performClick()
        assertEquals("spotify:playlist:2", SpotifyApp.played)
    }

    @Test
    fun buttonsStopTheCountdownLaunchSpotifyAndOpenNavigatorOrSettings() {
        Device.install(SpotifyApp.PACKAGE, "Spotify")
        Device.install("com.waze", "Waze")
        val a = launch().get()
        // After Stop, 17 s pass without SettingsActivity being started by the countdown.
        click(a, "Stop")
        Device.pass(17)
        assertEquals(0, started(SettingsActivity::class.java))
        click(a, "Music")
        // A click doesn't go through pass, so runStarted records and builds what the click
        // started.
        Device.runStarted()
        assertTrue(launched(SpotifyApp.PACKAGE))
        // With no navigator chosen the button opens SettingsActivity; once secondApp is set, the
        // same button launches that package.
        a.buttonNavi.performClick()
        Device.runStarted()
        assertEquals(1, started(SettingsActivity::class.java))
        prefs.edit().putString("secondApp", "com.waze").commit()
        a.buttonNavi.performClick()
        Device.runStarted()
        assertTrue(launched("com.waze"))
        click(a, "Settings")
        Device.runStarted()
        assertEquals(2, started(SettingsActivity::class.java))
    }

    @Test
    fun downloadSkipsACachedCoverAndAnnouncesANewOne() {
        val requests = AtomicInteger()
        val server = Device.coverServer(requests)
        val covers = "http://127.0.0.1:${server.address.port}/image/"
        // This file already exists, so its download must make no request and leave its content as
        // it is.
        val cached = File(Device.app.cacheDir, "cached.jpg").apply { writeText("cached") }
        val fresh = File(Device.app.cacheDir, "fresh.jpg")
        val announced = ArrayList<String>()
        LocalBroadcastManager.getInstance(Device.app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                announced += intent.getStringExtra("file")!!
            }
        }, IntentFilter("intentKey"))
        val service = Robolectric.buildService(DownloadingService::class.java).create()
        for ((n, file) in listOf(cached, fresh).withIndex()) {
            // The start id n is 0 for the cached file and 1 for the fresh one.
            service.withIntent(Intent().putExtra("url", covers + file.name).putExtra("file", file.path)).startCommand(0, n)
        }
        Device.waitFor { announced.isNotEmpty() }
        // Only the fresh file is announced on intentKey, after the single request the server
        // counted.
        assertEquals(listOf(fresh.path), announced)
        assertEquals(1, requests.get())
        assertEquals("cached", cached.readText())
        service.destroy()
        server.stop(0)
    }

    @Test
    fun downloadCutShortIsFetchedAgain() {
        // The first response breaks off halfway; the second start for the same file fetches it
        // again, so the file ends up holding exactly the whole PNG.
        val server = Device.coverServer(cutFirst = true)
        val file = File(Device.app.cacheDir, "cover.jpg")
        val service = Robolectric.buildService(DownloadingService::class.java).create()
        for (n in 1..2) {
            service.withIntent(Intent().putExtra("url", "http://127.0.0.1:${server.address.port}/c")
                .putExtra("file", file.path)).startCommand(0, n)
        }
        Device.waitFor { file.exists() && file.readBytes().contentEquals(Device.png) }
        service.destroy()
        server.stop(0)
    }
}
