/*
 * Shows a list of lap-time strings in a RecyclerView, inflating one item_lap row per entry and
 * writing the string at each position into that row's tvLapTime view.
 */
package apps.softecks.com.stopwatch

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import apps.softecks.com.stopwatch2.R

/**
 * The list is held by reference, so changes the caller makes show up only after the caller sends a
 * notify call.
 */
class LapAdapter(private val laps: List<String>) : RecyclerView.Adapter<LapAdapter.LapViewHolder>() {

    class LapViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val lapTime: TextView = itemView.findViewById(R.id.tvLapTime)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LapViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_lap, parent, false)
        return LapViewHolder(view)
    }

    override fun onBindViewHolder(holder: LapViewHolder, position: Int) {
        holder.lapTime.text = laps[position]
    }

    override fun getItemCount(): Int = laps.size
}
