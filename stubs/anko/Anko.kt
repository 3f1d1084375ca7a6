// Stand-in for the four Anko calls the app makes (Anko is served by no registry): intents with
// extras, starting activities and toasts.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast

import java.io.Serializable

/**
 * Every extra is cast to Serializable here, so a Parcelable that is not Serializable throws,
 * whereas Anko puts it as a Parcelable.
 */
fun <T> Context.intentFor(target: Class<T>, params: Array<out Pair<String, Any?>>): Intent =
    Intent(this, target).apply { params.forEach { putExtra(it.first, it.second as Serializable?) } }

inline fun <reified T : Activity> Context.intentFor(vararg params: Pair<String, Any?>) = intentFor(T::class.java, params)

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
    startActivity(intentFor(T::class.java, params))

inline fun <reified T : Activity> Activity.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) =
    startActivityForResult(intentFor(T::class.java, params), requestCode)

fun Context.toast(message: CharSequence): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }
