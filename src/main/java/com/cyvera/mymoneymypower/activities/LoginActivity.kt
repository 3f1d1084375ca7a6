/*
 * Login screen that pages between LoginAdapter's fragments with tabs; its public lock flag can
 * disable the back button.
 */
package com.cyvera.mymoneymypower.activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.cyvera.mymoneymypower.R
import com.cyvera.mymoneymypower.adapters.LoginAdapter

import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : AppCompatActivity(){

    /**
     * Use this to prevent use of back button
     */
    var lock = false

    override fun onBackPressed() {
        // While lock is true, back presses are swallowed and the activity stays open.
        if(!lock)
            super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // setup container
        viewPager.adapter = LoginAdapter(supportFragmentManager)
        // The tabs are built from the adapter's pages and follow swipes.
        tabs.setupWithViewPager(viewPager)
    }
}
