/*
 * Runs a once-per-second polling loop on the service's worker thread that drives a small state
 * machine. It connects to the Spotify app through App Remote, resumes playback, waits for a
 * player-state event that carries a track, then launches another app by package name. The App
 * Remote callbacks move the shared status field forward, and the loop reacts to the new status on
 * its next tick. Progress text is sent as a local broadcast to any registered receiver.
 */
package valnorex.android.startmusicandnavigation

import android.app.IntentService
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.spotify.android.appremote.api.ConnectionParams
import com.spotify.android.appremote.api.Connector
import com.spotify.android.appremote.api.SpotifyAppRemote
import com.spotify.protocol.client.Subscription
import com.spotify.protocol.types.PlayerState

class MainService : IntentService("MainService") {
    private var mSpotifyAppRemote: SpotifyAppRemote? = null
    var stop = false
    enum class STATUS{
        STARTED, STARTING_SPOTIFY, CONNECTED_SPOTIFY, STARTING_PLAY_SPOTIFY, PLAYING_SPOTIFY, STARTED_ANOTHER_APP
    }
    /**
     * Both the App Remote callbacks and the loop write this field, so it is volatile to keep each
     * new value visible to the loop on its next tick.
     */
    @Volatile var status: STATUS = STATUS.STARTED

    /**
     * The intent is not read. The loop blocks this worker for at most 61 one-second ticks, because
     * stop is set once cnt passes 60 even if the state machine never finishes.
     */
    override fun onHandleIntent(intent: Intent?) {
        sendMessageToActivity("Started")

        var cnt = 0
        while (!stop) {
            Thread.sleep(1000)
            cnt++
            if (cnt == 3 && status == STATUS.STARTED) {
                // The connection is tried only on the third tick (about three seconds in) and only
                // from STARTED, so each run tries it once.
                connectSpotify()
            }
            if (status == STATUS.CONNECTED_SPOTIFY) {
                // connected() changes the status away from CONNECTED_SPOTIFY right away, so a
                // later tick does not call it again.
                connected()
            }
            if (status == STATUS.PLAYING_SPOTIFY) {
                startAnotherApp("ru.yandex.yandexnavi")
            }

            // startAnotherApp sets this status before it returns, so the loop stops on the same
            // tick that launches the app.
            if (status == STATUS.STARTED_ANOTHER_APP) stop = true
            if (cnt > 60) {
                stop = true
            }
        }
    }
    private fun connectSpotify(){
        // The status is set before the asynchronous connect, so the loop stays idle until
        // onConnected moves it on.
        status = STATUS.STARTING_SPOTIFY
        // Set the connection parameters
        val connectionParams: ConnectionParams =
            ConnectionParams.Builder("YOUR_SPOTIFY_CLIENT_ID")
                .setRedirectUri("startmusicandnavigation://callback")
                .showAuthView(true)
                .build()

        SpotifyAppRemote.connect(this, connectionParams, object : Connector.ConnectionListener{
            override fun onConnected(spotifyAppRemote: SpotifyAppRemote) {
                mSpotifyAppRemote = spotifyAppRemote

                // Now you can start interacting with App Remote
                sendMessageToActivity("Connected Spotify!")
                status = STATUS.CONNECTED_SPOTIFY
            }

            // This callback only reports the error. The status stays STARTING_SPOTIFY, so the loop
            // waits out its remaining ticks.
            override fun onFailure(throwable: Throwable) {
                sendMessageToActivity("Error on connect Spotify! " + throwable.message)
                Log.e("MyActivity", throwable.message, throwable)

                // Something went wrong when attempting to connect! Handle errors here
            }
        })

    }
    private fun connected() {
        // Resume playback
        status = STATUS.STARTING_PLAY_SPOTIFY
        mSpotifyAppRemote?.playerApi?.resume()

        mSpotifyAppRemote?.playerApi
            ?.subscribeToPlayerState()
            ?.let {
                // The callback can fire on each player-state change. The first event with a
                // non-null track sets PLAYING_SPOTIFY, and the loop acts on that.
                it.setEventCallback(Subscription.EventCallback<PlayerState> { playerState ->
                    val track = playerState.track
                    if (track != null) {
                        Log.d("MainActivity", track.name + " by " + track.artist.name)
                        Toast.makeText(applicationContext, track.name + " by " + track.artist.name, Toast.LENGTH_LONG).show()
                        sendMessageToActivity(track.artist.name + " "+ track.name)
                        status = STATUS.PLAYING_SPOTIFY
                    }
                })
            }

    }

    protected fun startAnotherApp(pack: String) {
        status = STATUS.STARTED_ANOTHER_APP
        // запускаем приложение по имени его пакета
        // Например, pack будет - ru.yandex.yandexmaps
        try {
            val launchIntent = getPackageManager().getLaunchIntentForPackage(pack)
            if (launchIntent != null) {
                // The service is not an activity, so the launched activity needs a new task.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(launchIntent)
            } else {
                // это для открытия приложения в маркете
                val intent = Intent(Intent.ACTION_VIEW)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // When the package has no launch intent, its market details page is opened
                // instead.
                intent.data = Uri.parse("market://details?id=$pack")
                startActivity(intent)
            }
        } catch (e: java.lang.Exception) {
            Log.d("MainActivity", "error on start " + e.message)
            Toast.makeText(applicationContext, "error on start " + e.message, Toast.LENGTH_LONG);
        }
    }

    // Send an Intent with the action "intentKey" to the activity.
    private fun sendMessageToActivity(msg: String) {

        val intent = Intent("intentKey")
        // You can also include some extra data.
        intent.putExtra("message", msg)
        // Delivery stays inside this process. A receiver must register for the action "intentKey"
        // and read the "message" extra.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }
}
