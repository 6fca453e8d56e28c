/*
 * Checks the floating button that OverlayShowingService puts over other apps: where it sits, what
 * it shows, how taps switch between Spotify and the navigator, and how drags move it. It also
 * checks when the overlay is kept, replaced or removed. The service is started through the app
 * context and built by Device.runStarted, so later starts reach the same instance. Its position
 * and background come from the sman preferences, and the navigator comes from secondApp in
 * StartMusicNavi. setUp installs both apps, gives the navigator a known icon and sets a playing
 * track.
 */
package valnorex.android.startmusicandnavigation

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerImpl
import android.widget.ImageView

import com.spotify.android.appremote.api.SpotifyApp
import com.spotify.protocol.types.Artist
import com.spotify.protocol.types.ImageUri
import com.spotify.protocol.types.Track

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWindowManagerImpl

import valnorex.android.startmusicandnavigation.service.OverlayShowingService

@RunWith(RobolectricTestRunner::class)
class OverlayShowingServiceTest {
    /**
     * Holds the overlay's saved position and background colour.
     */
    private val sman get() = Device.app.getSharedPreferences("sman", Context.MODE_PRIVATE)
    /**
     * A fixed drawable, so the test can tell by identity when the button shows the navigator's
     * icon.
     */
    private val wazeIcon = ColorDrawable(Color.BLUE)

    private fun show(phone: String) {
        // The phone extra picks what the overlay is for; runStarted delivers it to the running
        // instance if there is one.
        Device.app.startService(Intent(Device.app, OverlayShowingService::class.java).putExtra("phone", phone))
        Device.runStarted()
    }

    /**
     * Fails with NoSuchElementException if the service was never started.
     */
    private fun service() = Device.services.getValue(OverlayShowingService::class.java.name).get() as OverlayShowingService

    private fun button(overlay: View) = overlay.findViewById<ImageView>(R.id.imageView)

