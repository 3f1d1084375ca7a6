/*
 * Gathers the app's helpers for money text, date parsing and formatting, the date picker, and
 * running API requests. apiCall is the path every screen's request takes: the work runs on the IO
 * scheduler, the answer comes back on the main thread, null answers are dropped, and errors are
 * toasted before the screen's own handler runs.
 */
package com.cyvera.mymoneymypower.utils

import android.app.DatePickerDialog
import android.content.Context

import com.cyvera.mymoneymypower.models.ApiModel

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.jetbrains.anko.toast

object Functions {

    /**
     * Always two decimals with grouping: 4150.0 becomes "₹ 4,150.00" and 124.5 becomes "₹ 124.50".
     */
    fun amountRupess(context: Context, amount: Double): String = "\u20B9 " + DecimalFormat("#,##0.00").format(amount)

    fun amountRupess(context: Context, amount: Long): String = amountRupess(context, amount.toDouble())

    /**
     * Throws ParseException when the text doesn't match the pattern.
     */
    fun dateFromString(pattern: String, text: String): Date = SimpleDateFormat(pattern, Locale.getDefault()).parse(text)!!

    fun dateFormatted(pattern: String, date: Date): String = SimpleDateFormat(pattern, Locale.getDefault()).format(date)

    fun dateFormatChange(fromPattern: String, toPattern: String, text: String): String =
        dateFormatted(toPattern, dateFromString(fromPattern, text))

    fun showDatePicker(context: Context, calendar: Calendar, listener: DatePickerDialog.OnDateSetListener) {
        // Calendar.MONTH is zero-based, as DatePickerDialog expects, so it passes unchanged.
        DatePickerDialog(context, listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    /**
     * Runs the request off the main thread and answers on it. onSuccess gets every answer, also one
     * without a result; a failed request shows its error and goes to onError.
     */
    fun <T> apiCall(context: Context, observable: Observable<ApiModel<T>?>,
                    onSuccess: (ApiModel<T>) -> Unit, onError: (Throwable) -> Unit): Disposable =
        observable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ it?.let(onSuccess) }, {
                // Falls back to a fixed text when the error carries no message.
                context.toast(it.message ?: "An error occurred")
                onError(it)
            })
}
