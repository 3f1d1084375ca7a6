/*
 * Walks a booking through FlightBookActivity: the fare rows for each kind of user, the passenger
 * screen, the payment screen and the final booking on the server. Robolectric does not run a
 * started activity by itself, so screens started for a result are built from the captured intent,
 * worked by the test, and their result fed back by hand.
 */
package com.cyvera.mymoneymypower

import android.content.Intent
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView

import com.cyvera.mymoneymypower.activities.FlightBookActivity
import com.cyvera.mymoneymypower.activities.PassengerActivity
import com.cyvera.mymoneymypower.activities.PaymentActivity
import com.cyvera.mymoneymypower.activities.TicketPrintActivity
import com.cyvera.mymoneymypower.interfaces.Api
import com.cyvera.mymoneymypower.models.PassengerModel
import com.google.gson.Gson

import gateway.PaymentGateway

import kotlinx.android.synthetic.main.activity_flight_book.*
import kotlinx.android.synthetic.main.activity_passenger.*

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class BookTest : AppTest() {

    private fun book(adults: Int, infants: Int) = open<FlightBookActivity>(
        Intent(RuntimeEnvironment.getApplication(), FlightBookActivity::class.java)
            .putExtra("flight", flight("IndiGo 6E 2175")).putExtra("adults", adults).putExtra("infants", infants))

    /**
     * Each fare row reads as name then amount, joined with commas, so a whole breakdown is checked
     * as one string.
     */
    private fun fares(book: FlightBookActivity) = (0 until book.layoutFareDetails.childCount).joinToString(", ") {
        val row = book.layoutFareDetails.getChildAt(it)
        "${row.findViewById<TextView>(R.id.tvName).text} ${row.findViewById<TextView>(R.id.tvFare).text}"
    }

    /** Taps the button, which opens the screen started for a result, and hands its result back. */
    private fun <T : android.app.Activity> tapThrough(book: FlightBookActivity, screen: Class<T>, use: (T) -> Unit = {}) {
        book.btnBook.performClick()
        idle()
        // A tap that started nothing for a result leaves this null, and the next line fails.
        val request = shadowOf(book).nextStartedActivityForResult
        assertEquals(screen.name, request.intent.component!!.className)
        val activity = org.robolectric.Robolectric.buildActivity(screen, request.intent).setup().get()
        use(activity)
        assertTrue(activity.isFinishing)
        // Calls the booking screen's onActivityResult with the code and intent the finished screen
        // set.
        shadowOf(book).receiveResult(request.intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        idle()
    }

    private fun enterPassengers(book: FlightBookActivity, vararg details: String) = tapThrough(book, PassengerActivity::class.java) {
        details.forEachIndexed { i, detail ->
            val (name, age, gender) = detail.split(" ")
            val row = it.layoutPassengers.getChildAt(i)
            row.findViewById<EditText>(R.id.etName).setText(name)
            row.findViewById<EditText>(R.id.etAge).setText(age)
            row.findViewById<RadioButton>(if (gender == "M") R.id.rbMale else R.id.rbFemale).isChecked = true
        }
        it.btnSave.performClick()
    }

    @Test
    fun walletCoversTheFareAndBookNowOpensTheTicket() {
        signIn(1)
        val book = book(1, 1)
        // The base charge of 5,400.00 is this flight's adult fare of 4,200.00 plus its infant fare
        // of 1,200.00, as FlightsTest reads them off its row; the wallet covers all of it, so
        // nothing is payable.
        assertEquals("Base Charge ₹ 5,400.00, Wallet Balance ₹ 5,400.00, Amount Payable ₹ 0.00", fares(book))
        assertEquals("Book Now", book.btnBook.text)

        // Blank passengers open their screen first.
        enterPassengers(book, "Ravi 34 M", "Mini 8 F")
        book.btnBook.performClick()
        idle()
        val ticket = server.tickets.single()
        // Each passenger reads as name, age, isMale, isAdult; the second is a female infant of 8
        // months.
        assertEquals("Ravi 34 true true, Mini 8 false false",
            ticket.passengers.joinToString(", ") { "${it.name} ${it.age} ${it.isMale} ${it.isAdult}" })
        // After booking, the screen opens the ticket for the new booking's unique ID and closes
        // itself.
        val print = shadowOf(book).nextStartedActivity
        assertEquals(TicketPrintActivity::class.java.name, print.component!!.className)
        assertEquals(ticket.uniqueId, print.getStringExtra("uniqueID"))
        assertTrue(book.isFinishing)
    }

    @Test
    fun agentPaysTheRestAndThePaidBookingRunsByItself() {
        signIn(2)
        val book = book(1, 0)
        // User 2 is the agent, whose wallet shows ₹ 0.00 in AccountTest, so the whole ₹ 4,274.50
        // stays payable.
        assertEquals("Base Charge ₹ 4,200.00, MMMP discount ₹ 200.00, Agent Commission ₹ 150.00, " +
            "Sub Total ₹ 4,150.00, Service Charge ₹ 124.50, Amount Payable ₹ 4,274.50", fares(book))
        enterPassengers(book, "Priya 40 F")
        assertEquals("Pay Now", book.btnBook.text)

        // PaymentGateway.paid is still false here, so the payment fails and nothing is booked.
        tapThrough(book, PaymentActivity::class.java)
        assertEquals("Payment not completed", ShadowToast.getTextOfLatestToast())
        assertEquals("Pay Now", book.btnBook.text)
        assertTrue(server.tickets.isEmpty())

        PaymentGateway.paid = true
        var transactionID = ""
        // The notice goes out while the payment screen is in hand, before its result reaches the
        // booking screen, so the credit is already there when the booking is sent.
        tapThrough(book, PaymentActivity::class.java) {
            // The gateway's notice credits the wallet with what was paid.
            transactionID = it.intent.getStringExtra("txnID")!!
            server.paymentNotice(transactionID, it.intent.getDoubleExtra("fare", 0.0))
        }
        // The booking carries the payment's transaction ID, and the ticket screen opens without
        // another tap.
        assertEquals(transactionID, server.tickets.single().transactionId)
        assertEquals(TicketPrintActivity::class.java.name, shadowOf(book).nextStartedActivity.component!!.className)
    }

    @Test
    fun answersWithoutAResultNeitherHangNorBook() {
        // A user the server doesn't know: the loading stops.
        signIn(9)
        assertFalse(book(1, 0).swipeRefreshLayout.isRefreshing)

        signIn(1)
        val book = book(1, 0)
        enterPassengers(book, "Ravi 34 M")
        // The wallet is spent elsewhere before Book Now: the server refuses, and the screen stays.
        Api.request().flightBook(1, flight("IndiGo 6E 2175").id, Gson().toJson(List(4) { PassengerModel(it, "Ravi", 34) }), "").blockingFirst()
        book.btnBook.performClick()
        idle()
        assertEquals("Insufficient wallet balance", ShadowToast.getTextOfLatestToast())
        // A refused booking leaves the button usable and the screen open, so the user can try
        // again.
        assertTrue(book.btnBook.isEnabled && !book.isFinishing)
    }
}
