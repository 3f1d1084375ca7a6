/*
 * Loads the station list once in onCreate and narrows it as the search box changes. The adapter
 * exists only after an answer with stations arrives, so text typed earlier changes nothing until
 * then and is applied when the list lands. A failed answer, or one without a result, leaves the
 * list with no adapter.
 */
package com.cyvera.mymoneymypower.activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem

import com.cyvera.mymoneymypower.R
import com.cyvera.mymoneymypower.adapters.StationAdapter
import com.cyvera.mymoneymypower.interfaces.Api
import com.cyvera.mymoneymypower.utils.Functions

import kotlinx.android.synthetic.main.activity_station.*

/**
 * Lists the server's stations; the picked one goes back as "city" and "code" (see StationAdapter).
 */
class StationActivity : AppCompatActivity() {

    // Null until the first answer with stations; the watcher's safe call makes earlier keystrokes
    // no-ops.
    private var adapter: StationAdapter? = null

    private fun refreshData() {
        Functions.apiCall(this, Api.request().stations(), {
            // A null result keeps the adapter null, so later typing still does nothing.
            it.result?.let { stations ->
                adapter = StationAdapter(stations)
                rvStations.adapter = adapter
                // A query typed before the stations arrived applies at once.
                adapter?.filter(etSearch.text.toString().toLowerCase())
            }
        }, {})
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_station)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // StationAdapter.filter matches only lowercase queries.
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                adapter?.filter(s.toString().toLowerCase())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        refreshData()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        super.onOptionsItemSelected(item)
        if (item?.itemId == android.R.id.home) onBackPressed()
        return true
    }
}
