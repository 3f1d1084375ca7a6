/*
 * Runs a flight booking screen. It reads the flight and passenger counts from the launching
 * intent, loads the user and then the wallet from the API, and lists the fares whose final amount
 * decides whether the button pays or books. A nonzero amount asks the API for a transaction and
 * opens PaymentActivity (request 103). When payment returns, the data reloads with automateBooking
 * set, so a zero amount then books on its own. Passenger details are edited in PassengerActivity
 * (request 102) and are checked before any payment or booking starts.
 */
package com.cyvera.mymoneymypower.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.text.Html
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.Gson
import com.cyvera.mymoneymypower.R
import com.cyvera.mymoneymypower.interfaces.Api
import com.cyvera.mymoneymypower.models.FlightModel
import com.cyvera.mymoneymypower.models.PassengerModel
import com.cyvera.mymoneymypower.models.UserModel
import com.cyvera.mymoneymypower.models.WalletModel
import com.cyvera.mymoneymypower.utils.Functions

import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.activity_flight_book.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast

class FlightBookActivity : AppCompatActivity() {

    /**
     * Holds the latest API subscription. refreshData and the booking call overwrite it, and
     * onDestroy disposes whichever one it holds at that moment.
     */
    private var disposable: Disposable?= null
    private var adults = 1
    private var infants = 0
    /**
     * Set to the amount payable by updateData. A value of 0.0 selects booking instead of payment
     * and gives the "Book Now" label.
     */
    private var fare = 0.0
    /**
     * Set when PaymentActivity returns OK, and cleared by updateData the first time it sees fare
     * 0.0.
     */
    private var automateBooking = false
    /**
     * Holds the txnID returned by PaymentActivity, which is sent with the booking. It stays empty
     * when no payment was made.
     */
    private var transactionID = ""

