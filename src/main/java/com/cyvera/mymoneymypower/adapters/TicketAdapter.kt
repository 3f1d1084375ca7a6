/*
 * Shows booked tickets as RecyclerView rows and opens a printable view when one is tapped. The
 * adapter reads and appends to the list passed in, so the caller's list grows along with it. Each
 * bind fills the row's text fields and parses the source and destination times once, using them
 * for both the shown times and the flight duration. It also rebuilds the passenger table from the
 * ticket's passengers. The click handler repackages the ticket's flight fields into a FlightModel
 * and starts TicketPrintActivity with it, the passengers and the ticket's unique id.
 */
package com.cyvera.mymoneymypower.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.cyvera.mymoneymypower.R
import com.cyvera.mymoneymypower.activities.TicketPrintActivity
import com.cyvera.mymoneymypower.models.FlightModel
import com.cyvera.mymoneymypower.models.TicketModel
import com.cyvera.mymoneymypower.utils.Functions
import org.jetbrains.anko.startActivity

class TicketAdapter(private val tickets: ArrayList<TicketModel>) :
    RecyclerView.Adapter<TicketAdapter.TicketViewHolder>() {

    /**
     * Load more tickets in recycler view.
     */
    fun appendTickets(tickets: ArrayList<TicketModel>) {
        // The old size is taken before adding, so the insert notice starts right after the
        // existing rows: 10 rows plus 5 new gives notifyItemRangeInserted(10, 5). Inside this
        // method tickets names the parameter, so the count is the number of tickets appended.
        this.tickets.size.also { this.tickets.addAll(tickets) }.also { notifyItemRangeInserted(it, tickets.size) }
    }

    override fun getItemCount(): Int {
        return tickets.size
    }

    override fun onBindViewHolder(holder: TicketViewHolder, position: Int) {
        holder.bind(tickets[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TicketViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_ticket, parent, false)
        return TicketViewHolder(view)
    }

    inner class TicketViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(ticket: TicketModel) = with(itemView) {
            findViewById<TextView>(R.id.tvPnr).text = ticket.flightPnr
            findViewById<TextView>(R.id.tvFlightName).text = ticket.flightName
            findViewById<TextView>(R.id.tvStatus).text = ticket.bookingStatus
            val sourceTime = Functions.dateFromString("yyyy-MM-dd HH:mm:ss", ticket.flightSourceTime)
            val destinationTime = Functions.dateFromString("yyyy-MM-dd HH:mm:ss", ticket.flightDestinationTime)
            // This is the difference in whole minutes, truncated, so 10:00 to 12:35 is 9,300,000
            // ms, or 155 minutes, which is split below into hour 2 and minute 35.
            val duration: Long = (destinationTime.time - sourceTime.time) / (1000 * 60)
            val hour = duration / 60
            val minute = duration % 60
            findViewById<TextView>(R.id.tvBookingDate).text = Functions.dateFormatChange(
                "yyyy-MM-dd HH:mm:ss", "dd MMM'' yy HH:mm",
                ticket.bookingDate
            )
            findViewById<TextView>(R.id.tvSource).text = "${ticket.flightSourceName} (${ticket.flightSourceCode})"
            findViewById<TextView>(R.id.tvSourceTime).text = Functions.dateFormatted("dd MMM'' yy HH:mm", sourceTime)
            findViewById<TextView>(R.id.tvDestination).text =
                "${ticket.flightDestinationName} (${ticket.flightDestinationCode})"
            findViewById<TextView>(R.id.tvDestinationTime).text =
                Functions.dateFormatted("dd MMM'' yy HH:mm", destinationTime)
            findViewById<TextView>(R.id.tvDuration).text = getContext().getString(
                R.string.flight_duration, hour.toString(),
                minute.toString()
            )
            // Rows are recycled, so passenger views left from a previously bound ticket are
            // cleared before this ticket's passengers are added.
            findViewById<LinearLayout>(R.id.tablePassengers).removeAllViews()
            for (passenger in ticket.passengers) {
                Log.i("Hello", "${passenger.name} - ${ticket.bookingDate}")
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val view: View = inflater.inflate(
                    R.layout.layout_passenger_ticket,
                    findViewById<LinearLayout>(R.id.tablePassengers), false
                )
                view.findViewById<TextView>(R.id.tvPassengerName).text = passenger.name
                view.findViewById<TextView>(R.id.tvPassengerGender).text = if (passenger.isMale) "Male" else "Female"
                // Non-adult passengers get a Months suffix on their age, so 8 shows as 8 Months,
                // while adults show the number alone.
                view.findViewById<TextView>(R.id.tvPassengerAge).text = passenger.age.toString() +
                        if (passenger.isAdult) "" else " Months"
                findViewById<LinearLayout>(R.id.tablePassengers).addView(view)
            }
            itemView.setOnClickListener {
                // Only the fields a ticket carries are copied, and the remaining fields are filled
                // with zeros and empty text.
                val flight = FlightModel(ticket.flightId, ticket.flightName, ticket.flightSourceName,
                    ticket.flightSourceCode, ticket.flightSourceTime, ticket.flightDestinationName,
                    ticket.flightDestinationCode, ticket.flightDestinationTime, 0, 0,
                    ticket.flightPnr, "", 0.0, 0.0, 0L, 0L, 0)
                context.startActivity<TicketPrintActivity>("flight" to flight, "passengers" to ticket.passengers,
                    "uniqueID" to ticket.uniqueId)
            }
        }
    }
}
