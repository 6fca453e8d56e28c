/*
 * On its worker thread, ticks once a second and brings MainActivity up in a new task on the third
 * tick. It stops after 61 ticks, about a minute.
 */
package valnorex.android.startmusicandnavigation.service

import android.app.IntentService
import android.content.Intent

import valnorex.android.startmusicandnavigation.MainActivity

class BackGroundService : IntentService("BackGroundService") {
  var stop = false

  override fun onHandleIntent(intent: Intent?) {
    var i = 0
    while (!stop){
      Thread.sleep(1000)
      if(++i == 3){
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
      }
      if (i>60){
        stop = true;
      }
    }
  }
}
