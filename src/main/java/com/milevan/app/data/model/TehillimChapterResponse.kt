/*
 * Pairs one chapter number with its verses as an ordered list of strings.
 */
package com.milevan.app.data.model

data class TehillimChapterResponse(
    val chapter: Int,
    val verses: List<String>
)
