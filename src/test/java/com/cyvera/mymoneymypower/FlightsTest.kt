/*
 * Checks the flight search screen: the toolbar title, the order and details of the listed flights,
 * the message for an empty route, a date change through the picker, and which screen a tapped
 * flight opens. search always asks for two adults and one infant on today's date, in the
 * yyyy-MM-dd form the screen receives.
 */
package com.cyvera.mymoneymypower

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View

import com.cyvera.mymoneymypower.activities.FlightBookActivity
import com.cyvera.mymoneymypower.activities.FlightsActivity
import com.cyvera.mymoneymypower.activities.LoginActivity
import com.cyvera.mymoneymypower.models.FlightModel

import java.text.SimpleDateFormat
import java.util.Calendar

import kotlinx.android.synthetic.main.activity_flights.*
import kotlinx.android.synthetic.main.row_flight.view.*

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class FlightsTest : AppTest() {

    private fun search(from: String, fromCode: String, to: String, toCode: String) = open<FlightsActivity>(
        Intent(RuntimeEnvironment.getApplication(), FlightsActivity::class.java)
            .putExtra("source", from).putExtra("sourceCode", fromCode)
            .putExtra("destination", to).putExtra("destinationCode", toCode)
            .putExtra("date", SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().time))
            .putExtra("adults", 2).putExtra("infants", 1))

    @Test
    fun flightsAreListedByFareWithTheirDetails() {
        val flights = search("Delhi", "DEL", "Mumbai", "BOM")
        assertTrue(flights.tvToolbarTitle.text.contains("Delhi (DEL) → Mumbai (BOM)"))
        // Two adults plus one infant make the 3 passengers in the title.
        assertTrue(flights.tvToolbarTitle.text.contains("| 3 Passengers"))

        val rows = (0 until flights.rvFlights.adapter!!.itemCount).map { flights.rvFlights.row(it) }
        assertEquals(listOf("IndiGo 6E 2175", "Air India AI 865", "Vistara UK 955"), rows.map { it.tvName.text.toString() })
        val first = rows[0]
        // One row's time span, duration, seats and both fares, joined with " | " to compare in one
        // string.
        assertEquals("10:30:00 - 12:45:00 | 2 h 15 m | 40 seats left | Adult ₹ 4,200.00 | Infant ₹ 1,200.00",
            listOf(first.tvTime, first.tvDuration, first.tvSeats, first.tvPriceAdult, first.tvPriceInfant).joinToString(" | ") { it.text })
        // Cashback shows only where there is some.
        assertEquals(View.GONE, first.tvDiscount.visibility)
        assertEquals(View.VISIBLE, rows[1].ivCash.visibility)
        assertEquals("₹ 200.00", rows[1].tvDiscount.text.toString())

        // Signed out, a flight opens the login screen.
        rows[0].performClick()
        // With no signIn call the preferences hold no signed-in user, so the tap goes to
        // LoginActivity instead of the booking.
        assertEquals(LoginActivity::class.java.name, shadowOf(flights).nextStartedActivity.component!!.className)
    }

    @Test
    fun routeWithoutFlightsSaysSo() {
        val flights = search("Kolkata", "CCU", "Hyderabad", "HYD")
        assertEquals("No flights found", ShadowToast.getTextOfLatestToast())
        // No adapter is ever set when the route has no flights, not even an empty one.
        assertNull(flights.rvFlights.adapter)
    }

    @Test
    fun dateChangeReloadsAndAFlightOpensTheBooking() {
        signIn(1)
        val flights = search("Delhi", "DEL", "Mumbai", "BOM")
        // add, unlike roll, carries over month and year ends, so tomorrow is right on a month's
        // last day too.
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        shadowOf(flights).clickMenuItem(R.id.menu_date_change)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH))
        // Pressing OK is what fires the date listener; updateDate alone only moves the picker.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // In SimpleDateFormat two single quotes make one literal apostrophe, so the title's date
        // reads day, short month, apostrophe, two-digit year.
        assertTrue(flights.tvToolbarTitle.text.contains(SimpleDateFormat("dd MMM'' yy").format(tomorrow.time)))

        flights.rvFlights.row(0).performClick()
        val book = shadowOf(flights).nextStartedActivity
        assertEquals(FlightBookActivity::class.java.name, book.component!!.className)
        val flight = book.getSerializableExtra("flight") as FlightModel
        // The tapped flight comes from the reloaded list, so its departure falls on tomorrow's
        // date.
        assertTrue(flight.sourceTime.startsWith(SimpleDateFormat("yyyy-MM-dd").format(tomorrow.time)))
        // The passenger counts from the search carry on to the booking screen.
        assertEquals(2, book.getIntExtra("adults", 0))
    }
}
