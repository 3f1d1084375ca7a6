/*
 * The wallet answer: two balances plus the list of credits, each a MmmpModel, that the wallet
 * screen lists.
 */
package com.cyvera.mymoneymypower.models

import com.google.gson.annotations.SerializedName

data class WalletModel(
    @SerializedName("wallet_balance")
    val walletBalance: Double,
    @SerializedName("mmmp_balance")
    val mmmpBalance: Double,
    @SerializedName("mmmps")
    val mmmps: ArrayList<MmmpModel>
)
