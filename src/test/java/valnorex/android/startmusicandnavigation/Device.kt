/*
 * Plays the Android system's side for the tests. It registers fake installed apps that have
 * launcher activities and serves a generated PNG over local HTTP. It steps the main looper and
 * turns the intents the app starts into real Robolectric services and activities. runStarted fills
 * the shared lists of started intents, service controllers and activities, and shutdown empties
 * them, so every test must end with shutdown before the next begins. pass and waitFor call
 * runStarted after each looper step, so components started by posted work are built within the
 * same loop.
 */
package valnorex.android.startmusicandnavigation

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.WindowManager

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.spotify.android.appremote.api.SpotifyApp
import com.sun.net.httpserver.HttpServer

import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO

import valnorex.android.startmusicandnavigation.service.BackGroundService
import valnorex.android.startmusicandnavigation.service.ShowPopupService

/**
 * The Android system's part under Robolectric, for the tests and the start: installs apps, serves
 * covers on 127.0.0.1, and starts the services and this app's activities that the app asks for.
 */
object Device {
    /**
     * A getter rather than a stored value, because Robolectric makes a new application for every
     * test.
     */
    val app get() = RuntimeEnvironment.getApplication()

    /** Every intent that the app started, in order. */
    val started = ArrayList<Intent>()
    /**
     * Keyed by class name, so a repeated start of the same service reuses its controller and
     * reaches the running instance. The insertion order decides the order in which shutdown
     * destroys them.
     */
    val services = LinkedHashMap<String, ServiceController<out Service>>()
    val activities = ArrayList<Activity>()

    /**
     * Registers the package with a label and a launcher activity named pkg.Main. This lets
     * getLaunchIntentForPackage and launcher queries find it.
     */
    fun install(pkg: String, label: String) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** A small PNG cover. */
    val png: ByteArray by lazy {
        // Encoded once, on first use; a fresh TYPE_INT_RGB image has all pixels zero, so the cover
        // is a black 64 by 64 square.
        ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
    }

    /** Serves [png] for any path on 127.0.0.1 and counts the requests; with [cutFirst] the first breaks off halfway. */
    fun coverServer(requests: AtomicInteger = AtomicInteger(), cutFirst: Boolean = false): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // The counter is incremented on every request before the cutFirst check, so only
            // request number 1 is cut and all requests are counted.
            createContext("/") { exchange ->
                if (requests.incrementAndGet() == 1 && cutFirst) {
                    // A length of 0 makes the response chunked with no declared size. Half the
                    // bytes are written and flushed, and the exception then ends the exchange, so
                    // the client sees a body that stops short.
                    exchange.sendResponseHeaders(200, 0)
                    exchange.responseBody.write(png, 0, png.size / 2)
                    exchange.responseBody.flush()
                    throw IllegalStateException("connection lost")
                }
                // The full size is declared and use closes the body, so the client reads exactly
                // png.size bytes.
                exchange.sendResponseHeaders(200, png.size.toLong())
                exchange.responseBody.use { it.write(png) }
            }
            // Requests are handled on the server's own thread, so downloads can proceed while the
            // test thread sleeps in waitFor.
            start()
        }

    /** Lets [seconds] of the app's clock pass, starting what the app asks for on the way. */
    fun pass(seconds: Int) {
        // One second at a time, with a runStarted after each, so components started in one second
        // exist before the next second's posted work runs; for example, pass(3) gives three
        // idle-then-start rounds.
        repeat(seconds) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            runStarted()
        }
    }

    /** Waits up to 10 s for what the app's worker threads do, letting the app's clock run with it. */
    fun waitFor(condition: () -> Boolean) {
        // The deadline is wall-clock time because worker threads run in real time, while each 50
        // ms sleep also moves the app's looper clock 50 ms.
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            runStarted()
        }
        // Fails the test when the condition still doesn't hold after 10 s.
        assertTrue(condition())
    }

    /** Starts the services and this app's own activities that the app asked for. */
    @Suppress("UNCHECKED_CAST")
    fun runStarted() {
        val shadow = shadowOf(app)
        while (true) {
            // Queued services are taken before activities, and the loop ends only when both queues
            // are empty, so anything a newly built component starts is handled in the same call.
            val intent = shadow.nextStartedService ?: shadow.nextStartedActivity ?: break
            // Every intent is recorded, including those for other packages, because the tests read
            // this list to see what the app launched.
            started += intent
            val component = intent.component
            // Intents without a component or for another package, such as store pages or other
            // apps, are only recorded.
            if (component == null || component.packageName != app.packageName) continue
            val type = Class.forName(component.className)
            if (Service::class.java.isAssignableFrom(type)) {
                // A service is created once and then gets each start command; the start id is the
                // number of intents recorded so far.
                services.getOrPut(type.name) { Robolectric.buildService(type as Class<Service>, intent).create() }
                    .withIntent(intent).startCommand(0, started.size)
            } else {
                // setup takes the activity through create, start, post-create, resume and visible.
                activities += Robolectric.buildActivity(type as Class<Activity>, intent).setup().get()
            }
        }
    }

    /** The windows that services added over other apps. */
    fun overlays(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views
            .filter { (it.layoutParams as WindowManager.LayoutParams).type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION }

    /** Stops what the app left running, and empties the Spotify app. */
    fun shutdown() {
        // Each of the three known services gets its stop flag set before destroy; any other
        // service is only destroyed.
        for (controller in services.values) {
            when (val service = controller.get()) {
                is MainService -> service.stop = true
                is BackGroundService -> service.stop = true
                is ShowPopupService -> service.stop = true
            }
            controller.destroy()
        }
        services.clear()
        started.clear()
        activities.clear()
        // Clears the static Spotify app state so one test's track, shelves and refusal don't carry
        // into the next.
        SpotifyApp.reset()
        // The receivers that activities registered stay in this process-wide instance.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    }
}
