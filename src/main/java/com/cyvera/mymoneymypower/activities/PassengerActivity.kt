/*
 * Builds one editable row per passenger from the incoming list, then on save copies every row back
 * into the same model objects and returns the list. Rows are added in list order and read back by
 * index, so row i always belongs to passenger i. isAdult is never edited here and only picks the
 * age hint.
 */
package com.cyvera.mymoneymypower.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.widget.EditText
import android.widget.RadioButton

import com.cyvera.mymoneymypower.R
import com.cyvera.mymoneymypower.models.PassengerModel

import kotlinx.android.synthetic.main.activity_passenger.*

/**
 * Edits the "passengers" list that FlightBookActivity sends (request 102) and returns it with
 * RESULT_OK. Infants' ages are in months; a blank age stays -1.
 */
class PassengerActivity : AppCompatActivity() {

    private lateinit var passengers: ArrayList<PassengerModel>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_passenger)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The caller must always send this extra; without it the cast fails before any row exists.
        @Suppress("UNCHECKED_CAST")
        passengers = intent.getSerializableExtra("passengers") as ArrayList<PassengerModel>

        for (passenger in passengers) {
            val view = layoutInflater.inflate(R.layout.row_passenger, layoutPassengers, false)
            view.findViewById<EditText>(R.id.etName).setText(passenger.name)
            val age = view.findViewById<EditText>(R.id.etAge)
            age.hint = if (passenger.isAdult) "Age (years)" else "Age (months)"
            // A stored -1 leaves the field empty so the hint shows, while 0 is written out.
            if (passenger.age >= 0) age.setText(passenger.age.toString())
            view.findViewById<RadioButton>(if (passenger.isMale) R.id.rbMale else R.id.rbFemale).isChecked = true
            layoutPassengers.addView(view)
        }

        btnSave.setOnClickListener {
            // Relies on layoutPassengers holding only the rows added in onCreate.
            for ((i, passenger) in passengers.withIndex()) {
                val view = layoutPassengers.getChildAt(i)
                passenger.name = view.findViewById<EditText>(R.id.etName).text.toString().trim()
                // toIntOrNull does not trim: "8" gives 8, but "", " 8" or "8m" all give -1.
                passenger.age = view.findViewById<EditText>(R.id.etAge).text.toString().toIntOrNull() ?: -1
                passenger.isMale = view.findViewById<RadioButton>(R.id.rbMale).isChecked
            }
            setResult(Activity.RESULT_OK, Intent().putExtra("passengers", passengers))
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        super.onOptionsItemSelected(item)
        if (item?.itemId == android.R.id.home) onBackPressed()
        return true
    }
}
