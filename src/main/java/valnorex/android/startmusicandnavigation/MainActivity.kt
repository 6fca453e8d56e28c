/*
 * Runs a launcher screen that connects to the Spotify app through App Remote, shows a grid of
 * recommended playlists, and after a countdown launches a second, user-chosen app plus an overlay
 * service. onStart waits three seconds and then calls connectSpotify. On success, connected()
 * resumes playback, subscribes to player state and calls collectPlayLists, which refreshes
 * myDataset and saves it to the "StartMusicNavi" preferences. A sixty-second timer started in
 * onCreate counts countDownTimerStartNavi down and calls startNaviApp once it passes zero;
 * scrolling the grid adds time and turns off the quick start. Once stateStartedNavi is set, no
 * automatic launch happens.
 */
package valnorex.android.startmusicandnavigation

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.spotify.android.appremote.api.ConnectionParams
import com.spotify.android.appremote.api.Connector
import com.spotify.android.appremote.api.ContentApi
import com.spotify.android.appremote.api.SpotifyAppRemote
import com.spotify.protocol.client.CallResult
import com.spotify.protocol.client.Subscription
import com.spotify.protocol.types.ListItem
import com.spotify.protocol.types.ListItems
import com.spotify.protocol.types.PlayerState

import java.io.File
import java.net.MalformedURLException
import java.net.URL
import java.security.MessageDigest

import valnorex.android.startmusicandnavigation.model.PlayList
import valnorex.android.startmusicandnavigation.recycle.PLAdapter
import valnorex.android.startmusicandnavigation.service.BackGroundService
import valnorex.android.startmusicandnavigation.service.DownloadingService
import valnorex.android.startmusicandnavigation.service.OverlayShowingService

class MainActivity : AppCompatActivity() {

    val md = MessageDigest.getInstance("MD5")


    companion object {
        const val CLIENT_ID : String  = "YOUR_SPOTIFY_CLIENT_ID"
        const val REDIRECT_URI  : String = "valnorex.android.startmusicandnavigation://callback"

        const val COLOR_BLACK : Int = 0x55000000
        const val COLOR_RED : Int = 0x55FE4444
        const val COLOR_WHITE : Int = 0x55FFFFFF

        const val SETTINGS_LONG_POSITION : String = "SETTINGS_LONG_POSITION_2"
        const val SETTINGS_SHOW_BACKGROUND : String = "SETTINGS_SHOW_BACKGROUND"
        const val SETTINGS_SHOW_COLOR : String = "SETTINGS_SHOW_COLOR"
        const val SETTINGS_SHOW_POSITION : String = "SETTINGS_SHOW_POSITION"
        const val SETTINGS_SHOW_POSITION_X : String = "SETTINGS_SHOW_POSITION_X"
        const val SETTINGS_SHOW_POSITION_Y : String = "SETTINGS_SHOW_POSITION_Y"
        const val SETTINGS_TRANSLUCENT : String = "SETTINGS_TRANSLUCENT"
        const val SETTINGS_TRANSLUCENT_default : Boolean = false

        const val TIME_BEFORE_DIED_MINUTES : Int = 15

        const val tag : String = "sman"

        // Builds a cache file name by keeping only the letters and digits of the URI path and
        // appending ".jpg", so path "/image/ab12" becomes "imageab12.jpg"; a URL without a path
        // yields "null.jpg".
        fun getLocalFileName(url: String): String {
            val uri = Uri.parse(url)
            val filename = uri.path?.toLettersAndDigits()
            return "$filename.jpg"
        }

        inline fun String.toLettersAndDigits() = this.filter { it.isLetterOrDigit() }
    }


    lateinit var textviewName : TextView
    lateinit var buttonNavi : Button
    internal var mSpotifyAppRemote : SpotifyAppRemote? = null
    /**
     * Holds a playlist tapped before Spotify was connected; connected() plays it and then clears
     * it.
     */
    private var  play_playList : PlayList? = null

