/*
 * Robolectric tests of LoginActivity's two tabs, which are reached as the first and second
 * fragments of its fragment manager. The sign-in tab must turn down a wrong password and store the
 * user only on a match, and the sign-up tab must turn down an empty field before it stores a new
 * user. Each submit goes through the tab's own views, then idle lets the answer arrive before the
 * lock, toasts and preferences are checked.
 */
package com.cyvera.mymoneymypower

import android.content.Intent
import android.support.v4.app.Fragment
import android.widget.Button
import android.widget.EditText

import com.cyvera.mymoneymypower.activities.FlightBookActivity
import com.cyvera.mymoneymypower.activities.LoginActivity

import kotlinx.android.synthetic.main.activity_flight_book.*

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

class LoginTest : AppTest() {

    /** Fills the tab's fields in order and taps its button. */
    private fun submit(tab: Fragment, vararg values: String) {
        val fields = listOf(R.id.etName, R.id.etUsername, R.id.etEmail, R.id.etMobile, R.id.etPassword)
            .mapNotNull { tab.view!!.findViewById<EditText>(it) }
        fields.zip(values).forEach { (field, value) -> field.setText(value) }
        tab.view!!.findViewById<Button>(if (fields.size == 2) R.id.btnSignIn else R.id.btnSignUp).performClick()
    }

    @Test
    fun signInStoresTheUserOnlyWithTheRightPassword() {
        val login = open<LoginActivity>()
        val signIn = login.supportFragmentManager.fragments[0]
        submit(signIn, "agent@example.com", "wrong")
        // Back stays locked until the answer arrives.
        assertTrue(login.lock)
        idle()
        assertFalse(login.lock)
        assertEquals("Wrong email, mobile or password", ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.contains("loggedIn") || login.isFinishing)

        // A mobile number is accepted in place of the email, and this account's id is 2.
        submit(signIn, "9123456780", "agent1234")
        idle()
        assertEquals(2L, prefs.getLong("userID", 0))
        assertTrue(prefs.getBoolean("loggedIn", false) && login.isFinishing)
    }

    @Test
    fun signedUpUserCanOpenTheBooking() {
        val login = open<LoginActivity>()
        val signUp = login.supportFragmentManager.fragments[1]
        // The third value leaves the mobile empty, so no user is stored.
        submit(signUp, "Asha", "asha@example.com", "", "secret")
        idle()
        assertEquals("Please fill in all the fields", ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.contains("userID"))

        submit(signUp, "Asha", "asha@example.com", "9000000001", "secret")
        idle()
        // The new account gets id 3, one past the highest id before it.
        assertEquals(3L, prefs.getLong("userID", 0))
        assertTrue(login.isFinishing)

        val book = open<FlightBookActivity>(Intent(RuntimeEnvironment.getApplication(), FlightBookActivity::class.java)
            .putExtra("flight", flight("IndiGo 6E 2175")))
        // With a user stored, the booking screen opens, and the fourth row of its fare breakdown
        // reads Amount Payable.
        assertEquals("Amount Payable", (book.layoutFareDetails.getChildAt(3).findViewById<android.widget.TextView>(R.id.tvName)).text)
    }
}
