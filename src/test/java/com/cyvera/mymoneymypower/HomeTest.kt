package com.cyvera.mymoneymypower

import com.cyvera.mymoneymypower.activities.HomeActivity

import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.android.synthetic.main.activity_home.*

import org.junit.Assert.assertEquals
import org.junit.Test

class HomeTest : AppTest() {

    @Test
    fun homeShowsTodayPassengersAndRotatingSlides() {
        val home = open<HomeActivity>()
        assertEquals(SimpleDateFormat("dd MMM'' yy").format(Date()), home.tvDate.text.toString())
        assertEquals(SimpleDateFormat("EEEE").format(Date()), home.tvDay.text.toString())
        assertEquals("1 Adult\n0 Infants", home.tvPassengers.text.toString())

        assertEquals(3, home.viewPager.adapter!!.count)
        assertEquals(0, home.viewPager.currentItem)
        idle(3)
        assertEquals(1, home.viewPager.currentItem)
    }
}
