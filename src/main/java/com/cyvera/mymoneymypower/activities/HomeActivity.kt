/*
 * Runs a flight-search home screen where the user picks a source and destination station, a travel
 * date and passenger counts, then sends them to FlightsActivity as intent extras. onCreate wires
 * the drawer and click listeners, shows today's date and the default passenger count, and loads
 * slider data from the API into an auto-advancing ViewPager. A single Handler drives the slider:
 * the runnable reposts itself every 3 seconds, and it is removed in onPause and onDestroy and
 * posted again in onResume. Drawer and menu entries, apart from share and rate, open LoginActivity
 * unless the "loggedIn" preference is true.
 */
package com.cyvera.mymoneymypower.activities

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

import com.cyvera.mymoneymypower.R
import com.cyvera.mymoneymypower.adapters.SliderAdapter
import com.cyvera.mymoneymypower.interfaces.Api
import com.cyvera.mymoneymypower.utils.Functions

import java.util.Calendar
import java.util.Date

import kotlinx.android.synthetic.main.activity_home.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast

class HomeActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Holds the chosen date as "yyyy-MM-dd"; pickDate parses it back in this form. setDate fills
     * it in onCreate before any click can read it.
     */
    private var date = ""
    /**
     * Ranges from 1 to 10, because the adult spinner stores position + 1 over ten entries.
     */
    private var adults = 1
    /**
     * Ranges from 0 up to the adult count, because the infant spinner offers 0..adults.
     */
    private var infants = 0
    /**
     * The slider index the auto-advance continues from. Both the runnable and manual page changes
     * update it.
     */
    private var currentPage = 0
    private val handler = Handler()
    /**
     * Assigned in selectPassengers before the dialog's listeners or OK button read it.
     */
    private lateinit var dialog: View
    /**
     * Lets the adult spinner ignore its first onItemSelected callback, which fires for the initial
     * selection.
     */
    private var first = true

    // Advances the slider to the next page every 3 seconds
    private val runnable: Runnable = object : Runnable {
        override fun run() {
            // With no adapter yet, nothing is reposted and the chain stops; onResume or
            // refreshData restarts it later.
            viewPager.adapter?.let { adapter ->
                currentPage = (currentPage + 1).rem(adapter.count)
                viewPager.setCurrentItem(currentPage, true)
                handler.postDelayed(this, 3000)
            }
        }
    }


    private fun pickDate() {
        val cal = Calendar.getInstance()
        // Opens the picker on the currently stored date rather than on today.
        cal.time = Functions.dateFromString("yyyy-MM-dd", date)
        Functions.showDatePicker(this, cal, DatePickerDialog.OnDateSetListener { _, year, month, day ->
            val c = Calendar.getInstance()
            c.set(Calendar.YEAR, year)
            c.set(Calendar.MONTH, month)
            c.set(Calendar.DAY_OF_MONTH, day)
            setDate(c.time)
        })
    }

    private fun refreshData() {
        val api = Api.request()
        val apiObservable = api.sliders()
        // The second lambda calls refreshData again, so loading repeats each time
        // Functions.apiCall invokes it.
        Functions.apiCall(this, apiObservable, { response ->
            if (!response.result.isNullOrEmpty()) {
                viewPager.adapter = SliderAdapter(this, response.result)
                viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrollStateChanged(state: Int) {}
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                    override fun onPageSelected(position: Int) {
                        // Removing first keeps a single pending chain. The runnable's own
                        // setCurrentItem also lands here, so it would otherwise be queued twice. A
                        // manual swipe likewise gets a full 3 seconds before the next advance.
                        handler.removeCallbacks(runnable)
                        currentPage = position
                        handler.postDelayed(runnable, 3000)
                    }

                })
                tabDots.setupWithViewPager(viewPager)
                handler.postDelayed(runnable, 3000)
            }
        }, { refreshData() })
    }

    private fun selectPassengers() {
        // A fresh view is inflated each time, so the spinners start from the stored counts rather
        // than an earlier dialog's choices.
        dialog = layoutInflater.inflate(R.layout.layout_passenger_select, null)
        first = true
        dialog.findViewById<Spinner>(R.id.spAdult).adapter =
            ArrayAdapter<Int>(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                Array<Int>(10, init = { it + 1 })
            )
        dialog.findViewById<Spinner>(R.id.spAdult).setSelection(adults - 1)
        dialog.findViewById<Spinner>(R.id.spAdult)
            .setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Rebuilds the infant choices to match the new adult count. Adult position p
                    // means p + 1 adults, so there are p + 2 options: position 2 (3 adults) gives
                    // infants 0..3. The new adapter resets the infant selection to 0.
                    if (!first) {
                        dialog.findViewById<Spinner>(R.id.spInfant).adapter =
                            ArrayAdapter<Int>(
                                this@HomeActivity,
                                android.R.layout.simple_spinner_dropdown_item,
                                Array<Int>(position + 2, init = { it })
                            )
                    }
                    first = false
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            })
        // This first infant list matches the stored adult count. The skipped first callback keeps
        // it, and the setSelection(infants) below, from being replaced.
        dialog.findViewById<Spinner>(R.id.spInfant).adapter = ArrayAdapter<Int>(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            Array<Int>(adults + 1, init = { it })
        )
        dialog.findViewById<Spinner>(R.id.spInfant).setSelection(infants)
        AlertDialog.Builder(this)
            .setView(dialog)
            .setTitle("How Many Passengers?")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Ok", DialogInterface.OnClickListener { _, _ ->
                adults = dialog.findViewById<Spinner>(R.id.spAdult).selectedItemPosition + 1
                infants = dialog.findViewById<Spinner>(R.id.spInfant).selectedItemPosition
                setPassengers()
            }).create().show()
    }

    /**
     * Writes three formats of one date: two for display, and the ISO-style string kept for the
     * picker and the search.
     */
    private fun setDate(time: Date) {
        tvDate.text = Functions.dateFormatted("dd MMM'' yy", time)
        tvDay.text = Functions.dateFormatted("EEEE", time)
        date = Functions.dateFormatted("yyyy-MM-dd", time)
    }

    private fun setPassengers() {
        // Plural resources choose singular or plural wording from each count, shown on two lines.
        tvPassengers.text =
            resources.getQuantityString(R.plurals.passenger_adult, adults, adults) + "\n" +
                    resources.getQuantityString(R.plurals.passenger_infants, infants, infants)
    }

    private fun setupListeners() {
        layoutSource.setOnClickListener {
            // Each of these actions runs 100 ms after the click, through a new Handler on the main
            // thread's looper.
            Handler().postDelayed({
                // Request code 100 marks the source pick and 101 the destination pick;
                // onActivityResult branches on these codes.
                startActivityForResult<StationActivity>(100)
            }, 100)
        }
        layoutDestination.setOnClickListener {
            Handler().postDelayed({
                startActivityForResult<StationActivity>(101)
            }, 100)
        }
        layoutDate.setOnClickListener {
            Handler().postDelayed({
                pickDate()
            }, 100)
        }
        layoutPassengers.setOnClickListener {
            selectPassengers()
        }
        // Swaps both the short code and the full city name, so each side keeps a matching pair.
        fabSwitch.setOnClickListener {
            val source = tvSource.text
            tvSource.text = tvDestination.text
            tvDestination.text = source
            val sourceFull = tvSourceFull.text
            tvSourceFull.text = tvDestinationFull.text
            tvDestinationFull.text = sourceFull
        }
        btnSearchFlights.setOnClickListener {
            // Sends the texts as displayed, so whatever the source and destination fields show is
            // searched, along with the stored date and counts.
            startActivity<FlightsActivity>(
                "source" to tvSourceFull.text.toString(),
                "sourceCode" to tvSource.text.toString(),
                "destination" to tvDestinationFull.text.toString(),
                "destinationCode" to tvDestination.text.toString(),
                "date" to date,
                "adults" to adults,
                "infants" to infants
            )
        }
    }

    private fun setupNavigationAndDrawer() {
        setSupportActionBar(toolbar)
        val toggle = ActionBarDrawerToggle(
            this, drawer_layout, toolbar, R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()
        nav_view.setNavigationItemSelectedListener(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            100, 101 -> {
                if (resultCode == Activity.RESULT_OK) {
                    val code = data?.getStringExtra("code")
                    val city = data?.getStringExtra("city")
                    var picked = false
                    if (requestCode == 100) {
                        // A source is accepted only if its code differs from the destination code
                        // and its city differs from the destination city, ignoring case. A match
                        // on either leaves picked false.
                        if (code != tvDestination.text.toString() && city?.toLowerCase() != tvDestinationFull.text.toString()
                                .toLowerCase()
                        ) {
                            tvSource.text = data?.getStringExtra("code")
                            tvSourceFull.text = data?.getStringExtra("city")
                            picked = true
                        }
                    }
                    if (!picked) {
                        if (requestCode == 101) {
                            if (code != tvSource.text.toString() && city?.toLowerCase() != tvSourceFull.text.toString()
                                    .toLowerCase()
                            ) {
                                tvDestination.text = data?.getStringExtra("code")
                                tvDestinationFull.text = data?.getStringExtra("city")
                                picked = true
                            }
                        }
                    }
                    // Picking the station already on the other side swaps source and destination
                    if (!picked) {
                        // Example: destination shows X and the user picks X as source. The source
                        // is rejected and the swap moves X to source and the old source to
                        // destination.
                        fabSwitch.performClick()
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        when {
            // A back press closes an open drawer first, and leaves the activity only when the
            // drawer is already closed.
            drawer_layout.isDrawerOpen(GravityCompat.START) -> {
                drawer_layout.closeDrawer(GravityCompat.START)
            }
            else -> super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        // The drawer and listeners must be set up after setContentView, because the synthetic view
        // references resolve against that layout.
        setupNavigationAndDrawer()
        setupListeners()
        setDate(Calendar.getInstance().time)
        setPassengers()
        refreshData()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_home, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the slider chain so no callbacks run after the activity is destroyed.
        handler.removeCallbacks(runnable)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Share and rate work without being signed in; every other item passes through the
            // login check below.
            R.id.nav_share -> {
                try {
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_SUBJECT, "My Money My Power")
                    var shareMessage = "\nLet me recommend you this application\n\n"
                    shareMessage =
                        shareMessage + "https://play.google.com/store/apps/details?id=" + packageName + "\n\n"
                    intent.putExtra(Intent.EXTRA_TEXT, shareMessage)
                    startActivity(Intent.createChooser(intent, "Share App"))
                } catch (e: Exception) {
                    toast("An error occurred")
                }
            }
            R.id.nav_rate -> {
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$packageName")
                        )
                    )
                } catch (anfe: ActivityNotFoundException) {
                    toast("Please install Google Play Store to rate the app.")
                }
            }
            else -> {
                val p = PreferenceManager.getDefaultSharedPreferences(this)
                val loggedIn = p.getBoolean("loggedIn", false)
                // When logged out, any of these items opens LoginActivity instead, whichever was
                // tapped.
                if (!loggedIn) {
                    startActivity<LoginActivity>()
                } else {
                    when (item.itemId) {
                        R.id.nav_booking -> {
                            startActivity<TicketsActivity>()
                        }
                        R.id.nav_profile -> {
                            startActivity<ProfileActivity>()
                        }
                        R.id.nav_sign_out -> {
                            AlertDialog.Builder(this)
                                .setTitle("Sign Out")
                                .setMessage("Are you sure?")
                                .setNegativeButton("Cancel", null)
                                .setPositiveButton("Sign Out", DialogInterface.OnClickListener { _, _ ->
                                    val prefs = PreferenceManager.getDefaultSharedPreferences(this)
                                    // Clears both session keys. Later drawer or menu actions then
                                    // see loggedIn as false and route to login.
                                    prefs.edit().remove("loggedIn").remove("userID").apply()
                                    toast("You've been logged out")
                                })
                                .show()
                        }
                        R.id.nav_wallet -> {
                            startActivity<WalletActivity>()
                        }
                    }
                }
            }
        }
        // The drawer closes after every item, including those that only open a dialog.
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        val p = PreferenceManager.getDefaultSharedPreferences(this)
        val loggedIn = p.getBoolean("loggedIn", false)
        // When logged out, every options item, even one not listed below, opens LoginActivity.
        // Returning true marks each item as handled.
        if (!loggedIn) {
            startActivity<LoginActivity>()
        } else {
            when (item.itemId) {
                R.id.menu_wallet -> {
                    startActivity<WalletActivity>()
                }
                R.id.menu_profile -> {
                    startActivity<ProfileActivity>()
                }
            }
        }
        return true
    }

    override fun onPause() {
        super.onPause()
        // Pausing stops the auto-advance while the screen is hidden.
        handler.removeCallbacks(runnable)
    }

    override fun onResume() {
        super.onResume()
        // Restarts the chain; if the slider has no adapter yet, the first run does nothing and
        // does not repost.
        handler.postDelayed(runnable, 3000)
    }

}
