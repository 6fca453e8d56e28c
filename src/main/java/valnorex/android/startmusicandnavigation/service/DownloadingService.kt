/*
 * Downloads the URL in the "url" extra to the path in the "file" extra, skipping the work if that
 * file already exists. It then announces the finished path through a local broadcast with action
 * "intentKey" and the same "file" extra. Any error is only printed, so a failed download sends no
 * broadcast.
 */
package valnorex.android.startmusicandnavigation.service

import android.app.IntentService
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.io.File
import java.io.FileOutputStream
import java.net.URL

class DownloadingService : IntentService("Downloading") {
  override fun onHandleIntent(intent: Intent?) {
    if (intent != null) {
      try {
        val urlString = intent.getStringExtra("url")
        val fileName = intent.getStringExtra("file")
        val file = File(fileName)
        if (file.exists()){
          return
        }

        val connection = URL(urlString).openConnection()
        connection.connect()

        val input = connection.getInputStream()
        // Written aside and renamed when complete, so a cut download leaves no file to be skipped.
        val part = File("$fileName.part")
        val output = FileOutputStream(part)
        output.use { input.use {
          it.copyTo(output)
        } }
        // The broadcast is sent after the rename, so receivers get the final path.
        part.renameTo(file)
        val intent = Intent()
        intent.action = "intentKey"
        intent.putExtra("file", fileName)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)

      } catch (e: Exception) {
        System.err.println("error on download image " + e.message)
      }
    }
  }

}