    internal lateinit var recyclerView : RecyclerView
    private lateinit var viewAdapter : RecyclerView.Adapter<*>
    private lateinit var viewManager : RecyclerView.LayoutManager

    /**
     * Set only in onConnected; decides whether a tapped playlist plays at once or waits in
     * play_playList.
     */
    internal var stateConnectedSpotify : Boolean = false
    /**
     * Once true, the countdown stops updating the button and every automatic startNaviApp call is
     * skipped; startAnotherApp, onStop(View) and onSettings set it, and nothing in this class
     * resets it to false.
     */
    internal var stateStartedNavi : Boolean = false


    /**
     * Seconds shown on the navigation button before the automatic launch; the timer lowers it once
     * per tick and scrolling can raise it.
     */
    var countDownTimerStartNavi : Int = 15
    /**
     * Any scroll clears this. While it stays true, a track event after connecting can start
     * navigation three seconds later without waiting for the countdown.
     */
    var fastStartNavi : Boolean = true

    lateinit var  statusReceiver: BroadcastReceiver
    private var startNaviTimer : CountDownTimer? = null





    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        textviewName = this.findViewById(R.id.textview_name)
        buttonNavi   = this.findViewById(R.id.buttonNavi)

        // Handles the "intentKey" local broadcast: a broadcast with a "file" extra triggers a full
        // adapter refresh, and broadcasts without that extra are ignored.
        statusReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                val file = intent.getStringExtra("file")

