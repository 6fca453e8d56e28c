/*
 * Keeps a draggable floating button over other apps while a foreground service runs, showing the
 * cover of the track playing in Spotify. onCreate posts the foreground notification and connects
 * to the Spotify app remote; each player-state event records the track and the time and loads its
 * cover onto the button. onStartCommand builds the overlay for each new non-empty "phone" extra at
 * the saved position and starts TimerShow, which stops the service once track events have been
 * quiet long enough. Touches drag the window and save its place, while a click alternates between
 * opening Spotify and a configured second app, swapping the button image. closeButton, called on a
 * new number and in onDestroy, cancels the timer and removes the view.
 */
package valnorex.android.startmusicandnavigation.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.spotify.android.appremote.api.ConnectionParams;
import com.spotify.android.appremote.api.Connector;
import com.spotify.android.appremote.api.SpotifyAppRemote;
import com.spotify.protocol.client.Subscription;
import com.spotify.protocol.types.PlayerState;
import com.spotify.protocol.types.Track;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import valnorex.android.startmusicandnavigation.MainActivity;
import valnorex.android.startmusicandnavigation.R;

public class OverlayShowingService extends Service implements View.OnTouchListener, View.OnClickListener {

    /**
     * Root of the overlay window; null means nothing is on screen, which closeButton and onTouch
     * both check.
     */
    private View popupView;
    private WindowManager wm;
    /**
     * Number from the last start intent; the overlay is rebuilt only when this changes.
     */
    String phone;
    private ImageView overlayedButton;
    private TimerShow timerShow;
    int longShow;
    /**
     * Set when the connection succeeds and reset to null on failure, so every use must check it
     * first.
     */
    private SpotifyAppRemote mSpotifyAppRemote = null;
    /**
     * moving turns true once a drag has shifted the window; secondAppMode is true while the button
     * shows the second app's icon and the next click opens that app.
     */
    private boolean moving, secondAppMode = false;
    private Track lastTrack = null;
    private int originalXPos;private int originalYPos;
    /**
     * Starts at service creation, so the timer counts from then until the first track event
     * arrives.
     */
    private long lastUpdateTime = new Date().getTime();

    /**
     * Distance from the touch point to the overlay's top-left corner, kept constant while
     * dragging.
     */
    private float offsetX;
    private float offsetY;

