package com.milevan.app.util

import android.content.Intent

/**
 * Parses room invite links of the form:
 *   https://links.example/room/invite?code=ABCD1234
 *
 * Returns the invite code upper-cased, or null when the intent isn't
 * one of ours.
 */
object DeepLink {
    fun extractInviteCode(intent: Intent?): String? {
        // Returns null when there is no intent, no data URI, or the host or path don't match.
        val uri = intent?.data ?: return null
        if (uri.host != "links.example") return null
        if (uri.path?.startsWith("/room/invite") != true) return null
        // A missing code parameter yields null; otherwise the code is upper-cased, so lower-case
        // links give the same code.
        return uri.getQueryParameter("code")?.uppercase()
    }
}
