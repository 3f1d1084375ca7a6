/*
 * One entry of the sliders answer, reduced to its name field.
 */
package com.cyvera.mymoneymypower.models

import com.google.gson.annotations.SerializedName

data class SliderModel(
    @SerializedName("name")
    val name: String
)
