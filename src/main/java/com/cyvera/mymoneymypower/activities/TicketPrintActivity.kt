/*
 * Shows one booked flight passed in through the launching Intent and, on request, fetches the
 * ticket HTML from the API and sends it to the Android print framework. onCreate reads the flight,
 * passengers and uniqueID extras and fills the labels through updateData. A click on the print
 * button runs printTicket. printTicket disables the button, renders the returned HTML in an
 * off-screen WebView and hands the WebView's print adapter to PrintManager once the page has
 * loaded. Every outcome that the shown code handles calls toggleButton(true), which restores the
 * button's label and enabled state.
 */
package com.cyvera.mymoneymypower.activities

import android.content.Context
import android.os.Bundle
import android.preference.PreferenceManager
import android.print.PrintAttributes
import android.print.PrintManager
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.cyvera.mymoneymypower.R
import com.cyvera.mymoneymypower.interfaces.Api
import com.cyvera.mymoneymypower.models.FlightModel
import com.cyvera.mymoneymypower.models.PassengerModel
import com.cyvera.mymoneymypower.utils.Functions

class TicketPrintActivity : AppCompatActivity() {
    /**
     * This is null when the "passengers" extra is missing or is not an ArrayList, because onCreate
     * reads it with a safe cast.
     */
    private var passengers: ArrayList<PassengerModel>? = arrayListOf()
    private lateinit var flight: FlightModel
    /**
     * The uniqueID from the launching Intent is sent with the user and flight ids to identify
     * which ticket to print.
     */
    private lateinit var uniqueID: String

    private fun printTicket() {
        // The button stays disabled until a callback below re-enables it, so repeated taps cannot
        // start parallel print jobs.
        toggleButton(false)

        // API call
        Api.request().ticketPrint(
            PreferenceManager.getDefaultSharedPreferences(this).getLong("userID", 0),
            flight.id,
            uniqueID
        ).let {
            Functions.apiCall(this, it,
                { apiModel ->
                    if (apiModel.result != null) {
                        // This is a nullable var so that the error and finish callbacks can clear
                        // it, and later callbacks can tell that printing is already handled. The
                        // WebView is never attached to the layout and is only used to lay out the
                        // HTML for printing.
                        var webView: WebView? = WebView(this@TicketPrintActivity)
                        webView?.loadDataWithBaseURL(null, apiModel.result, "text/html", "UTF-8", null)
                        webView?.webViewClient = object: WebViewClient() {
                            override fun onPageFinished(view: WebView?, url: String?) {
                                super.onPageFinished(view, url)
                                // A load error has already dropped the WebView: nothing to print.
                                if (webView == null) return

                                // The print dialog gets the WebView's adapter and A4 as the preset
                                // media size. The button is re-enabled as soon as the job is
                                // handed over, not when printing ends.
                                val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
                                val documentName = "${getString(R.string.app_name)} Document"
                                printManager.print(
                                    documentName,
                                    webView?.createPrintDocumentAdapter(documentName),
                                    PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build()
                                )

                                toggleButton(true)

                                webView = null
                            }
                            // After a load error the toast shows, the button is re-enabled, and
                            // dropping the WebView makes any later onPageFinished return early.
                            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                                super.onReceivedError(view, request, error)
                                Toast.makeText(this@TicketPrintActivity, "Error occured", Toast.LENGTH_SHORT).show()
                                toggleButton(true)

                                webView = null
                            }
                            // Returning false lets the WebView load any navigated URL itself
                            // instead of passing it to another app.
                            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                                return false
                            }
                        }
                    } else {
                        // A response with no result produces a toast and no printing.
                        Toast.makeText(this, "An error occurred", Toast.LENGTH_SHORT).show()

                        toggleButton(true)
                    }
                },
                {
                    // The other callback passed to Functions.apiCall also restores the button, so
                    // the screen is not left on "Generating Ticket...".
                    toggleButton(true)
                }
            )
        }
    }

    /**
     * Both the label and the enabled state come from the one flag, which keeps them in step.
     */
    private fun toggleButton(enable: Boolean) {
        findViewById<Button>(R.id.btnPrintTicket).text = if (enable) "Print Ticket" else "Generating Ticket..."
        findViewById<Button>(R.id.btnPrintTicket).isEnabled = enable
    }

    private fun updateData() {
        findViewById<TextView>(R.id.tvPnr).text = "PNR: ${flight.pnr}"
        findViewById<TextView>(R.id.tvFlightName).text = "Flight: ${flight.name}"
        findViewById<TextView>(R.id.tvSource).text = flight.sourceName
        findViewById<TextView>(R.id.tvDestination).text = flight.destinationName
        findViewById<TextView>(R.id.tvSourceTime).text = Functions.dateFormatChange("yyyy-MM-dd HH:mm:ss", "dd MMM'' yy HH:mm", flight.sourceTime)
        findViewById<TextView>(R.id.tvDestinationTime).text = Functions.dateFormatChange("yyyy-MM-dd HH:mm:ss", "dd MMM'' yy HH:mm", flight.destinationTime)
        // If passengers is null, the string template shows "Passengers: null" instead of a count.
        findViewById<TextView>(R.id.tvPassengers).text = "Passengers: ${passengers?.size}"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ticket_print)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The "flight" extra is cast without a safe cast, so a missing or wrong-typed extra throws
        // here. This must run before updateData, which reads the lateinit flight.
        flight = intent.getSerializableExtra("flight") as FlightModel
        passengers = intent.getSerializableExtra("passengers") as? ArrayList<PassengerModel>
        uniqueID = intent.getStringExtra("uniqueID")

        updateData()

        findViewById<Button>(R.id.btnPrintTicket).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                printTicket()
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        super.onOptionsItemSelected(item)

        when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }

        // The method always reports the item as handled, even for ids other than home.
        return true
    }
}
