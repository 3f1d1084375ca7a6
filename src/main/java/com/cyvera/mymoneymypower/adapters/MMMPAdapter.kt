/*
 * Binds each MMMP entry to a row that shows its amount, its message, and an expiry line reading
 * either a validity text or Expired.
 */
package com.cyvera.mymoneymypower.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.cyvera.mymoneymypower.R
import com.cyvera.mymoneymypower.models.MmmpModel
import com.cyvera.mymoneymypower.utils.Functions

import java.util.ArrayList
import java.util.Date

import kotlinx.android.synthetic.main.row_mmmp.view.*

class MMMPAdapter(private val mmmps: ArrayList<MmmpModel>) : RecyclerView.Adapter<MMMPAdapter.MMMPViewHolder>() {

    override fun getItemCount() = mmmps.size

    override fun onBindViewHolder(holder: MMMPViewHolder, position: Int) = holder.bind(mmmps[position])

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MMMPViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_mmmp, parent, false)

        return MMMPViewHolder(view)
    }

    inner class MMMPViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(mmmp: MmmpModel) {
            itemView.run {
                tvAmount.text = Functions.amountRupess(context, mmmp.amount)

                // Expiry is read with the yyyy-MM-dd HH:mm:ss pattern, the same pattern the flight
                // rows use for their times.
                val expiryDate = Functions.dateFromString(
                        "yyyy-MM-dd HH:mm:ss", mmmp.expiresOn)

                // An entry counts as valid only while the current time is strictly before its
                // expiry, so an entry that expires right now already shows Expired; the doubled
                // quote in the pattern prints one apostrophe after the month.
                tvExpiry.text = if (Date().before(expiryDate))
                    context.getString(
                            R.string.mmmp_validity,
                            Functions.dateFormatted("dd MMM'' yy HH:mm", expiryDate)) else "Expired"

                tvMessage.text = mmmp.message
            }
        }
    }
}
