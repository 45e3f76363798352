/*
 * Draws the pin toggle icon, taking the glyph, accessibility description and tint from the single
 * isPinned state.
 */
package com.milevan.app.ui.room

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.PushPin as OutlinedPushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun PinIcon(isPinned: MutableState<Boolean>) {
    // Pinned shows a filled, primary-tinted glyph; unpinned shows an outlined, onSurfaceVariant
    // one.
    val icon = if (isPinned.value) Icons.Filled.PushPin else Icons.Outlined.OutlinedPushPin
    // The description names the action a tap would take, not the current state.
    val desc = if (isPinned.value) "בטל נעיצה מהפיד" else "הצמד לפיד"
    val tint = if (isPinned.value) MaterialTheme.colorScheme.primary
        else MaterialTheme.colorScheme.onSurfaceVariant
    Icon(icon, contentDescription = desc, tint = tint)
}
