/*
 * Starts BookingServer and SlideHost, points the app at the first through the api.url system
 * property, and builds HomeActivity under Robolectric with native graphics on a 360x640 dp xhdpi
 * screen. It then waits for the first answers and draws the window into target/home.png. api.url
 * is set before the activity is built, so anything that reads it during setup sees the server's
 * port.
 */
package com.cyvera.mymoneymypower

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper

import bookingserver.BookingServer
import bookingserver.SlideHost

import com.cyvera.mymoneymypower.activities.HomeActivity
import com.squareup.picasso.PicassoProvider

import java.io.File
import java.time.Duration

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (README): the booking stand-in, the slide images' host on port 80, where
 * stubs/hosts sends cdn.example, then the launcher activity under Robolectric; once the first
 * answers are in, a PNG of the screen. Not part of the test run (its name doesn't end in Test).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val server = BookingServer().start()
        val slides = SlideHost().start()
        // The server binds port 0, so the system picks its port, and the URL has to be built from
        // it at run time.
        System.setProperty("api.url", "http://127.0.0.1:${server.port}/")
        // PicassoProvider gives Picasso its context, so it is set up before the activity loads
        // images.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Picasso delivers its batch after a delay on the looper clock, which only idling moves on;
        // two seconds keep the first slide on screen.
        repeat(20) {
            // The real sleep gives the socket threads time to answer, while idleFor moves the
            // paused looper clock. Neither one moves the other on, so both are needed.
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        val root = home.window.decorView
        // The bitmap takes the decor view's size as laid out by setup().
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/home.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        server.stop()
        slides.stop()
        println("Screen: $png")
    }
}
