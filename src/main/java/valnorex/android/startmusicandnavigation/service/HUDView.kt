package valnorex.android.startmusicandnavigation.service

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.MotionEvent
import android.view.ViewGroup

/* Overlay view that draws the given bitmap on a black background. */

class HUDView(context: Context?, var bitmap: Bitmap) : ViewGroup(context) {

  init {
    // A ViewGroup skips onDraw unless this is cleared.
    setWillNotDraw(false)
  }

  /**
   * Paints black first, then the bitmap unscaled at the top-left corner.
   */
  override fun onDraw(canvas: Canvas) {
    canvas.drawColor(Color.BLACK)
    canvas.drawBitmap(bitmap, 0f, 0f, null)
  }

  /**
   * There are no children, so there is nothing to lay out.
   */
  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {

  }

  /*  Returning true consumes all touch events sent to this view; a tap still reaches its click listener.  */
  override fun onTouchEvent(event: MotionEvent): Boolean {
    super.onTouchEvent(event)
    return true
  }

}
