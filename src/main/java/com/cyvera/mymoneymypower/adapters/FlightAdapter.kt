/*
 * Binds a list of flights to rows showing name, adult and infant fares, departure and arrival
 * times, trip duration, seat count and any MMMP cashback. The list is sorted by fare once, when
 * the adapter is built. Tapping a row opens booking for that flight when the stored loggedIn flag
 * is set, and the login screen otherwise.
 */
package com.cyvera.mymoneymypower.adapters

import android.preference.PreferenceManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.cyvera.mymoneymypower.R
import com.cyvera.mymoneymypower.activities.FlightBookActivity
import com.cyvera.mymoneymypower.activities.FlightsActivity
import com.cyvera.mymoneymypower.activities.LoginActivity
import com.cyvera.mymoneymypower.models.FlightModel
import com.cyvera.mymoneymypower.utils.Functions

import java.util.ArrayList

import kotlinx.android.synthetic.main.row_flight.view.*
import org.jetbrains.anko.intentFor

class FlightAdapter(private val flights: ArrayList<FlightModel>) : RecyclerView.Adapter<FlightAdapter.FlightViewHolder>() {

    /**
     * Sorts the caller's own list in place by adult fare, lowest first, so the caller sees the
     * same new order.
     */
    init {
        if (flights.size > 1)
            flights.sortBy { it.fare }
    }

    override fun getItemCount() = flights.size

    override fun onBindViewHolder(holder: FlightViewHolder, position: Int) = holder.bind(flights[position])

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FlightViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_flight, parent, false)

        return FlightViewHolder(view)
    }

    class FlightViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(flight: FlightModel) {
            itemView.run {
                tvName.text = flight.name
                val priceAdult = "Adult ${Functions.amountRupess(context, flight.fare)}"
                val priceInfant = "Infant ${Functions.amountRupess(context, flight.fareInfant)}"
                tvPriceAdult.text = priceAdult
                tvPriceInfant.text = priceInfant

                val source = Functions.dateFromString("yyyy-MM-dd HH:mm:ss", flight.sourceTime)
                val destination = Functions.dateFromString("yyyy-MM-dd HH:mm:ss", flight.destinationTime)

                // Duration comes from the millisecond gap; for example, a gap of 9,000,000 ms is
                // 150 minutes, which gives hours 2 and minutes 30.
                val diff = destination.time - source.time
                val hours = (diff / (1000 * 60)) / 60
                val minutes = (diff / (1000 * 60)) % 60

                tvTime.text = context.getString(R.string.flght_timings,
                        Functions.dateFormatted("HH:mm:ss", source), Functions.dateFormatted("HH:mm:ss", destination))

                tvDuration.text = context.getString(R.string.flight_duration,
                        hours.toString(), minutes.toString())

                // The seat count chooses the plural form and is also passed as the format
                // argument.
                val seats = resources.getQuantityString(R.plurals.flight_seats,
                        flight.seatsAvailable, flight.seatsAvailable.toString())

                tvSeats.text = seats

                // Both branches set visibility because a recycled row keeps whatever state the
                // previous flight left on it.
                if (flight.mmmpCashback > 0) {
                    tvDiscount.text = Functions.amountRupess(context, flight.mmmpCashback)
                    tvDiscount.visibility = View.VISIBLE
                    ivCash.visibility = View.VISIBLE
                } else {
                    tvDiscount.visibility = View.GONE
                    ivCash.visibility = View.GONE
                }

                // The adults and infants counts are read from the hosting context, so this click
                // only works inside a FlightsActivity; any other host fails the cast when a
                // logged-in user taps.
                itemView.setOnClickListener {
                    val prefs = PreferenceManager.getDefaultSharedPreferences(context)

                    val intent = if (prefs.getBoolean("loggedIn", false)) {
                        context.intentFor<FlightBookActivity>("flight" to flight,
                                "adults" to (context as FlightsActivity).adults,
                                "infants" to (context as FlightsActivity).infants)
                    } else context.intentFor<LoginActivity>()

                    context.startActivity(intent)
                }
            }
        }
    }
}
