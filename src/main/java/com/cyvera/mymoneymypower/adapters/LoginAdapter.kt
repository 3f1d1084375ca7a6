/*
 * Supplies the two tabs of the login pager, sign-in at position 0 and sign-up at position 1, with
 * matching titles; any other position throws.
 */
package com.cyvera.mymoneymypower.adapters

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

import com.cyvera.mymoneymypower.fragments.SignInFragment
import com.cyvera.mymoneymypower.fragments.SignUpFragment

class LoginAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {

    override fun getCount() = 2

    /**
     * A new fragment is built here only when the pager has none stored for that position.
     */
    override fun getItem(position: Int): Fragment = when (position) {
        0 -> SignInFragment()
        1 -> SignUpFragment()
        else -> throw IllegalArgumentException("Invalid Fragment tab!")
    }

    override fun getPageTitle(position: Int) = when (position) {
        0 -> "Sign In"
        1 -> "Sign Up"
        else -> throw IllegalArgumentException("Invalid Fragment tab!")
    }
}
