package com.cyvera.mymoneymypower.models

import com.google.gson.annotations.SerializedName

/**
 * One booking with its flight; times stay unparsed strings as in FlightModel.
 */
data class TicketModel(
    @SerializedName("unique_id")
    val uniqueId: String,
    @SerializedName("booking_date")
    val bookingDate: String,
    @SerializedName("booking_status")
    val bookingStatus: String,
    @SerializedName("passengers")
    val passengers: ArrayList<PassengerModel>,

    @SerializedName("flight_id")
    val flightId: Long,
    @SerializedName("flight_name")
    val flightName: String,
    @SerializedName("flight_pnr")
    val flightPnr: String,
    @SerializedName("flight_source_name")
    val flightSourceName: String,
    @SerializedName("flight_source_code")
    val flightSourceCode: String,
    @SerializedName("flight_source_time")
    val flightSourceTime: String,
    @SerializedName("flight_destination_name")
    val flightDestinationName: String,
    @SerializedName("flight_destination_code")
    val flightDestinationCode: String,
    @SerializedName("flight_destination_time")
    val flightDestinationTime: String
)
