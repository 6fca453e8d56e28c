/*
 * Starts MainService, ShowPopupService and BackGroundService directly and watches what they do. It
 * looks at the message extras they broadcast on intentKey, the intents they start and the HUD
 * window ShowPopupService adds. setUp registers on the process-wide LocalBroadcastManager, which
 * Device.shutdown resets after each test so receivers don't pile up. Results that come in real
 * time are awaited with Device.waitFor.
 */
package valnorex.android.startmusicandnavigation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.view.Gravity
import android.view.MotionEvent
import android.view.WindowManager

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.spotify.android.appremote.api.SpotifyApp
import com.spotify.protocol.types.Artist
import com.spotify.protocol.types.ImageUri
import com.spotify.protocol.types.Track

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

import valnorex.android.startmusicandnavigation.service.BackGroundService
import valnorex.android.startmusicandnavigation.service.HUDView
import valnorex.android.startmusicandnavigation.service.ShowPopupService

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartedServicesTest {
    /**
     * Every message extra received, in arrival order.
     */
    private val messages = ArrayList<String>()

    private fun start(type: Class<*>) {
        Device.app.startService(Intent(Device.app, type))
        Device.runStarted()
    }

    @Before
    fun setUp() {
        LocalBroadcastManager.getInstance(Device.app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                messages += intent.getStringExtra("message")!!
            }
        }, IntentFilter("intentKey"))
    }

    @After
    fun tearDown() = Device.shutdown()

    private fun playing() {
        Device.install(SpotifyApp.PACKAGE, "Spotify")
        SpotifyApp.track = Track(Artist("Daft Punk"), "Get Lucky", ImageUri("spotify:image:1"))
    }

    @Test
    fun mainServiceConnectsResumesAndLaunchesTheNavigator() {
        playing()
        Device.install("ru.yandex.yandexnavi", "Navigator")
        start(MainService::class.java)
        // The navigator launch is the last step: by then Started, the connection and artist with
        // title have been broadcast in that order, and Spotify has been resumed.
        Device.waitFor { Device.started.any { it.component?.packageName == "ru.yandex.yandexnavi" } }
        assertEquals(listOf("Started", "Connected Spotify!", "Daft Punk Get Lucky"), messages)
        assertTrue(SpotifyApp.resumed)
    }

    @Test
    fun mainServiceOpensTheStorePageOfAMissingNavigator() {
        playing()
        start(MainService::class.java)
        // With that navigator not installed, the service opens its store page instead.
        Device.waitFor { Device.started.any { it.dataString == "market://details?id=ru.yandex.yandexnavi" } }
    }

    @Test
    fun mainServiceWithoutSpotifyReportsTheErrorAndLaunchesNothing() {
        start(MainService::class.java)
        // Without Spotify the second message is the connect error, and the only recorded intent is
        // the service's own start.
        Device.waitFor { messages.size == 2 }
        assertTrue(messages[1].startsWith("Error on connect Spotify! Unable to connect to Spotify"))
        assertEquals(listOf(MainService::class.java.name), Device.started.map { it.component?.className })
    }

    @Test
    fun showPopupAddsTheLauncherIconOnBlackAtTopRight() {
        start(ShowPopupService::class.java)
        // The HUD is the only added window. Its gravity is top right and its size matches the
        // launcher icon.
        val hud = Device.overlays().single() as HUDView
        assertFalse(hud.willNotDraw())
        val params = hud.layoutParams as WindowManager.LayoutParams
        assertEquals(Gravity.TOP or Gravity.RIGHT, params.gravity)
        val icon = BitmapFactory.decodeResource(hud.resources, R.mipmap.ic_launcher)
        assertEquals(icon.width, params.width)
        assertEquals(icon.height, params.height)
        // Drawing onto an ARGB bitmap the size of the icon shows a black corner and the icon's own
        // pixel at the centre.
        val drawn = Bitmap.createBitmap(icon.width, icon.height, Bitmap.Config.ARGB_8888)
        hud.draw(Canvas(drawn))
        assertEquals(Color.BLACK, drawn.getPixel(0, 0))
        assertEquals(icon.getPixel(icon.width / 2, icon.height / 2), drawn.getPixel(icon.width / 2, icon.height / 2))
        // A press inside the HUD is consumed.
        assertTrue(hud.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0)))
    }

    @Test
    fun showPopupFollowsADragAndATapClosesIt() {
        start(ShowPopupService::class.java)
        val hud = Device.overlays().single()
        val params = hud.layoutParams as WindowManager.LayoutParams
        val service = Device.services.getValue(ShowPopupService::class.java.name).get() as ShowPopupService
        // Every event has y at 5; only x changes.
        fun touch(action: Int, x: Float) = hud.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 5f, 0))
        // The first move, from 300 to 290, sets the starting x. Under RIGHT gravity x counts from
        // the right edge, so a further 100 to the left adds 100 to it.
        touch(MotionEvent.ACTION_DOWN, 300f)
        touch(MotionEvent.ACTION_MOVE, 290f)
        val fromRight = params.x
        touch(MotionEvent.ACTION_MOVE, 190f)
        touch(MotionEvent.ACTION_UP, 190f)
        assertEquals(fromRight + 100, params.x)
        // A drag isn't a tap, so stop stays false. A press and release at the same spot is a tap,
        // and a second later the service has set stop and stopped itself.
        Device.pass(1)
        assertFalse(service.stop)
        touch(MotionEvent.ACTION_DOWN, 300f)
        touch(MotionEvent.ACTION_UP, 300f)
        Device.pass(1)
        assertTrue(service.stop)
        assertTrue(shadowOf(service).isStoppedBySelf)
        // Destroying the service removes the HUD window.
        Device.services.remove(ShowPopupService::class.java.name)!!.destroy()
        assertTrue(Device.overlays().isEmpty())
    }

    @Test
    fun backGroundServiceReopensMainActivityOnItsThirdTick() {
        val begin = System.currentTimeMillis()
        start(BackGroundService::class.java)
        Device.waitFor { Device.activities.any { it is MainActivity } }
        // The reopen comes on the third tick, at least 2.5 s of wall time after the start. Its
        // FLAG_ACTIVITY_NEW_TASK is needed when an activity is started from outside an activity.
        assertTrue(System.currentTimeMillis() - begin >= 2500)
        val reopen = Device.started.single { it.component?.className == MainActivity::class.java.name }
        assertTrue(reopen.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
