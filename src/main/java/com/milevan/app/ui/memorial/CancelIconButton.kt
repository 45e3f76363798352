/*
 * Renders a close-icon button with a Hebrew content description that only forwards taps to the
 * caller's onCancel callback.
 */
package com.milevan.app.ui.memorial

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun CancelIconButton(onCancel: () -> Unit) {
    IconButton(onClick = onCancel) { Icon(Icons.Default.Close, contentDescription = "ביטול") }
}
