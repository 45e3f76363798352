/*
 * Shows a back-arrow icon button that calls the given callback when tapped.
 */
package com.milevan.app.ui.memorial

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun MemorialRoomBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        // Accessibility services read the Hebrew content description aloud for this button.
        Icon(Icons.Filled.ArrowBack, contentDescription = "חזרה")
    }
}
