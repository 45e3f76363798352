/*
 * Minimal result where ok defaults to true and error to null.
 */
package com.milevan.app.data.model

data class GenericOk(
    val ok: Boolean = true,
    val error: String? = null
)
