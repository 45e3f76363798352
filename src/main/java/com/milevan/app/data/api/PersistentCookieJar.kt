/*
 * Keeps cookies in a per-host map that is filled once from a single preference string when the jar
 * is constructed. Every saveFromResponse rewrites that whole string, while loadForRequest prunes
 * expired cookies from memory. The jar's methods are synchronized on the same instance, so OkHttp
 * threads and clear() never touch the map at the same time.
 */
package com.milevan.app.data.api

import android.content.SharedPreferences
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Minimal cookie jar that persists cookies to SharedPreferences so a session survives
 * app restarts. Not a spec-complete cookie jar — it stores cookies per host and replays
 * them for requests to the same host.
 */
class PersistentCookieJar(private val prefs: SharedPreferences) : CookieJar {

    // host -> list of cookies
    private val cookies = mutableMapOf<String, MutableList<Cookie>>()
    private val key = "cookies"

    init {
        val raw = prefs.getString(key, null)
        if (!raw.isNullOrBlank()) {
            // format: "host|cookieString\n" per entry
            raw.split('\n').forEach { line ->
                if (line.isBlank()) return@forEach
                // Splitting at the first '|' only keeps any '|' inside the cookie text intact,
                // since a host name cannot contain one.
                val parts = line.split('|', limit = 2)
                if (parts.size != 2) return@forEach
                val host = parts[0]
                // Cookie.parse needs a URL to check the cookie's domain against, so one is rebuilt
                // from the stored host; lines that fail to parse are skipped.
                val url = "https://$host/".toHttpUrlOrNull() ?: return@forEach
                val cookie = Cookie.parse(url, parts[1]) ?: return@forEach
                cookies.getOrPut(host) { mutableListOf() }.add(cookie)
            }
        }
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, newCookies: List<Cookie>) {
        val host = url.host
        val list = cookies.getOrPut(host) { mutableListOf() }
        newCookies.forEach { newCookie ->
            list.removeAll { it.name == newCookie.name && it.path == newCookie.path }
            list.add(newCookie)
        }
        persist()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        val list = cookies[url.host] ?: return emptyList()
        // Cookies without an expiry carry Long.MAX_VALUE and are never pruned here.
        list.removeAll { it.expiresAt != Long.MAX_VALUE && it.expiresAt < now }
        // Returns a copy, so OkHttp never holds the live list.
        return list.toList()
    }

    @Synchronized
    fun clear() {
        cookies.clear()
        prefs.edit().remove(key).apply()
    }

    private fun persist() {
        val sb = StringBuilder()
        for ((host, list) in cookies) {
            for (c in list) {
                sb.append(host).append('|').append(c.toString()).append('\n')
            }
        }
        prefs.edit().putString(key, sb.toString()).apply()
    }
}
