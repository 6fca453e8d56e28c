package valnorex.android.startmusicandnavigation

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import valnorex.android.startmusicandnavigation.model.InstalledApp

/**
 * The list is only read by index here. If it changes, the adapter has to be notified.
 */
class MyAdapter(private val myDataset: List<InstalledApp>,
    private val mOnClickListener: View.OnClickListener) :
        RecyclerView.Adapter<MyAdapter.MyViewHolder>() {

// Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * The row layout must contain recycle_text_view, or this lookup fails.
         */
        val textView: TextView = view.findViewById(R.id.recycle_text_view)
        }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyAdapter.MyViewHolder {
        //Переопределяем создание View (непосредственно внешний вид RecyclerView)
        // create a new view
        val textView = LayoutInflater.from(parent.context)
            .inflate(R.layout.recycle_text_view, parent, false) as LinearLayout

        // One listener is shared by every row and gets only the row view. The click handler has to
        // work out the position from that view.
        textView.setOnClickListener(mOnClickListener)

        return MyViewHolder(textView)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        holder.textView.text = myDataset[position].name
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount() = myDataset.size

}
