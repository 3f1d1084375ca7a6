/*
 * On Sign In it sends the trimmed username and the password as typed through the shared signIn
 * extension, which SignUpFragment uses too. That extension disables the tapped button for the
 * request's lifetime and releases both it and LoginActivity's lock on the answer and on the error
 * path alike, so neither can stay stuck.
 */
package com.cyvera.mymoneymypower.fragments

import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.cyvera.mymoneymypower.R
import com.cyvera.mymoneymypower.activities.LoginActivity
import com.cyvera.mymoneymypower.interfaces.Api
import com.cyvera.mymoneymypower.models.ApiModel
import com.cyvera.mymoneymypower.models.UserModel
import com.cyvera.mymoneymypower.utils.Functions

import io.reactivex.Observable

import kotlinx.android.synthetic.main.fragment_sign_in.*

import org.jetbrains.anko.toast

class SignInFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_sign_in, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        btnSignIn.setOnClickListener {
            signIn(Api.request().signIn(etUsername.text.toString().trim(), etPassword.text.toString()), btnSignIn)
        }
    }
}

/**
 * Sends a sign-in or sign-up request with back locked on LoginActivity. A user in the answer is
 * stored as signed in and the login screen closes; otherwise the server's message shows.
 */
fun Fragment.signIn(request: Observable<ApiModel<UserModel>?>, button: Button) {
    // Throws ClassCastException if the fragment sits in any activity other than LoginActivity.
    val login = activity as LoginActivity
    login.lock = true
    // Keeps repeated taps from sending the same request twice.
    button.isEnabled = false
    Functions.apiCall(login, request, {
        login.lock = false
        button.isEnabled = true
        val user = it.result
        if (user != null) {
            // ProfileActivity reads these same keys; apply updates the in-memory values at once,
            // so the next screen already sees them.
            PreferenceManager.getDefaultSharedPreferences(login).edit()
                .putBoolean("loggedIn", true).putLong("userID", user.id).apply()
            login.finish()
        } else {
            login.toast(it.message)
        }
    }, {
        // apiCall has already shown the error toast; only the screen state is restored here.
        login.lock = false
        button.isEnabled = true
    })
}
