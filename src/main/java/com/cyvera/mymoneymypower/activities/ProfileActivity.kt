/*
 * Fetches the user whose ID is kept in default shared preferences and fills the name, email,
 * mobile and role texts from the answer; the toolbar's home arrow acts as back.
 */
package com.cyvera.mymoneymypower.activities

import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem

import com.cyvera.mymoneymypower.R
import com.cyvera.mymoneymypower.interfaces.Api
import com.cyvera.mymoneymypower.utils.Functions

import kotlinx.android.synthetic.main.activity_profile.*

class ProfileActivity : AppCompatActivity() {

    private fun refreshData() {
        // Reads 0 when no ID was ever stored, and the request goes out with it.
        val userID = PreferenceManager.getDefaultSharedPreferences(this).getLong("userID", 0)
        Functions.apiCall(this, Api.request().user(userID), {
            // An answer without a user leaves the texts as the layout set them; a failed request
            // only gets apiCall's toast.
            it.result?.run {
                tvName.text = name
                tvEmail.text = email
                tvMobile.text = mobile
                // Type 1 reads Agent; every other value reads Customer.
                tvType.text = if (type == 1) "Agent" else "Customer"
            }
        }, {})
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        refreshData()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        super.onOptionsItemSelected(item)
        if (item?.itemId == android.R.id.home) onBackPressed()
        return true
    }
}
