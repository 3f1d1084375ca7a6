/*
 * Collects name, email, mobile and password and sends them as a sign-up through the same signIn
 * helper, so a successful sign-up also leaves the user signed in and closes the login screen.
 */
package com.cyvera.mymoneymypower.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.cyvera.mymoneymypower.R
import com.cyvera.mymoneymypower.interfaces.Api

import kotlinx.android.synthetic.main.fragment_sign_up.*

class SignUpFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_sign_up, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        btnSignUp.setOnClickListener {
            // Text fields are trimmed, the password is sent as typed.
            signIn(Api.request().signUp(etName.text.toString().trim(), etEmail.text.toString().trim(),
                etMobile.text.toString().trim(), etPassword.text.toString()), btnSignUp)
        }
    }
}
