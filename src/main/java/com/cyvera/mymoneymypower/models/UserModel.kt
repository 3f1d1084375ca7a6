package com.cyvera.mymoneymypower.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Serializable so the user can travel to PaymentActivity. Type 1 is an agent.
 */
data class UserModel(
    @SerializedName("id")
    val id: Long,
    @SerializedName("type")
    val type: Int,
    @SerializedName("commission")
    val commission: Double,
    @SerializedName("name")
    val name: String,
    @SerializedName("email")
    val email: String,
    @SerializedName("mobile")
    val mobile: String
) : Serializable
