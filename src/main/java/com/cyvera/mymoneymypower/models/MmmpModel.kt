/*
 * Holds one amount entry with its creation, update and expiry timestamps and a message, read from
 * JSON by Gson.
 */
package com.cyvera.mymoneymypower.models

import com.google.gson.annotations.SerializedName

/**
 * The update time binds to the key update_on; every date stays an unparsed string.
 */
data class MmmpModel(
    @SerializedName("id")
    val id: Long,
    @SerializedName("amount")
    val amount: Double,
    @SerializedName("created_on")
    val createdOn: String,
    @SerializedName("update_on")
    val updateOn: String,
    @SerializedName("expires_on")
    val expiresOn: String,
    @SerializedName("message")
    val message: String
)
