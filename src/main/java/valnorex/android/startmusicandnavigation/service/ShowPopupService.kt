/*
 * Shows a draggable system overlay in the top-right corner that draws the launcher icon while the
 * service is alive. onCreate adds the overlay before any intent is handled. onHandleIntent only
 * keeps the service running, sleeping in one-second steps until a click sets stop or 361 ticks
 * pass, about six minutes. After that the service finishes and onDestroy removes the overlay. A
 * drag moves the window through WindowManager and saves its final x and y in the "sman"
 * preferences.
 */
package valnorex.android.startmusicandnavigation.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button

import valnorex.android.startmusicandnavigation.R

class ShowPopupService : IntentService("ShowPopupService"), View.OnTouchListener, View.OnClickListener {
  /**
   * Volatile because onClick sets it on the main thread while the loop reads it on the worker
   * thread.
   */
  @Volatile var stop = false
  private lateinit var overlayedButton: Button
  private var wm: WindowManager? = null
  private var hudView: HUDView? = null
  private var originalXPos = 0
  private var originalYPos = 0
  /**
   * Offset from the finger to the view's top-left corner, taken at ACTION_DOWN so the view keeps
   * the same grip point while dragged.
   */
  private var offsetX = 0f
  private var offsetY = 0f
  /**
   * Becomes true once a move changes the position, so ACTION_UP saves only after a real drag.
   */
  private var moving = false

  override fun onCreate() {
    super.onCreate()
    wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    startPopup()
  }

  override fun onDestroy() {
    hudView?.let { wm?.removeView(it) }
    super.onDestroy()
  }

  override fun onHandleIntent(intent: Intent?) {
    var i = 0
    while (!stop){
      Thread.sleep(1000)
      if (++i>360){
        stop = true;
      }
    }
  }

  private fun startPopup() {
    getSharedPreferences("sman", MODE_PRIVATE).getInt("SETTINGS_SHOW_POSITION", 2)

    val bitmap = BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher)

    overlayedButton = Button(this)
    overlayedButton.text = "AAAAAA AAAAAA AAAAAA"
    overlayedButton.setOnTouchListener(this)

    // Begin Drawing HUD View
    val view = HUDView(this, bitmap)
    view.setOnTouchListener(this)
    view.setOnClickListener(this)
    // Sized to the bitmap. NOT_FOCUSABLE and NOT_TOUCH_MODAL let touches and keys outside the
    // window reach whatever is behind it.
    val params = WindowManager.LayoutParams(
      bitmap.width,
      bitmap.height,
      WindowManager.LayoutParams.TYPE_PHONE,
      WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or
          WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
      PixelFormat.TRANSLUCENT)

    params.gravity = Gravity.TOP or Gravity.RIGHT
    params.title = "Load Average"
    wm!!.addView(view, params)
    hudView = view
  }

  /*  Handles moving the overlay around the screen with the user's finger.  */
  override fun onTouch(v: View, event: MotionEvent): Boolean {
    if (overlayedButton == null) {
      return false
    }
    if (event.action == MotionEvent.ACTION_DOWN) {
      val x = event.rawX
      val y = event.rawY

      moving = false
      val location = IntArray(2)
      v.getLocationOnScreen(location)
      originalXPos = location[0]
      originalYPos = location[1]
      // For example, a view at 900 with the finger at 950 gives offsetX -50, so a later move to
      // 700 puts the left edge at 650.
      offsetX = originalXPos - x
      offsetY = originalYPos - y
    } else if (event.action == MotionEvent.ACTION_MOVE) {
      val location = IntArray(2)
      println("topLeftY=" + location[1])
      println("originalY=$originalYPos")
      val x = event.rawX
      val y = event.rawY

      // Map the touch coordinates into the LayoutParams' coordinate system.
      val params = v.layoutParams as WindowManager.LayoutParams

      var newX = (offsetX + x).toInt()
      var newY = (offsetY + y).toInt()

      // Did you intend to click the button instead of moving it?  If so, do nothing.
      if (Math.abs(newX - originalXPos) < 1 && Math.abs(newY - originalYPos) < 1 && !moving) {
        return false
      }

      newX = newX - location[0]
      newY = newY - location[1]

      // newX is the left edge on screen; with RIGHT gravity params.x is measured from the right.
      params.x = resources.displayMetrics.widthPixels - newX - v.width
      params.y = newY
      wm!!.updateViewLayout(v, params)
      moving = true
    } else if (event.action == MotionEvent.ACTION_UP) {
      if (moving) {
        // The user dropped the button on a new location; remember it.
        val params = v.layoutParams as WindowManager.LayoutParams
        val editor = getSharedPreferences("sman", MODE_PRIVATE).edit()
        editor.putInt("SETTINGS_SHOW_POSITION_X", params.x)
        editor.putInt("SETTINGS_SHOW_POSITION_Y", params.y)
        editor.commit()
        // Returning true consumes the UP after a drag, so the view does not also treat it as a
        // click.
        return true
      }
    }
    return false
  }

  override fun onClick(v: View?) {
    // Ends the sleep loop too; onDestroy removes the overlay.
    stop = true
    stopSelf()
  }
}