    private lateinit var flight: FlightModel
    private lateinit var user: UserModel
    private lateinit var wallet: WalletModel
    /**
     * Nullable because the PassengerActivity result is a safe cast, which yields null if the extra
     * is missing or has another type.
     */
    private var passengers: ArrayList<PassengerModel>?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_flight_book)

        // The hard cast throws if the "flight" extra is missing. updateTitle, called from
        // setupActionBar below, needs flight already assigned.
        flight = intent.getSerializableExtra("flight") as FlightModel
        adults = intent.getIntExtra("adults", 1)
        infants = intent.getIntExtra("infants", 0)

        passengers = ArrayList()
        // Placeholders have age -1 and an empty name, so validatePassengers fails until real
        // details are entered.
        for (i in 0 until adults) passengers?.add(PassengerModel(-1, "", -1))
        for (i in 0 until infants) passengers?.add(PassengerModel(-1, "", -1, true, false))

        swipeRefreshLayout.setOnRefreshListener { refreshData() }

        layout_passenger.setOnClickListener {
            val intent = Intent(this, PassengerActivity::class.java)
            intent.putExtra("passengers", this.passengers)
            startActivityForResult(intent, 102)
        }

        btnBook.setOnClickListener {
            bookFlight()
        }

        setupActionBar()
        refreshData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            102 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // A missing or mistyped extra replaces the list with null, and
                    // validatePassengers then lets the booking through.
                    passengers = data?.getSerializableExtra("passengers") as? ArrayList<PassengerModel>
                    toast("Passenger's list updated!")
                }
            }
            103 -> {
                if (resultCode == Activity.RESULT_OK) {
                    val tempID = data?.getStringExtra("txnID")
                    // An empty or absent txnID keeps any earlier transactionID.
                    if (tempID != null && tempID.isNotEmpty()) {
                        transactionID = tempID
                    }
                    automateBooking = true
                    refreshData()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
    }

    override fun onBackPressed() {
        // While a request runs the button is disabled, so back is ignored entirely. Otherwise back
        // asks for confirmation before finishing.
        if (btnBook.isEnabled) {
            AlertDialog.Builder(this)
                    .setTitle("Exit Booking")
                    .setMessage("Are you sure?")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Exit") { _, _ -> finish() }
                    .show()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        super.onOptionsItemSelected(item)
        // Returns true for every item, whether or not it is home.
        if (item?.itemId == android.R.id.home) onBackPressed()
        return true
    }

    private fun setupActionBar() {
        // Setup action bar
        toolbar.setNavigationOnClickListener { onBackPressed() }
        updateTitle()
        setSupportActionBar(toolbar)
    }

    private fun refreshData() {
        toggleButton(false)
        swipeRefreshLayout.isRefreshing = true
        layoutBooking.visibility = View.INVISIBLE
        // The user id comes from default preferences and falls back to 0 when it is absent.
        val request = Api.request().user(PreferenceManager.getDefaultSharedPreferences(this).getLong("userID", 0))
        // The wallet is requested only after the user loads, so updateData runs with both lateinit
        // fields assigned. A null result or an error only stops the spinner, leaving the layout
        // invisible and the button disabled.
        disposable = Functions.apiCall(this, request, {
            if (it.result != null) {
                user = it.result!!
                val walletRequest = Api.request().wallet(PreferenceManager.getDefaultSharedPreferences(this).getLong("userID", 0))
                disposable = Functions.apiCall(this, walletRequest, {
                    if (it.result != null) {
                        wallet = it.result!!
                        updateData()
                    } else {
                        swipeRefreshLayout.isRefreshing = false
                    }
                }, {
                    swipeRefreshLayout.isRefreshing = false
                })
            } else {
                swipeRefreshLayout.isRefreshing = false
            }
        }, {
            swipeRefreshLayout.isRefreshing = false
        })
    }

    /**
     * Example: 2 adults at 5000 and 1 infant at 1000 give 11000. An MMMP limit of 200 per adult
     * (400) is capped by a balance of 300, leaving 10700. An agent commission of 50 per adult adds
     * 100, giving 10800. A wallet of 800 brings it to 10000, and the 3% service charge gives
     * 10300.
     */
    private fun updateData() {
        layoutFareDetails.removeAllViews()
        // Calculate total
        var total = (adults * flight.fare) + (infants * flight.fareInfant)

        // Add base fare view
        addViewToLayout("Base Charge", total)

        if (flight.mmmpCashLimit != 0L && wallet.mmmpBalance != 0.0) {
            // Calculate MMMP
            // Subtract from total
            var temp: Double = (adults * flight.mmmpCashLimit).toDouble()
            // The MMMP discount is the smaller of the per-adult limit times adults and the MMMP
            // balance.
            if (wallet.mmmpBalance < temp) temp = wallet.mmmpBalance
            addViewToLayout("MMMP discount", temp)
            total -= temp
        }

        // Commission is added only for user type 1 and counts adults only.
        if (user.type == 1) {
            // Calculate Agent Commission
            // Add to total
            val temp: Double = user.commission * adults
            addViewToLayout("Agent Commission", temp)
            total += temp
        }

        if (wallet.walletBalance != 0.0) {
            // Calculate Wallet Balance
            // Subtract from total
            var temp = wallet.walletBalance
            // The wallet deduction is capped at the running total. When the wallet covers
            // everything, the total becomes exactly 0.
            if (wallet.walletBalance >= total) temp = total
            addViewToLayout("Wallet Balance", temp)
            total -= temp
        }

        // A zero total skips the subtotal and the service charge, so fare stays 0.0 and the button
        // books directly.
        if (total != 0.0) {
            // Add sub total
            addViewToLayout("Sub Total", total)

            // Add service charge
            val temp: Double = (3 * total) / 100
            addViewToLayout("Service Charge", temp)
            total += temp
        }

        // Add total
        addViewToLayout("Amount Payable", total)
        fare = total

        // Make the buttons clickable
        toggleButton(true)

        // Stop loading
        swipeRefreshLayout.isRefreshing = false

        // Make the layout visible
        layoutBooking.visibility = View.VISIBLE

        // This is the automatic booking after payment. The flag is cleared before the click so
        // later refreshes do not book again.
        if (automateBooking && fare == 0.0) {
            automateBooking = false
            btnBook.performClick()
        }
    }

    /**
     * The default label is computed from fare at call time. Calls made before updateData assigns
     * fare show the label for the previous amount.
     */
    private fun toggleButton(isEnabled: Boolean, text: String = if (fare == 0.0) "Book Now" else "Pay Now") {
        btnBook.isEnabled = isEnabled
        btnBook.text = text
    }

    private fun bookFlight() {
        if (!validatePassengers()) {
            // Invalid passengers send the user to the editor through the same click handler
            // instead of booking.
            findViewById<LinearLayout>(R.id.layout_passenger).performClick()
            return
        }

        if (fare > 0) {
            // Initialize payment
            val request = Api.request().transaction(user.id)
            toggleButton(false, "Initializing...")
            Functions.apiCall(this, request,
                    {
                        if (it.result != null) {
                            val bundle = arrayOf(
                                    "user" to user,
                                    "fare" to fare,
                                    "txnID" to it.result
                            )
                            // The payment result comes back through onActivityResult with request
                            // 103.
                            startActivityForResult<PaymentActivity>(103, *bundle)
                        } else {
                            toast("An error occured")
                        }
                        // The button is re-enabled whether or not a transaction id came back.
                        toggleButton(true)
                    }, {
                toggleButton(true)
            })
        } else {
            // Book flight using API
            toggleButton(false, "Booking flight...")
            // Passengers are sent as a Gson JSON string, with the user id read from preferences.
            val request = Api.request().flightBook(
                    PreferenceManager.getDefaultSharedPreferences(this).getLong("userID", 0),
                    flight.id,
                    Gson().toJson(passengers),
                    transactionID
            )
            disposable = Functions.apiCall(this, request, {
                // A refused booking has no unique id: it stays on this screen with the server's reason.
                if (it.result == null) {
                    toast(it.message)
                    toggleButton(true)
                    return@apiCall
                }
                // On success the ticket screen gets the flight, passengers and the returned id,
                // and this screen finishes.
                startActivity<TicketPrintActivity>("flight" to flight,
                        "passengers" to passengers,
                        "uniqueID" to it.result)
                toggleButton(true)
                finish()
            }, {
                toggleButton(true)
            })
        }
    }

    private fun addViewToLayout(name: String, amount: Double) {
        // Inflated with a null parent and then appended to layoutFareDetails, in the order
        // updateData calls it.
        val view = layoutInflater.inflate(R.layout.layout_fare, null)

        val tvName = view.findViewById<TextView>(R.id.tvName)
        tvName.text = name

        val tvFare = view.findViewById<TextView>(R.id.tvFare)
        tvFare.text = Functions.amountRupess(this, amount)

        layoutFareDetails.addView(view)
    }

    /**
     * The title is built as HTML with an arrow, a date reformatted from "yyyy-MM-dd HH:mm:ss", and
     * a pluralized count of adults plus infants. API 24 and up pass FROM_HTML_MODE_COMPACT, while
     * older versions use the single-argument overload.
     */
    private fun updateTitle() {
        tvToolbarTitle.text =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    (Html.fromHtml("<h4>${flight.sourceName} (${flight.sourceCode}) <big><big>\u2192</big></big> ${flight.destinationName}(${flight.destinationCode})</h4>\n<p>${Functions.dateFormatChange("yyyy-MM-dd HH:mm:ss", "dd MMM'' yy", flight.sourceTime)} | ${resources.getQuantityString(R.plurals.passenger_count, adults + infants, (adults + infants).toString())}</p>"
                            , Html.FROM_HTML_MODE_COMPACT))
                else
                    Html.fromHtml("<h4>${flight.sourceName} (${flight.sourceCode}) <big><big>\u2192</big></big> ${flight.destinationName}(${flight.destinationCode})</h4>\n<p>${Functions.dateFormatChange("yyyy-MM-dd HH:mm:ss", "dd MMM'' yy", flight.sourceTime)} | ${resources.getQuantityString(R.plurals.passenger_count, adults + infants, (adults + infants).toString())}</p>"
                    )
    }

    /**
     * Returns true for a null or empty list. It stops at the first passenger with a negative age
     * or an empty name.
     */
    private fun validatePassengers(): Boolean {
        var result = true
        if (passengers != null) {
            for (passenger in passengers!!) {
                if (passenger.age < 0 || passenger.name.isEmpty()) {
                    result = false
                    break
                }
            }
        }
        return result
    }
}
