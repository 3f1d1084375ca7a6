/*
 * Lists the user's tickets in a RecyclerView and loads them in pages from the API by offset.
 * refreshData fetches the page at the current offset. The first page gets a fresh TicketAdapter,
 * and later pages are appended to it. The scroll listener loads more pages near the end of the
 * list, and pull-to-refresh resets the state and loads again from the start. The
 * SwipeRefreshLayout's refreshing flag doubles as the marker that a request is in flight.
 */
package com.cyvera.mymoneymypower.activities

import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

import com.cyvera.mymoneymypower.R
import com.cyvera.mymoneymypower.adapters.TicketAdapter
import com.cyvera.mymoneymypower.interfaces.Api
import com.cyvera.mymoneymypower.utils.Functions

class TicketsActivity : AppCompatActivity() {
    /**
     * This counts the tickets received so far, and it is the offset sent with the next request.
     */
    private var offset: Long = 0
    /**
     * Once this is set, scrolling requests no more pages until pull-to-refresh clears it.
     */
    private var allLoaded: Boolean = false

    private fun refreshData() {
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true

        // API call
        Api.request().tickets(
            PreferenceManager.getDefaultSharedPreferences(this).getLong("userID", 0),
            offset
        ).let {
            Functions.apiCall(this, it,
                { apiModel ->
                    if (apiModel.result != null) {
                        val newCount = apiModel.result!!.size
                        // A page with fewer than 15 tickets is taken as the last. For example, 15
                        // results leave loading open and move the offset to 15, and a next page of
                        // 7 sets allLoaded and moves the offset to 22.
                        allLoaded = newCount < 15

                        // Offset 0 means a first load or a reset, so the list is replaced.
                        // Otherwise the cast relies on an earlier page having installed a
                        // TicketAdapter.
                        if (offset == 0L) {
                            findViewById<RecyclerView>(R.id.rvTickets).adapter = TicketAdapter(apiModel.result!!)
                        } else {
                            (findViewById<RecyclerView>(R.id.rvTickets).adapter as TicketAdapter).appendTickets(apiModel.result!!)
                        }

                        offset += newCount
                    } else {
                        // A missing result also stops further paging.
                        allLoaded = true
                    }

                    findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                },
                {
                    findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                }
            )
        }
    }

    private fun setupListeners() {
        // Infinite Scroll
        findViewById<RecyclerView>(R.id.rvTickets).addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val recyclerViewLayoutManager = findViewById<RecyclerView>(R.id.rvTickets).layoutManager as LinearLayoutManager

                // The check fires within three rows of the end. For example, with 15 items and the
                // last visible position at 12, 15 <= 15 loads the next page. The isRefreshing
                // check keeps a second request from starting while one is running.
                if (!allLoaded && !findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing && recyclerViewLayoutManager.itemCount <= recyclerViewLayoutManager.findLastVisibleItemPosition() + 3) {
                    refreshData()
                }
            }
        })

        // Pull to refresh
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Resetting both fields and clearing the adapter makes refreshData take the
                // offset-0 branch and build a new list.
                offset = 0
                allLoaded = false

                findViewById<RecyclerView>(R.id.rvTickets).adapter = null
                refreshData()
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tickets)

        setupListeners()

        findViewById<RecyclerView>(R.id.rvTickets).adapter = null
        refreshData()
    }
}
