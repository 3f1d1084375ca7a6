/*
 * Holds one flight's route, departure and arrival times, seat counts, fares and cashback terms,
 * with Gson binding each property to the snake_case JSON key named in its annotation.
 */
package com.cyvera.mymoneymypower.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Times stay as raw strings with no parsing or format check; fares are Doubles, while the cash
 * limit and cashback are Longs. Serializable lets a whole instance be written through Java
 * serialization.
 */
data class FlightModel(
    @SerializedName("id")
    val id: Long,
    @SerializedName("name")
    val name: String,

    @SerializedName("source_name")
    val sourceName: String,
    @SerializedName("source_code")
    val sourceCode: String,
    @SerializedName("source_time")
    val sourceTime: String,

    @SerializedName("destination_name")
    val destinationName: String,
    @SerializedName("destination_code")
    val destinationCode: String,
    @SerializedName("destination_time")
    val destinationTime: String,

    @SerializedName("seats_count")
    val seatsCount: Int,
    @SerializedName("seats_available")
    val seatsAvailable: Int,
    @SerializedName("pnr")
    val pnr: String,
    @SerializedName("booking_close_time")
    val bookingCloseTime: String,
    @SerializedName("fare")
    val fare: Double,
    @SerializedName("fare_infant")
    val fareInfant: Double,

    @SerializedName("mmmp_cash_limit")
    val mmmpCashLimit: Long,
    @SerializedName("mmmp_cashback")
    val mmmpCashback: Long,
    @SerializedName("mmmp_cashback_validity")
    val mmmpCashbackValidity: Int,
) : Serializable