    public OverlayShowingService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null) {
                wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                String newNumber = intent.getStringExtra("phone");
                // A different number, or none, replaces the current overlay. Example: showing for
                // "A", a start with "B" closes A's button and builds B's; a second start with "A"
                // while showing A changes nothing.
                if (phone != null && !phone.equals(newNumber))
                    closeButton();
                if (phone == null || !phone.equals(newNumber)) {
                    phone = newNumber;
                    // A missing or empty number records the number but builds no button and no
                    // timer.
                    if (phone != null && phone.length() > 0) {
                        SharedPreferences sp = getSharedPreferences("sman", Context.MODE_PRIVATE);
                        sp.getInt("SETTINGS_SHOW_POSITION", 2);
                        // Default 3 maps to a 60000 ms period in TimerShow.
                        longShow=sp.getInt("SETTINGS_LONG_POSITION_2", 3);
                        LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                        popupView = inflater.inflate(R.layout.popup, null);
                        overlayedButton = popupView.findViewById(R.id.imageView);
                        overlayedButton.setOnTouchListener(this);
                        overlayedButton.setBackgroundColor(sp.getInt("SETTINGS_SHOW_BACKGROUND", MainActivity.COLOR_WHITE));
                        overlayedButton.setOnClickListener(this);
                        int LAYOUT_FLAG;
                        // From API 26 apps must use TYPE_APPLICATION_OVERLAY for windows over
                        // other apps; older versions use TYPE_PHONE.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                        } else {
                            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
                        }
                        // NOT_FOCUSABLE and NOT_TOUCH_MODAL pass keys and touches outside the
                        // button to the app below; SHOW_WHEN_LOCKED lets it appear over the lock
                        // screen.
                        WindowManager.LayoutParams locationParams = new WindowManager.LayoutParams(
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                LAYOUT_FLAG,
                                WindowManager.LayoutParams.FLAG_SPLIT_TOUCH |
                                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                        WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                PixelFormat.OPAQUE);
                        // Top-left gravity makes x and y plain screen offsets, matching the
                        // positions onTouch saves; defaults are (50, 100).
                        locationParams.gravity = Gravity.TOP | Gravity.LEFT;
                        locationParams.x = sp.getInt("SETTINGS_SHOW_POSITION_X", 50);
                        locationParams.y = sp.getInt("SETTINGS_SHOW_POSITION_Y", 100);
                        wm.addView(popupView, locationParams);
                        // A fresh task each time, since an AsyncTask instance can run only once;
                        // it is started only after addView succeeded.
                        timerShow = new TimerShow();
                        timerShow.execute();
                    }
                }

            } else
                stopSelf();
        }
        catch (Exception e){
            // The overlay may not have been added (addView refused it): forget it, so destroy does
            // not remove it and the same number may try again.
            popupView = null;
            this.phone = null;
            if (intent!=null){
                for (int i = 0; i < 5; i++)
                    Toast.makeText(this, "Error, Notify style turned to Android 2 style", Toast.LENGTH_LONG).show();
                Context context = getApplicationContext();
                if (context!=null)
                    context.getSharedPreferences("sman", Context.MODE_PRIVATE);
            }
            Log.e("sman","onStartCommand: "+e.getMessage());
        }
        // The base class returns START_STICKY, so the system may restart the service with a null
        // intent, which the else branch answers with stopSelf.
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public void onCreate() {
        // Runs once per service instance before the first onStartCommand, so the notification and
        // the Spotify connection are not repeated per number.
        super.onCreate();
        startForegroundNotification();
        connectSpotify();
    }
    private  void connectSpotify(){
        // showAuthView(true) lets the Spotify app show its authorization screen; the redirect URI
        // must match the one registered for the client.
        ConnectionParams connectionParams =
                new ConnectionParams.Builder("YOUR_SPOTIFY_CLIENT_ID")
                        .setRedirectUri("valnorex.android.startmusicandnavigation://callback")
                        .showAuthView(true)
                        .build();
        // Connection is asynchronous; until onConnected runs, no cover is loaded.
        SpotifyAppRemote.connect(this, connectionParams, new Connector.ConnectionListener() {
            public void onConnected(SpotifyAppRemote spotifyAppRemote) {
                mSpotifyAppRemote = spotifyAppRemote;
                // Fires on every player change, even for the same track, and each event pushes
                // back the TimerShow deadline.
                mSpotifyAppRemote.getPlayerApi().subscribeToPlayerState().setEventCallback(new Subscription.EventCallback<PlayerState>() {
                    @Override
                    public void onEvent(PlayerState playerState) {
                        if (playerState==null || playerState.track==null)
                            return;
                        lastTrack = playerState.track;
                        lastUpdateTime= new Date().getTime();
                        // In second-app mode the button shows that app's icon, so cover art is not
                        // loaded. onClick reloads it when switching back.
                        // With an empty number no button was made, so there is nothing to update.
                        if (!secondAppMode && overlayedButton != null)
                        mSpotifyAppRemote.getImagesApi()
                                .getImage(lastTrack.imageUri)
                                .setResultCallback(bitmap -> {
                                    // Scaled to a 200 by 200 square whatever the source aspect,
                                    // without filtering.
                                    overlayedButton.setImageBitmap(Bitmap.createScaledBitmap(bitmap, dstWidth(), dstWidth(),false));
                                });

                    }
                });
            }
            // No retry: clicks still launch apps but skip the cover reload.
            public void onFailure(Throwable throwable) {mSpotifyAppRemote = null;}
        });
    }

    private int dstWidth() {
        return 200;
    }

    @Override
    public void onDestroy() {
        closeButton();
        stopForegroundNotification();
        super.onDestroy();
    }
    private void closeButton() {
        // cancel(true) interrupts the sleeping loop; a cancelled AsyncTask calls onCancelled
        // instead of onPostExecute, so an old timer never stops the service.
        if (timerShow != null)
            timerShow.cancel(true);
        if (popupView != null) {
            wm.removeView(popupView);
            // Cleared so onDestroy after a number change does not remove the same view twice.
            popupView = null;
        }
    }
    // Stops the service once no track update has arrived for 15 minutes
    class TimerShow extends AsyncTask<Void, Void, Void> {
        String timerPhone;
        long timerTime;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            timerPhone = phone;
            long period=3000;
            // 1 gives 10 s, 2 gives 20 s, 3 or 4 give 60 s, anything else 3 s; timerTime is that
            // period from now.
            switch (longShow) {
                case 1:
                    period=10000;break;
                case 2:
                    period=20000;break;
                case 4:
                case 3:
                    period=60000;break;
            }
            timerTime = System.currentTimeMillis() + period;
        }
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // lastUpdateTime is reread each second, so if the last event came at time t the
                // loop ends at the first check at or after t plus the configured minutes.
                while (System.currentTimeMillis() < lastUpdateTime + TimeUnit.MINUTES.toMillis(MainActivity.TIME_BEFORE_DIED_MINUTES))
                    Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            // An interrupt from cancel also ends here, its exception swallowed.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the main thread; stopSelf leads to onDestroy, which removes the overlay and
            // notification.
            stopSelf();
        }
    }
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (popupView==null)
            return false;
        final WindowManager.LayoutParams layoutParams;
        // DOWN returns false so the view still sees the gesture and can turn it into a click.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            final float x = motionEvent.getRawX();
            final float y = motionEvent.getRawY();
            // Remember where we started (for dragging)
            moving = false;
            // Save the view's original position on screen
            final int[] properties = new int[2];
            popupView.getLocationOnScreen(properties);
            originalXPos = properties[0];originalYPos = properties[1];
            // Offset between the view's position and the touch point
            offsetX =originalXPos - x;
            offsetY =originalYPos - y;
        } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            final int[] properties = new int[2];
            System.out.println("topLeftY="+properties[1]);
            System.out.println("originalY="+originalYPos);
            final float x = motionEvent.getRawX();
            final float y = motionEvent.getRawY();
            layoutParams = (WindowManager.LayoutParams) popupView.getLayoutParams();
            int x2=(int) (offsetX + x);
            int y2=(int) (offsetY + y);
            // Until a drag starts, moves under one pixel on both axes are ignored; once moving,
            // every move repositions the window.
            if (Math.abs(x2-originalXPos)< 1 && Math.abs(y2-originalYPos) < 1 && !moving) {
                return false;
            }
            layoutParams.x = x2-properties[0];
            layoutParams.y = y2-properties[1];
            wm.updateViewLayout(popupView, layoutParams);
            moving=true;
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            // An UP without a drag returns false, so the view performs the click and onClick runs.
            if (!moving) {
                return false;
            }
            layoutParams = (WindowManager.LayoutParams) popupView.getLayoutParams();
            SharedPreferences sp = getSharedPreferences("sman", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            ed.putInt("SETTINGS_SHOW_POSITION_X", layoutParams.x);
            ed.putInt("SETTINGS_SHOW_POSITION_Y", layoutParams.y);
            // commit writes synchronously; the saved corner is used the next time the overlay is
            // built.
            ed.commit();
            // Consuming the UP keeps a drag from also counting as a click.
            return true;
        }
            return false;
    }

    public void onClick(View view) {
        // First click opens Spotify and, if a second app is configured and installed, shows its
        // icon and arms second mode; without Spotify installed nothing happens.
        if (!secondAppMode){
            String package_name = "com.spotify.music";
            Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(package_name);
            if (LaunchIntent != null) {
                LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(LaunchIntent);
                // With no second app set, the mode stays off and every click relaunches Spotify.
                String p = getSecondApp();
                if (p.length() > 0)
                    try {
                        // An unknown package leaves the icon and mode unchanged.
                        final Drawable icon = getPackageManager().getApplicationIcon(p);
                        overlayedButton.setImageDrawable(icon);
                        secondAppMode = true;
                    } catch (PackageManager.NameNotFoundException e) {
                    }

            }
        } else{
            // Cleared before the launch, so the next click opens Spotify again even if this app
            // cannot be launched.
            secondAppMode=false;
            String pn=getSecondApp();
            Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(pn);
            if (LaunchIntent != null) {
                LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(LaunchIntent);
            }
            // Restores the last recorded cover; without a track or connection the second app's
            // icon stays until the next player event, which now loads the cover.
            if (lastTrack != null && mSpotifyAppRemote != null) {
                mSpotifyAppRemote.getImagesApi().getImage(lastTrack.imageUri)
                        .setResultCallback(bitmap -> {
                            overlayedButton.setImageBitmap(Bitmap.createScaledBitmap(bitmap, dstWidth(),dstWidth(),false));
                        });
            }
        }
    }

    /**
     * Reads a different preferences file from the "sman" one used elsewhere, returning empty when
     * unset.
     */
    private String getSecondApp(){
        String p="" ;
        SharedPreferences sp = getSharedPreferences("StartMusicNavi", Context.MODE_PRIVATE);
        p = sp.getString("secondApp", "");
        return p;
    }    private void getAppOnTop(){

    }

    /**
     * Foreground state is only entered from API 26; creating a channel with an existing ID on each
     * start is allowed.
     */
    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "my_channel_01";
            String channelName = "From Call";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            Notification notification = notificationBuilder
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(true)
                    .setContentText("")
                    .build();
            notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;

            // Notification ID 1; the service stays in the foreground until
            // stopForegroundNotification.
            startForeground(1, notification);
        }
    }
    private void stopForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // true also removes the notification.
            stopForeground(true);
        }
    }
}
