/*
 * Draws a room's pin state from a shared mutable flag, so the icon recomposes whenever another
 * caller, such as togglePin, writes that flag.
 */
package com.milevan.app.ui.memorial

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Filled pin = pinned (tap to unpin); outlined = not pinned (tap to pin).
@Composable
internal fun PinIcon(isPinned: MutableState<Boolean>) {
    // The icon, its description and its tint all read the same flag, so they always agree; a
    // pinned room uses the theme's primary colour and an unpinned room the muted onSurfaceVariant
    // colour.
    Icon(
        if (isPinned.value) Icons.Filled.PushPin else Icons.Outlined.PushPin,
        contentDescription = if (isPinned.value) "בטל נעיצה" else "הצמד לפיד",
        tint =
            if (isPinned.value) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
