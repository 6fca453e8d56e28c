/*
 * Binds a list of PlayList entries to rows that show each entry's title and an image. The image is
 * the file in the app cache named by MainActivity.getLocalFileName for that entry's image, or the
 * launcher icon when that file is absent. Every row shares the one click listener passed in, so
 * the listener has to work out the entry from the clicked view itself.
 */
package valnorex.android.startmusicandnavigation.recycle

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.io.File

import valnorex.android.startmusicandnavigation.MainActivity
import valnorex.android.startmusicandnavigation.R
import valnorex.android.startmusicandnavigation.model.PlayList

class PLAdapter(
  private val context: Context,
  private val myDataset : List<PlayList>,
  private val mOnClickListener : View.OnClickListener
) : RecyclerView.Adapter<PLAdapter.PLViewHolder>() {

  class PLViewHolder(view: View) : RecyclerView.ViewHolder(view){
    val textView: TextView = view.findViewById(R.id.recycle_text_view)
    val imageView: ImageView = view.findViewById(R.id.item_image_view)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PLViewHolder {
    val adapterLayout = LayoutInflater.from(parent.context).inflate(R.layout.recycle_pl_view, parent, false)
    // Set once when the row is created rather than on each bind, since the same listener serves
    // every position.
    adapterLayout.setOnClickListener(mOnClickListener)
    return PLViewHolder(adapterLayout)
  }

  override fun onBindViewHolder(holder: PLViewHolder, position: Int) {
    holder.textView.text = myDataset[position].title

    val imageFile = File(context.cacheDir, MainActivity.getLocalFileName(myDataset[position].image))
    // Nothing is fetched here, so a missing file shows the launcher icon until the row is bound
    // again.
    if(imageFile.exists()) {
      val imageUri = Uri.fromFile(imageFile)
      holder.imageView.setImageURI(imageUri)
    } else {
      holder.imageView.setImageResource(R.mipmap.ic_launcher)
    }
  }

  override fun getItemCount() = myDataset.size
}