    /**
     * Event times and meta state are 0; only the action and the position matter.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    private fun launched(pkg: String): Boolean {
        // A tap starts the other app without a looper pass, so pending starts are recorded first.
        Device.runStarted()
        return Device.started.any { it.component?.packageName == pkg }
    }

    @Before
    fun setUp() {
        Device.install(SpotifyApp.PACKAGE, "Spotify")
        Device.install("com.waze", "Waze")
        shadowOf(Device.app.packageManager).setApplicationIcon("com.waze", wazeIcon)
        Device.app.getSharedPreferences("StartMusicNavi", Context.MODE_PRIVATE).edit().putString("secondApp", "com.waze").commit()
        SpotifyApp.track = Track(Artist("Daft Punk"), "Get Lucky", ImageUri("spotify:image:1"))
    }

    @After
    fun tearDown() = Device.shutdown()

    @Test
    fun overlayShowsTheCoverAndSwitchesBetweenSpotifyAndTheNavigator() {
        // Tapping the navigator button starts the service, which goes foreground with a
        // notification icon. With no saved position, the overlay appears at 50, 100.
        Robolectric.buildActivity(MainActivity::class.java).setup().get().buttonNavi.performClick()
        Device.runStarted()
        assertNotNull(shadowOf(service()).lastForegroundNotification.smallIcon)
        val overlay = Device.overlays().single()
        val params = overlay.layoutParams as WindowManager.LayoutParams
        assertEquals(50, params.x)
        assertEquals(100, params.y)
        val button = button(overlay)
        assertEquals(0x55ffffff, (button.background as ColorDrawable).color)
        // One second of looper time lets the track's cover arrive, scaled to 200 by 200.
        Device.pass(1)
        val cover = (button.drawable as BitmapDrawable).bitmap
        assertEquals(200, cover.width)
        assertEquals(200, cover.height)
        // Clearing started checks each tap on its own: the first opens Spotify and puts the
        // navigator's icon on the button, and the second opens the navigator. A second later the
        // cover is back.
        Device.started.clear()
        button.performClick()
        assertTrue(launched(SpotifyApp.PACKAGE))
        assertSame(wazeIcon, button.drawable)
        Device.started.clear()
        button.performClick()
        assertTrue(launched("com.waze"))
        Device.pass(1)
        assertEquals(200, (button.drawable as BitmapDrawable).bitmap.width)
    }

    @Test
    fun dragMovesTheButtonSavesItsPlaceAndFiresNoClick() {
        show("Spotify")
        val overlay = Device.overlays().single()
        val at = IntArray(2).also { overlay.getLocationOnScreen(it) }
        val button = button(overlay)
        // The press at 70, 130 and the release at 170, 330 are a move of 100 and 200. The window
        // therefore ends at its on-screen place plus those amounts, and that place is saved in
        // sman.
        touch(button, MotionEvent.ACTION_DOWN, 70f, 130f)
        touch(button, MotionEvent.ACTION_MOVE, 170f, 330f)
        touch(button, MotionEvent.ACTION_UP, 170f, 330f)
        // Runs whatever the touch handling posted before the params are read.
        shadowOf(Looper.getMainLooper()).idle()
        val params = overlay.layoutParams as WindowManager.LayoutParams
        assertEquals(at[0] + 100, params.x)
        assertEquals(at[1] + 200, params.y)
        assertEquals(params.x, sman.getInt("SETTINGS_SHOW_POSITION_X", 0))
        assertEquals(params.y, sman.getInt("SETTINGS_SHOW_POSITION_Y", 0))
        // A drag must not count as a click, so Spotify isn't launched.
        assertTrue(!launched(SpotifyApp.PACKAGE))
    }

    @Test
    fun samePhoneKeepsItsOverlayAndAnotherReplacesItAtTheSavedPlace() {
        // A new overlay uses the saved place 10, 20 and the red background.
        sman.edit().putInt("SETTINGS_SHOW_POSITION_X", 10).putInt("SETTINGS_SHOW_POSITION_Y", 20)
            .putInt("SETTINGS_SHOW_BACKGROUND", MainActivity.COLOR_RED).commit()
        show("Spotify")
        val first = Device.overlays().single()
        // The same phone again keeps the very same view, while another phone replaces it with a
        // new one.
        show("Spotify")
        assertSame(first, Device.overlays().single())
        show("Radio")
        val second = Device.overlays().single()
        assertNotSame(first, second)
        val params = second.layoutParams as WindowManager.LayoutParams
        assertEquals(10, params.x)
        assertEquals(20, params.y)
        assertEquals(MainActivity.COLOR_RED, (button(second).background as ColorDrawable).color)
    }

    @Test
    fun emptyPhoneShowsNoOverlayThroughTrackEvents() {
        // An empty phone adds no overlay, even after a second in which track events arrive.
        show("")
        Device.pass(1)
        assertTrue(Device.overlays().isEmpty())
    }

    /** A window manager that refuses overlays while [refuse] is set, as without the overlay permission. */
    @Implements(WindowManagerImpl::class, isInAndroidSdk = false)
    class RefusingWindowManager : ShadowWindowManagerImpl() {
        /**
         * Static so the test can switch it while Robolectric creates the shadow instance.
         */
        companion object { var refuse = false }

        @Implementation
        override fun addView(view: View, params: ViewGroup.LayoutParams) {
            // Throws the same exception type that addView throws when the window type isn't
            // allowed.
            if (refuse) throw WindowManager.BadTokenException("permission denied for window type")
            super.addView(view, params)
        }
    }

    @Test
    @Config(shadows = [RefusingWindowManager::class])
    fun refusedOverlayIsForgottenSoTheSamePhoneRetriesAndDestroyWorks() {
        // A refused add must not be remembered as shown, so the retry with the same phone adds the
        // overlay. After a refused replacement for another phone, destroy still runs and leaves no
        // overlay.
        RefusingWindowManager.refuse = true
        show("Spotify")
        RefusingWindowManager.refuse = false
        show("Spotify")
        assertEquals(1, Device.overlays().size)
        RefusingWindowManager.refuse = true
        show("Radio")
        RefusingWindowManager.refuse = false
        Device.services.remove(OverlayShowingService::class.java.name)!!.destroy()
        assertTrue(Device.overlays().isEmpty())
    }

    @Test
    fun nullIntentStopsTheServiceAndDestroyingItRemovesTheOverlay() {
        show("Spotify")
        // A null intent makes the service stop itself; destroying it then removes its overlay.
        service().onStartCommand(null, 0, 2)
        assertTrue(shadowOf(service()).isStoppedBySelf)
        Device.services.remove(OverlayShowingService::class.java.name)!!.destroy()
        assertTrue(Device.overlays().isEmpty())
    }
}
