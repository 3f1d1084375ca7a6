/*
 * Lists stations in a RecyclerView, sorted by city, and narrows them by a search query. The
 * constructor sorts the given list in place and copies it into filteredList, which every row count
 * and bind reads. The filter method rebuilds filteredList from the full list and redraws. A tapped
 * row hands the station's city and code back as the result of the hosting StationActivity.
 */
package com.cyvera.mymoneymypower.adapters

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cyvera.mymoneymypower.R
import com.cyvera.mymoneymypower.activities.StationActivity
import com.cyvera.mymoneymypower.models.StationModel

class StationAdapter(private val stations: ArrayList<StationModel>) : RecyclerView.Adapter<StationAdapter.StationViewHolder>() {

    /**
     * These are the rows actually shown, while stations stays the full set that filter searches,
     * so a query that matches everything restores every row.
     */
    private var filteredList: ArrayList<StationModel> = arrayListOf()

    init {
        if (stations.size > 1) {
            stations.sortBy { it.city }
        }
        filteredList.addAll(stations)
    }

    fun filter(query: String) {
        filteredList.clear()
        val list = arrayListOf<StationModel>()
        for (station in stations) {
            // A station matches when its lowercased city or code contains the query, so an empty
            // query matches every station.
            if (station.city.toLowerCase().contains(query) || station.code.toLowerCase().contains(query)) {
                list.add(station)
            }
        }
        filteredList.addAll(list)
        if (filteredList.size > 1) {
            filteredList.sortBy { it.city }
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return filteredList.size
    }

    override fun onBindViewHolder(holder: StationViewHolder, position: Int) {
        holder.bind(filteredList[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StationViewHolder {
        return StationViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_station, parent, false))
    }

    class StationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(station: StationModel) = with(itemView) {
            val name = findViewById<TextView>(R.id.tvStation)
            getContext().getString(R.string.station_name_and_code, station.city, station.code).also { name.text = it }
            // Returns the picked station to the calling activity and closes it.
            itemView.setOnClickListener {
                // The row's context must be a StationActivity, otherwise this cast throws when a
                // row is tapped.
                val mActivity = context as StationActivity
                Intent().apply {
                    putExtra("city", station.city)
                    putExtra("code", station.code)
                }.also { mActivity.setResult(Activity.RESULT_OK, it) }
                mActivity.finish()
            }
        }

    }

}
