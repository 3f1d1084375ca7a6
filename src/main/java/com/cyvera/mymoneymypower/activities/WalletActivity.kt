/*
 * Shows the stored user's wallet balance, MMMP balance and a list of MMMP entries, all loaded from
 * the wallet API call. onCreate wires pull-to-refresh to refreshData and starts the first load.
 * Each refresh clears the list, sends the request with the stored user ID and fills the views from
 * the response.
 */
package com.cyvera.mymoneymypower.activities

import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.os.Bundle
import android.view.MenuItem

import com.cyvera.mymoneymypower.R
import com.cyvera.mymoneymypower.adapters.MMMPAdapter
import com.cyvera.mymoneymypower.interfaces.Api
import com.cyvera.mymoneymypower.utils.Functions

import kotlinx.android.synthetic.main.activity_wallet.*

class WalletActivity : AppCompatActivity() {

    // Clearing the adapter before the request hides the previous list while loading; the user ID
    // falls back to 0 when none is stored.
    private fun refreshData() {
        srl.isRefreshing = true
        rvMMMPs.adapter = null

        val api = Api.request()
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        Functions.apiCall(this, api.wallet(prefs.getLong("userID", 0)), {
            // When the response carries no result, the balances keep their old text and the list
            // stays empty, but the spinner is still stopped.
            it.result?.run {
                tvWalletBalance.text = Functions.amountRupess(this@WalletActivity, walletBalance)
                tvMMMPBalance.text = Functions.amountRupess(this@WalletActivity, mmmpBalance)

                rvMMMPs.adapter = MMMPAdapter(mmmps)
            }
            srl.isRefreshing = false
        }, {
            srl.isRefreshing = false
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        srl.setOnRefreshListener { refreshData() }
        // The divider is added once here, because adding it on every refresh would stack
        // decorations.
        rvMMMPs.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        refreshData()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        super.onOptionsItemSelected(item)

        if (item?.itemId == android.R.id.home)
            onBackPressed()

        return true
    }
}
