/*
 * Base for the Robolectric tests that prepares and clears per-test state around each case and
 * gives subclasses shared helpers: sign in through preferences, open an activity and let its
 * requests answer, follow the intent one screen started, fetch a flight from the server and lay
 * out list rows so their views can be read. signIn must come before opening a screen that reads
 * the user ID.
 */
package com.cyvera.mymoneymypower

import android.app.Activity
import android.os.Looper
import android.preference.PreferenceManager
import android.support.v7.widget.RecyclerView
import android.view.View

import bookingserver.BookingServer

import gateway.PaymentGateway

import com.cyvera.mymoneymypower.interfaces.Api
import com.cyvera.mymoneymypower.models.FlightModel
import com.cyvera.mymoneymypower.utils.Functions
import com.squareup.picasso.PicassoProvider

import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.time.Duration
import java.util.Date

/**
 * Each test gets a fresh booking stand-in on a free port; requests run at once and their answers
 * wait on the main looper until idle().
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    lateinit var server: BookingServer

    @Before
    fun startServer() {
        server = BookingServer().start()
        // Api.request reads this property on every call, so it must be set before any screen or
        // helper sends a request.
        System.setProperty("api.url", "http://127.0.0.1:${server.port}/")
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        // Android creates the manifest's providers at start; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    @After
    fun stopServer() {
        server.stop()
        // Removes the IO handler so it can't carry into later tests.
        RxJavaPlugins.reset()
        // The gateway's flag is global; a test that sets it true would otherwise leave later
        // payments succeeding.
        PaymentGateway.paid = false
    }

    /**
     * With 0 seconds only tasks already due run; a larger value also runs work delayed up to that
     * time.
     */
    fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    /**
     * commit writes synchronously, and the keys match those Fragment.signIn stores, so the next
     * screen sees a signed-in user.
     */
    fun signIn(userID: Long) = prefs.edit().putBoolean("loggedIn", true).putLong("userID", userID).commit()

    /**
     * setup() runs create, start and resume and makes the activity visible; idle() then delivers
     * the answers of requests made on the way.
     */
    inline fun <reified T : Activity> open(intent: android.content.Intent? = null): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get().also { idle() }

    /** Today's flight of that name from Delhi to Mumbai, as the server lists it. */
    fun flight(name: String): FlightModel = Api.request()
        .flights("Delhi, DEL", "Mumbai, BOM", Functions.dateFormatted("yyyy-MM-dd", Date()), 1)
        .blockingFirst()!!.result!!.first { it.name == name }

    /** Row i of a list, laid out tall enough to hold every row. */
    fun RecyclerView.row(i: Int): View {
        // findViewHolderForAdapterPosition finds only rows bound in a layout pass; without this
        // measure and layout it returns null and the !! throws.
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 50000)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** The activity that the given one started last, built and shown. */
    inline fun <reified T : Activity> next(from: Activity): T {
        // nextStartedActivity removes the intent it returns, so each call sees the next start.
        val started = shadowOf(from).nextStartedActivity
        assertEquals(T::class.java.name, started.component?.className)
        return open(started)
    }
}
