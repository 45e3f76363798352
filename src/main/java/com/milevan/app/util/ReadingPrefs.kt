package com.milevan.app.util

import android.content.Context
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf

/**
 * App-wide reading preferences (for now, just the font scale).
 *
 * Bounds: [MIN] = 0.8×, [MAX] = 2.0×.  Step is [STEP] = 0.1.
 */
object ReadingPrefs {
    const val MIN = 0.8f
    const val MAX = 2.0f
    const val STEP = 0.1f

    // Persisted in SharedPreferences, and also exposed as Compose state so
    // anything reading `fontScale.value` recomposes when it changes.
    private const val FILE = "milevan_reading"
    private const val KEY_FONT_SCALE = "font_scale"

    private val _fontScale = mutableStateOf(1f)
    val fontScale: State<Float> = _fontScale

    /**
     * Until this runs, fontScale reads the 1f default; a stored value is clamped in case it lies
     * outside the bounds.
     */
    fun init(ctx: Context) {
        _fontScale.value = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getFloat(KEY_FONT_SCALE, 1f).coerceIn(MIN, MAX)
    }

    fun setFontScale(ctx: Context, value: Float) {
        val clamped = value.coerceIn(MIN, MAX)
        // State changes at once while apply() persists asynchronously, so the UI never waits on
        // disk.
        _fontScale.value = clamped
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit()
            .putFloat(KEY_FONT_SCALE, clamped)
            .apply()
    }

    /**
     * Repeated float steps may not land exactly on tenths; clamping keeps results within MIN..MAX.
     */
    fun bumpUp(ctx: Context) = setFontScale(ctx, _fontScale.value + STEP)
    fun bumpDown(ctx: Context) = setFontScale(ctx, _fontScale.value - STEP)
}
