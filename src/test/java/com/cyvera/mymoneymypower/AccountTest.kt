/*
 * Drives the ticket list, ticket print, wallet and profile screens against the per-test server
 * from AppTest. Bookings are made straight through the API with blocking calls, then the screens
 * are opened and their views read. The pull helper reaches the SwipeRefreshLayout's private
 * listener by reflection, since a test cannot swipe, and it would throw NoSuchFieldException if
 * the support library renamed that field.
 */
package com.cyvera.mymoneymypower

import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.widget.Button
import android.widget.LinearLayout
import android.webkit.WebView
import android.widget.TextView

import com.cyvera.mymoneymypower.activities.HomeActivity
import com.cyvera.mymoneymypower.activities.ProfileActivity
import com.cyvera.mymoneymypower.activities.TicketPrintActivity
import com.cyvera.mymoneymypower.activities.TicketsActivity
import com.cyvera.mymoneymypower.activities.WalletActivity
import com.cyvera.mymoneymypower.interfaces.Api
import com.cyvera.mymoneymypower.models.PassengerModel
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_profile.*
import kotlinx.android.synthetic.main.activity_wallet.*
import kotlinx.android.synthetic.main.row_mmmp.view.*

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

class AccountTest : AppTest() {

    /** Pulls the list down, as a swipe would. */
    private fun pull(layout: SwipeRefreshLayout) = (SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        .apply { isAccessible = true }.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    /** Books today's IndiGo flight for the plain user that many times, each for one adult and one infant. */
    private fun bookings(count: Int) {
        val api = Api.request()
        // Funds user 1's wallet with 100000 by sending the server a payment notice for a fresh
        // transaction ID, so the bookings below can go through with an empty transaction ID.
        server.paymentNotice(api.transaction(1).blockingFirst()!!.result!!, 100000.0)
        val flight = flight("IndiGo 6E 2175")
        repeat(count) {
            // The second passenger, with its last two flags false, is the one the ticket list
            // later shows as "8 Months".
            val passengers = listOf(PassengerModel(1, "Ravi $it", 34), PassengerModel(2, "Mini", 8, false, false))
            api.flightBook(1, flight.id, Gson().toJson(passengers), "").blockingFirst()
        }
    }

    @Test
    fun bookingsComeInPagesAndPullStartsAgain() {
        signIn(1)
        // 17 bookings fill more than one page: the first load shows 15, and the other two come
        // after scrolling to the last row.
        bookings(17)
        val tickets = open<TicketsActivity>()
        val list = tickets.findViewById<RecyclerView>(R.id.rvTickets)
        assertEquals(15, list.adapter!!.itemCount)
        list.scrollToPosition(14)
        // Moves the main looper a second ahead before counting again.
        idle(1)
        assertEquals(17, list.adapter!!.itemCount)

        bookings(1)
        pull(tickets.findViewById(R.id.swipeRefreshLayout))
        idle()
        // The refresh starts over from the first page, so 18 bookings show as 15 again.
        assertEquals(15, list.adapter!!.itemCount)
        // Row 0 is the booking just added; its first passenger's name ends in 0 because each
        // bookings call counts afresh.
        val newest = list.row(0)
        assertEquals("Ravi 0", newest.findViewById<LinearLayout>(R.id.tablePassengers).getChildAt(0)
            .findViewById<TextView>(R.id.tvPassengerName).text)
        assertEquals("8 Months", newest.findViewById<LinearLayout>(R.id.tablePassengers).getChildAt(1)
            .findViewById<TextView>(R.id.tvPassengerAge).text)
    }

    /** A WebView whose pages load, as a device's would; it keeps the last one made. */
    @Implements(WebView::class)
    class LoadingWebView : ShadowWebView() {
        init {
            performSuccessfulPageLoadClientCallbacks()
            last = this
        }

        companion object {
            /**
             * Shared across tests and overwritten by each new WebView; read after idle to see what
             * the print button loaded.
             */
            var last: LoadingWebView? = null
        }
    }

    @Test
    @Config(shadows = [LoadingWebView::class])
    fun ticketShowsItsDetailsAndPrintsTheServersPage() {
        signIn(1)
        bookings(1)
        val tickets = open<TicketsActivity>()
        tickets.findViewById<RecyclerView>(R.id.rvTickets).row(0).performClick()
        val ticket = next<TicketPrintActivity>(tickets)
        assertEquals("PNR: ${server.tickets[0].flight.pnr}", ticket.findViewById<TextView>(R.id.tvPnr).text)
        assertEquals("Passengers: 2", ticket.findViewById<TextView>(R.id.tvPassengers).text)

        val print = ticket.findViewById<Button>(R.id.btnPrintTicket)
        print.performClick()
        // The label changes at once, before the looper runs, and is back to "Print Ticket" only
        // after idle.
        assertEquals("Generating Ticket...", print.text)
        idle()
        assertTrue(LoadingWebView.last!!.lastLoadDataWithBaseURL.data.contains("<td>Ravi 0</td><td>34 Years</td>"))
        assertEquals("Print Ticket", print.text)
    }

    @Test
    fun walletShowsBalancesAndWhichCreditsHaveExpired() {
        signIn(2)
        val wallet = open<WalletActivity>()
        assertEquals("₹ 0.00 ₹ 700.00", "${wallet.tvWalletBalance.text} ${wallet.tvMMMPBalance.text}")
        val expiries = (0 until 3).map { wallet.rvMMMPs.row(it).tvExpiry.text.toString() }
        // Only the third credit has expired and reads "Expired"; the others give a validity date.
        assertEquals(listOf(true, true, false), expiries.map { it.startsWith("Valid till ") })
        assertEquals("Expired", expiries[2])
    }

    @Test
    fun profileShowsTheSignedInUser() {
        signIn(2)
        val home = open<HomeActivity>()
        // Reaches the profile through the home screen's menu rather than starting it directly.
        shadowOf(home).clickMenuItem(R.id.menu_profile)
        val profile = next<ProfileActivity>(home)
        assertEquals("Priya Travels agent@example.com Agent", "${profile.tvName.text} ${profile.tvEmail.text} ${profile.tvType.text}")
    }
}
