/*
 * Describes one passenger as a Serializable Gson-mapped record.
 */
package com.cyvera.mymoneymypower.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Name, age and isMale can change after creation; id and isAdult cannot, and both flags default to
 * true.
 */
data class PassengerModel(
    @SerializedName("id")
    val id: Int,
    @SerializedName("name")
    var name: String,
    @SerializedName("age")
    var age: Int,
    @SerializedName("isMale")
    var isMale : Boolean = true,
    @SerializedName("isAdult")
    val isAdult : Boolean = true
) : Serializable
