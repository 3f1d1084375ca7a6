/*
 * Wraps a response's integer status, message and a nullable result of any type.
 */
package com.cyvera.mymoneymypower.models

data class ApiModel<T>(
    val status: Int,
    val message: String,
    val result: T?
)