                if (file != null) {
                    for (pl in myDataset) {
                        if (pl.image == file) {
                        }
                    }
                    recyclerView.adapter?.notifyDataSetChanged()
                }
            }
        }


        val itemClickListener = object : View.OnClickListener {
            override fun onClick(v: View?) {

                // The clicked view's layout position indexes myDataset directly, which relies on
                // the grid showing items in list order.
                val pos = recyclerView.getChildLayoutPosition(v!!)
                val pl = myDataset[pos]
                // Before connection the tapped playlist is stored for connected() to play; a
                // second tap before connecting replaces the first.
                if (stateConnectedSpotify) {
                    mSpotifyAppRemote?.getPlayerApi()?.play(pl.url)
                } else {
                    play_playList = pl
                }

            }
        }


        // Loads the saved playlists before the adapter is built, so the first layout already shows
        // them.
        readPlayLists()



        this.viewManager = LinearLayoutManager(this)
        this.viewAdapter = PLAdapter(this,myDataset,itemClickListener)
        recyclerView = findViewById<RecyclerView>(R.id.pl_recycler_view)
        recyclerView.setHasFixedSize(true)


        // Two columns; this grid manager, not viewManager, is the one attached to the list.
        val spanCount: Int = 2
        val gridLayoutManager = GridLayoutManager(recyclerView.getContext(), spanCount)


        recyclerView.setLayoutManager(gridLayoutManager)
        recyclerView.adapter = this.viewAdapter


        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Only movement where dx + dy is positive counts as a scroll here, while every
                // scroll-state change counts.
                if (dx + dy > 0) {
                    scrolled()
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                scrolled()
            }

            // Adds five seconds only while fewer than seven remain, so 3 becomes 8 but 7 stays 7.
            // It also clears fastStartNavi for the rest of the activity's life.
            private fun scrolled() {
                if (countDownTimerStartNavi < 7) {
                    countDownTimerStartNavi += 5
                }
                fastStartNavi = false
            }
        })

        // Ticks every second for up to sixty seconds. The label shows the value before
        // decrementing it, so starting from 15, the tick that shows 0 leaves -1 and launches on
        // that same tick, about sixteen ticks in. If scroll time pushes the launch past sixty
        // seconds, onFinish does nothing and no automatic launch happens.
        startNaviTimer = object : CountDownTimer(60 * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {

                if (!stateStartedNavi) {
                    buttonNavi.text = "Start Nav " + countDownTimerStartNavi--
                }

                if (countDownTimerStartNavi < 0 && !stateStartedNavi) {
                    startNaviApp()
                    // Cancels from inside onTick so startNaviApp runs only once from this timer.
                    this.cancel()
                }
            }

            override fun onFinish() {

            }
        }.start()


        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        // Registered here and unregistered in onDestroy; senders must broadcast this exact action.
        localBroadcastManager.registerReceiver(statusReceiver , IntentFilter("intentKey"))


        checkDrawOverlayPermission()
    }

    override fun onDestroy() {
        // Cancels the countdown so it cannot launch the other app after the activity is destroyed.
        startNaviTimer?.cancel()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver)
        super.onDestroy()
    }

    /**
     * On API 23 and later, opens the system overlay-permission screen for this package when
     * drawing over other apps is not allowed. If no activity can handle that screen, the error is
     * logged and the app does not crash.
     */
    fun checkDrawOverlayPermission() {
        /** check if we already  have permission to draw over other apps  */
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {

                    /** if not construct intent to request permission  */
                    val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()))

                    /** request permission via start activity for result  */
                    startActivityForResult(intent, 12)
                }else{
                    Settings.canDrawOverlays(this)
                }
            }
        } catch (e: ActivityNotFoundException) {
            Log.e("checkDrawOverlayPermis" , e.javaClass.toString() + " " + e.message)
        }
    }

    override fun onStart() {
        super.onStart()
        // Delays the connection by three seconds each time the activity starts: the label is set
        // on each tick and connectSpotify runs at the end.
        object : CountDownTimer(3000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                this@MainActivity.textviewName.text = "Connecting Spotify.."
            }
            override fun onFinish() {
                connectSpotify()
            }
        }.start()




    }

    /**
     * Fallback for a connection failure: starts BackGroundService on each tick of a two-second
     * timer, then launches the Spotify package.
     */
    internal fun alarmStartSpotify(){
        this.textviewName.text = "Starting Spotify After error"
        object : CountDownTimer(2000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                startService(Intent(this@MainActivity, BackGroundService::class.java))
            }
            override fun onFinish() {
                startAnotherApp("com.spotify.music")
            }
        }.start()

    }

    /**
     * The auth view is enabled so the Spotify app can ask the user to authorize when needed.
     */
    private fun connectSpotify() {
        val connectionParams = ConnectionParams.Builder(CLIENT_ID)
                .setRedirectUri(REDIRECT_URI)
                .showAuthView(true)
                .build()

        SpotifyAppRemote.connect(this, connectionParams,
                object : Connector.ConnectionListener {

                    // Stores the remote and sets the flag before the one-second wait for
                    // connected(), so taps during that second already play directly.
                    override fun onConnected(spotifyAppRemote: SpotifyAppRemote) {
                        mSpotifyAppRemote = spotifyAppRemote
                        textviewName.text = "Connected Spotify!"
                        stateConnectedSpotify = true
                        Log.d("MainActivity", "Connected! Yay!")
                        object : CountDownTimer(1000, 1000) {
                            override fun onTick(millisUntilFinished: Long) {

                            }
                            override fun onFinish() {
                                connected()
                            }
                        }.start()
                    }

                    // Only failures whose message contains "Unable to connect to Spo" start the
                    // fallback; other failures, or a null message, only update the label.
                    override fun onFailure(throwable: Throwable) {
                        textviewName.text= "Error on connect Spotify!\n" + throwable.message
                        Log.e("MyActivity", throwable.message, throwable)
                        if (throwable.message != null) {

                            if (throwable.message!!.indexOf("Unable to connect to Spo") > -1) {
                                alarmStartSpotify()
                            }
                        }
                    }
                })


    }



    /**
     * Encodes each playlist as "title;url;;image" into a string set and commits synchronously;
     * identical encodings collapse into one entry, and the set keeps no order.
     */
    internal fun savePlayLists(myDataset: ArrayList<PlayList>) {


        val settings = this.getSharedPreferences("StartMusicNavi", Context.MODE_PRIVATE)
        settings.edit().putStringSet("pl", myDataset.map { pl -> "" + pl.title + ";" + pl.url + ";;" + pl.image }.toSet()).commit()

    }

    /**
     * Reverses savePlayLists: the title ends at the first ";", the url runs to the first ";;", and
     * the image is the rest. For example, "Mix;spotify:playlist:x;;img" gives title "Mix", url
     * "spotify:playlist:x" and image "img".
     */
    private fun readPlayLists ( ) {


        val settings = this.getSharedPreferences("StartMusicNavi", Context.MODE_PRIVATE)

        val plSet = settings.getStringSet("pl", setOf<String>())

        myDataset.clear()

        // The whole set is parsed before addAll, so a single malformed entry leaves myDataset
        // empty and shows a toast.
        try {
            myDataset.addAll(plSet!!.map { pl ->
                PlayList(title = pl.substring(0, pl.indexOf(";")),
                        url = pl.substring(pl.indexOf(";") + 1, pl.indexOf(";;")),
                        image = pl.substring(pl.indexOf(";;") + 2))
            })
        }catch (e: Exception){
            Toast.makeText(this, "Error on load pl " + e.message , Toast.LENGTH_LONG).show()
        }


    }

    override fun onStop() {
        super.onStop()
        // Disconnects every time the activity stops, so onStart's timer connects again on return;
        // the list is saved at the same point.
        SpotifyAppRemote.disconnect(mSpotifyAppRemote)
        savePlayLists(myDataset)
    }





    /**
     * The grid's playlist data, newest first, which collectPlayLists trims to twelve; it is
     * changed in place and never reassigned in this class.
     */
    internal var myDataset = ArrayList<PlayList>()

    internal fun connected(){

        // Resumes Spotify's current playback before any queued playlist is started.
        mSpotifyAppRemote?.playerApi?.resume()

        if (play_playList != null) {
            mSpotifyAppRemote?.getPlayerApi()?.play(play_playList!!.url)
            play_playList = null
        }

        // Each player-state event that has a track updates the label. While navigation has not
        // started, the event also schedules a three-second check that launches only if no scroll
        // has happened. Several events can schedule several checks, but the stateStartedNavi test
        // stops all of them after the first launch.
        mSpotifyAppRemote?.getPlayerApi()?.subscribeToPlayerState()?.setEventCallback(object : Subscription.EventCallback<PlayerState> {
            override fun onEvent(playerState: PlayerState) {
                val track = playerState.track
                if (track != null) {
                    Log.d("MainActivity", track.name + " by " + track.artist.name)
                    val trackinfo = track.name + " by " + track.artist.name
                    textviewName.text = trackinfo

                    if (!stateStartedNavi) {
                        object : CountDownTimer(3000 , 1000) {
                            override fun onTick(millisUntilFinished: Long) {}
                            override fun onFinish() {
                                if (!stateStartedNavi && fastStartNavi) {
                                    startNaviApp()
                                }
                            }
                        }.start()
                    }

                }
            }
        })

        // Playlists are collected only once a connection exists, since every call goes through
        // mSpotifyAppRemote.
        collectPlayLists()
    }


    /**
     * Starts DownloadingService with the image url and its cache path, then returns that path at
     * once without waiting for the service.
     */
    internal fun downloadingImage(url : String) : String {


            // start Async
            val intent = Intent(this, DownloadingService::class.java)
            intent.putExtra("url", url)
            val path = File(cacheDir, getLocalFileName(url)).absolutePath
            intent.putExtra("file", path)
            this.startService(intent)

            return path

    }



    private fun collectPlayLists() {


        // Two levels of asynchronous calls: first the recommended top-level items, then each
        // item's children, keeping only those whose uri contains "spotify:playlist". Each child
        // batch updates myDataset, refreshes the grid and saves in its own callback.
        mSpotifyAppRemote?.contentApi?.getRecommendedContentItems(ContentApi.ContentType.DEFAULT)?.setResultCallback(object : CallResult.ResultCallback<ListItems> {
            override fun onResult(listItems: ListItems) {


                listItems.items.map { item : ListItem -> mSpotifyAppRemote?.contentApi?.getChildrenOfItem(item, 0, 0)?.setResultCallback(object : CallResult.ResultCallback<ListItems> {
                    override fun onResult(listItems: ListItems) {

                        listItems.items.filter { li -> li.uri.indexOf("spotify:playlist") > -1 }.map { li -> try {

                                                // throws on an invalid image address
                                                val url = URL(li.imageUri.raw)

                                            val fileName = downloadingImage(li.imageUri.raw)

                                            // Move to front: the new entry goes to index 0 and any
                                            // older entry with the same uri is removed, so a
                                            // repeated playlist appears once, at the top.
                                            var delendum : PlayList? = null
                                            if (myDataset.size > 0) {
                                                for (pl in myDataset) {
                                                    if (pl.url == li.uri) {
                                                        delendum = pl
                                                    }
                                                }
                                            }
                                            // Semicolons in the title become spaces, so the first
                                            // ";" in the saved encoding still ends the title.
                                            myDataset.add(0,PlayList(li.title.replace(";" , " "),
                                                                    li.uri,
                                                                    li.imageUri.raw
                                                                 )
                                                         )
                                            if (delendum != null) {
                                                myDataset.remove(delendum)
                                            }



                                            // Removes at most one entry per insert, so a list of
                                            // twelve stays at twelve: inserting a thirteenth item
                                            // drops the oldest one, now at index 12.
                                            if (myDataset.size > 12 ) {
                                                myDataset.removeAt(12)
                                            }

                                        } catch (ex : MalformedURLException ) {

                                        } }

                        recyclerView.adapter?.notifyDataSetChanged()

                        savePlayLists(myDataset)
                    } }) } }
})

    }

    /**
     * Launches the package stored under "secondApp" and starts OverlayShowingService. If nothing
     * is stored, it opens settings instead. Both paths set stateStartedNavi.
     */
    protected fun startNaviApp () {

        val settings : SharedPreferences = this.getSharedPreferences("StartMusicNavi", Context.MODE_PRIVATE)
        val pack : String? = settings.getString("secondApp" , "")
        if (pack == null || pack.length == 0 ) {
            onSettings(null)
        }else {
            startAnotherApp(pack)


            val mIntent = Intent(this, OverlayShowingService::class.java)

            mIntent.putExtra("phone", "Spotify")
            this.startService(mIntent)
        }

    }


    /**
     * Uses the package's launch intent, or opens its store listing when there is none; any failure
     * is logged and shown as a toast. stateStartedNavi is set even after a failure, so the
     * countdown never retries.
     */
    protected fun startAnotherApp(pack :String) {
        try {

            var mIntent = packageManager.getLaunchIntentForPackage(pack)
            if (mIntent != null) {
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(mIntent)
            } else  {
                mIntent = Intent(Intent.ACTION_VIEW)
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                mIntent.data = Uri.parse("market://details?id=" + pack)
                startActivity(mIntent)
            }

        }catch (e:Exception){
            Log.d("MainActivity", "error on start " + e.message)
            Toast.makeText(applicationContext , "error on start " + e.message ,Toast.LENGTH_LONG).show()
        }
        stateStartedNavi = true
    }

    fun onMusic(view: View) {
        startAnotherApp("com.spotify.music")
    }

    fun onNavigator(view: View) {
        startNaviApp()
    }


    /**
     * Cancels the automatic launch by marking navigation as already started.
     */
    fun onStop(view : View) {
        stateStartedNavi = true
    }

    /**
     * Also marks navigation as started, so the countdown cannot launch the other app after
     * settings opens.
     */
    fun onSettings(view: View?) {
        stateStartedNavi = true

        val intent = Intent(this, SettingsActivity::class.java)
        startActivity(intent);
    }

}
