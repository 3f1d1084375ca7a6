/*
 * Shows flights for a route, date and passenger count passed in the starting intent.
 * fetchIntentData fills the lateinit fields. Only after that can updateTitle build the toolbar
 * title and refreshData request flights through Functions.apiCall. Results go into rvFlights
 * through a new FlightAdapter, and the swipe-refresh spinner doubles as the "loading" flag.
 * Pull-to-refresh and the date menu item both call refreshData again. The latest request's
 * Disposable is kept so onDestroy can dispose it.
 */
package com.cyvera.mymoneymypower.activities

import android.app.DatePickerDialog
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.text.Html
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import com.cyvera.mymoneymypower.R
import com.cyvera.mymoneymypower.adapters.FlightAdapter
import com.cyvera.mymoneymypower.interfaces.Api
import com.cyvera.mymoneymypower.models.ApiModel
import com.cyvera.mymoneymypower.models.FlightModel
import com.cyvera.mymoneymypower.utils.Functions

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import java.util.Calendar

import kotlinx.android.synthetic.main.activity_flights.*

class FlightsActivity : AppCompatActivity() {

    // this will hold reference of current request
    private var disposable: Disposable? = null

    // this will hold date to search flights
    private lateinit var date: String

    // source and destination names with their codes
    private lateinit var source: String
    private lateinit var sourceCode: String
    private lateinit var destination: String
    private lateinit var destinationCode: String

    // this will hold adults and infants counts
    var adults: Int = 1
    // Defaults are 1 adult and 0 infants when the extras are missing; the title counts both, but
    // only adults is sent with the request.
    var infants: Int = 0

    /**
     * Fetch data from starting intent
     */
    private fun fetchIntentData() {
        source = intent.getStringExtra("source")
        sourceCode = intent.getStringExtra("sourceCode")
        destination = intent.getStringExtra("destination")
        destinationCode = intent.getStringExtra("destinationCode")
        adults = intent.getIntExtra("adults", 1)
        infants = intent.getIntExtra("infants", 0)
        // Must be "yyyy-MM-dd", the pattern that pickDate and updateTitle parse and that pickDate
        // writes back.
        date = intent.getStringExtra("date")
    }
    
    /**
     * Open date picker for changing date of flights
     */
    private fun pickDate() {
        val c = Calendar.getInstance()
        // Opens the picker on the current search date rather than today.
        c.time = Functions.dateFromString("yyyy-MM-dd", date)
        Functions.showDatePicker(this, c, DatePickerDialog.OnDateSetListener{ _, year, month, day ->
            val dateCalendar = Calendar.getInstance()
            dateCalendar.set(Calendar.YEAR, year)
            // The picker's month is zero-based, e.g. 2 for March, which matches Calendar.MONTH, so
            // it is passed as is.
            dateCalendar.set(Calendar.MONTH, month)
            dateCalendar.set(Calendar.DAY_OF_MONTH, day)
            date = Functions.dateFormatted("yyyy-MM-dd", dateCalendar.time)
            // The title is updated before reloading so the toolbar shows the new date while the
            // request runs.
            updateTitle()
            refreshData()
        })
    }

    /**
     * Refresh data and load flights
     */
    private fun refreshData() {
        // show loader
        srl.isRefreshing = true

        // clear all items
        rvFlights.adapter = null
        Log.d(javaClass.simpleName, "$source, $sourceCode | $destination, $destinationCode | $date | ${adults + infants}")
        // Places are sent as "name, code" strings; the passenger count sent is adults only.
        val observable: Observable<ApiModel<ArrayList<FlightModel>>?> = Api.request()
                .flights("$source, $sourceCode", "$destination, $destinationCode", date, adults)

        // request flights
        disposable = Functions.apiCall(this@FlightsActivity, observable, { apiModel ->
            Log.i(javaClass.simpleName, apiModel.toString()) // request Log
            // Covers both a null result and an empty list; the adapter stays null from the clear
            // above, so the list shows nothing.
            if(apiModel.result.isNullOrEmpty()) {
                Toast.makeText(this@FlightsActivity, "No flights found", Toast.LENGTH_SHORT).show()
            }
            else {
                // add list to adapter
                rvFlights.adapter = FlightAdapter(apiModel.result)
            }
            // hide loader
            srl.isRefreshing = false
        }, {
            // hide loader
            srl.isRefreshing = false
        })
    }

    /**
     * Setup action bar of activity
     */
    private fun setupActionBar() {
        // connect toolbar
        toolbar.setNavigationOnClickListener { _ -> onBackPressed() }
        // The title goes into the custom tvToolbarTitle view. For example, 2 adults and 1 infant
        // picks the plural for 3 and formats it with "3".
        updateTitle()
        setSupportActionBar(toolbar)
    }

    /**
     * update title of action bar
     */
    private fun updateTitle() {
        // update titles
        val title = "<h4>$source ($sourceCode)" +
                " <big><big>→</big></big> $destination ($destinationCode)</h4>\n" +
                "<p>${Functions.dateFormatChange("yyyy-MM-dd", "dd MMM'' yy", date)} | " +
                "${resources.getQuantityString(R.plurals.passenger_count, adults + infants, "${adults + infants}")}</p>"
        // The flags overload exists only from API 24; older versions use the one-argument form.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ){
            tvToolbarTitle.text = Html.fromHtml(title, Html.FROM_HTML_MODE_COMPACT)
        } else {
            @Suppress("DEPRECATION")
            tvToolbarTitle.text = Html.fromHtml(title)
        }

    }

    // fetchIntentData must run before setupActionBar, because updateTitle reads the lateinit
    // fields and would throw if they were unset.
    override fun onCreate(savedInstanceState: Bundle?) {
        // base class
        super.onCreate(savedInstanceState)
        // first fetch data then setup layout
        fetchIntentData()
        // inflate layout
        setContentView(R.layout.activity_flights)
        // setup action bar
        setupActionBar()


        // setup container
        srl.setOnRefreshListener {
            // Reloads with the current date, including one changed through the picker.
            refreshData()
        }
        rvFlights.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        // load data
        refreshData()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_flight_list, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()

        // dispose disposable call if not disposed
        if(disposable != null && disposable?.isDisposed == false) {
            // Only the most recent request is disposed, since each refreshData call overwrites
            // disposable.
            disposable?.dispose()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item?.itemId
        when(id) {
            android.R.id.home -> onBackPressed()
            // Ignored while a load is showing, so a date change cannot start a second request on
            // top of the first.
            R.id.menu_date_change -> if(!srl.isRefreshing) {
                pickDate()
            }
        }
        // Handled items still fall through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item)
    }

}
