/*
 * Binds one item_table row per TableItem in list order, writing place, team, games, goals and
 * points into their TextViews. The numeric fields become their decimal text; goals are shown
 * exactly as stored.
 */
package de.sytevia.tifosi.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.sytevia.tifosi.R
import de.sytevia.tifosi.model.TableItem

class TableItemAdapter(private val items: List<TableItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = items.size

    /**
     * The holder caches no views, so every bind looks up all five views by id.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object :
            RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_table, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        holder.itemView.findViewById<TextView>(R.id.platz).text = item.platz.toString()
        holder.itemView.findViewById<TextView>(R.id.team).text = item.team
        holder.itemView.findViewById<TextView>(R.id.spiele).text = item.spiele.toString()
        holder.itemView.findViewById<TextView>(R.id.tore).text = item.tore
        holder.itemView.findViewById<TextView>(R.id.punkte).text = item.punkte.toString()
    }
}
