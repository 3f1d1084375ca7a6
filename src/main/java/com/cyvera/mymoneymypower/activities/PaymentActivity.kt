/*
 * Has no layout of its own: onCreate charges the fare through PaymentGateway.pay, sets the result
 * from its boolean answer and finishes at once, so callers meet it only in onActivityResult.
 */
package com.cyvera.mymoneymypower.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.cyvera.mymoneymypower.models.UserModel

import gateway.PaymentGateway

import org.jetbrains.anko.toast

/**
 * Hands the payment of "fare" by "user" under "txnID" to the payment gateway. Paid: RESULT_OK with
 * "txnID" in the result; unpaid: a message and RESULT_CANCELED.
 */
class PaymentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val user = intent.getSerializableExtra("user") as UserModel
        val txnID = intent.getStringExtra("txnID")
        // A missing fare extra is read as 0.0 and still sent to the gateway.
        if (PaymentGateway.pay(user.id, intent.getDoubleExtra("fare", 0.0), txnID)) {
            setResult(Activity.RESULT_OK, Intent().putExtra("txnID", txnID))
        } else {
            toast("Payment not completed")
            setResult(Activity.RESULT_CANCELED)
        }
        finish()
    }
}
