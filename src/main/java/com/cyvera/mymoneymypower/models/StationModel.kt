/*
 * One station: its city name and code, as StationActivity returns them.
 */
package com.cyvera.mymoneymypower.models

import com.google.gson.annotations.SerializedName

data class StationModel(
    @SerializedName("city")
    val city: String,
    @SerializedName("code")
    val code: String
)
