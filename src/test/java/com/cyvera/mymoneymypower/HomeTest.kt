/*
 * Robolectric tests of the home screen that open HomeActivity through the AppTest helpers, drive
 * its views, dialogs and navigation items, and move the main looper on with idle before checking
 * what changed. Results show up in the text views, in the intents Home starts, and in the shared
 * preferences. Picking a station is a full round trip: Home starts StationActivity for a result,
 * the test opens that activity with the same intent and taps a row, then hands the result back to
 * Home with receiveResult.
 */
package com.cyvera.mymoneymypower

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.widget.Spinner

import com.cyvera.mymoneymypower.activities.FlightsActivity
import com.cyvera.mymoneymypower.activities.HomeActivity
import com.cyvera.mymoneymypower.activities.LoginActivity
import com.cyvera.mymoneymypower.activities.StationActivity

import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.android.synthetic.main.activity_home.*
import kotlinx.android.synthetic.main.activity_station.*

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class HomeTest : AppTest() {

    @Test
    fun homeShowsTodayPassengersAndRotatingSlides() {
        val home = open<HomeActivity>()
        // The expected date and weekday are built from the current clock with the same patterns
        // Home is checked against, so the test does not depend on the day it runs.
        assertEquals(SimpleDateFormat("dd MMM'' yy").format(Date()), home.tvDate.text.toString())
        assertEquals(SimpleDateFormat("EEEE").format(Date()), home.tvDay.text.toString())
        assertEquals("1 Adult\n0 Infants", home.tvPassengers.text.toString())

        // The pager holds three slides and starts on the first; after idle(3) it has moved on
        // exactly one.
        assertEquals(3, home.viewPager.adapter!!.count)
        assertEquals(0, home.viewPager.currentItem)
        idle(3)
        assertEquals(1, home.viewPager.currentItem)
    }

    /** Taps a side, picks the first station left by the query on StationActivity and hands it to Home. */
    private fun pick(home: HomeActivity, side: android.view.View, query: String, count: Int) {
        side.performClick()
        idle(1)
        // This intent is used twice: once to open StationActivity with the extras Home gave it,
        // and once in receiveResult to match the result to Home's request.
        val request = shadowOf(home).nextStartedActivityForResult
        val stations = open<StationActivity>(request.intent)
        // Before any query six stations are listed; count is the number left after typing, so
        // every pick also checks the filter.
        assertEquals(6, stations.rvStations.adapter!!.itemCount)
        stations.etSearch.setText(query)
        assertEquals(count, stations.rvStations.adapter!!.itemCount)
        stations.rvStations.row(0).performClick()
        assertTrue(stations.isFinishing)
        // StationActivity's result code and intent are delivered to Home as if it had returned,
        // which fills in the side that was tapped.
        shadowOf(home).receiveResult(request.intent, shadowOf(stations).resultCode, shadowOf(stations).resultIntent)
    }

    @Test
    fun stationsArePickedFilteredAndSwapped() {
        val home = open<HomeActivity>()
        // "Hyd" leaves one station and "a" leaves five, and the first row of each becomes the
        // source and the destination, HYD and BLR.
        pick(home, home.layoutSource, "Hyd", 1)
        pick(home, home.layoutDestination, "a", 5)
        assertEquals("HYD Hyderabad BLR Bengaluru",
            listOf(home.tvSource, home.tvSourceFull, home.tvDestination, home.tvDestinationFull).joinToString(" ") { it.text })

        // Picking the other side's station swaps the two.
        pick(home, home.layoutSource, "blr", 1)
        assertEquals("BLR HYD", "${home.tvSource.text} ${home.tvDestination.text}")
        // The switch button swaps the sides again, so the source goes back to HYD with its full
        // name.
        home.fabSwitch.performClick()
        assertEquals("HYD Hyderabad", "${home.tvSource.text} ${home.tvSourceFull.text}")
    }

    @Test
    fun dateAndPassengersGoToTheSearch() {
        val home = open<HomeActivity>()
        home.layoutDate.performClick()
        idle(1)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog counts months from zero, so 2 is March and the chosen date is 5 March
        // 2030, a Tuesday.
        picker.updateDate(2030, 2, 5)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // With the pattern dd MMM'' yy that date reads "05 Mar' 30".
        assertEquals("05 Mar' 30 Tuesday", "${home.tvDate.text} ${home.tvDay.text}")

        home.layoutPassengers.performClick()
        idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val adults = dialog.findViewById<Spinner>(R.id.spAdult)
        val infants = dialog.findViewById<Spinner>(R.id.spInfant)
        // One adult is selected at the start, so the infant spinner offers two choices, 0 and 1.
        assertEquals(10, adults.adapter.count)
        assertEquals(2, infants.adapter.count)
        // Adult positions begin at one adult, so position 2 means three adults.
        adults.setSelection(2)
        idle()
        // Infants run from 0 to the adults chosen.
        assertEquals(4, infants.adapter.count)
        // Position 3 means three infants, the most that three adults allow.
        infants.setSelection(3)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("3 Adults\n3 Infants", home.tvPassengers.text.toString())

        home.btnSearchFlights.performClick()
        val search = shadowOf(home).nextStartedActivity
        assertEquals(FlightsActivity::class.java.name, search.component!!.className)
        // The date goes out in yyyy-MM-dd form with both counts, and DEL is the source Home starts
        // with, since none was picked in this test.
        assertEquals("2030-03-05 3 3 DEL", search.getStringExtra("date") + " " + search.getIntExtra("adults", 0) +
            " " + search.getIntExtra("infants", 0) + " " + search.getStringExtra("sourceCode"))
    }

    @Test
    fun shareAndRateWorkSignedOut() {
        val home = open<HomeActivity>()
        // Menu items are driven by calling the selection listener directly rather than by opening
        // the drawer.
        home.onNavigationItemSelected(home.nav_view.menu.findItem(R.id.nav_share))
        val chooser = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The chooser wraps a plain share intent whose text carries the store details link for the
        // app's package id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("details?id=com.cyvera.mymoneymypower"))

        home.onNavigationItemSelected(home.nav_view.menu.findItem(R.id.nav_rate))
        assertEquals("market://details?id=com.cyvera.mymoneymypower", shadowOf(home).nextStartedActivity.dataString)
        // Without a store app the rate item says so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        home.onNavigationItemSelected(home.nav_view.menu.findItem(R.id.nav_rate))
        assertEquals("Please install Google Play Store to rate the app.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun signOutAfterConfirmationThenItemsAskToSignIn() {
        signIn(1)
        val home = open<HomeActivity>()
        home.onNavigationItemSelected(home.nav_view.menu.findItem(R.id.nav_sign_out))
        // Picking Sign out only shows a confirmation, so the user is still signed in until it is
        // accepted.
        assertTrue(prefs.getBoolean("loggedIn", false))
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Confirming removes both keys instead of setting them to empty values.
        assertFalse(prefs.contains("loggedIn") || prefs.contains("userID"))

        home.onNavigationItemSelected(home.nav_view.menu.findItem(R.id.nav_wallet))
        // Once signed out, an item that needs an account leads to LoginActivity.
        next<LoginActivity>(home)
    }
}
