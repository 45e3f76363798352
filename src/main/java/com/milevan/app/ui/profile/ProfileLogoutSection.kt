/*
 * Renders the logout block of the profile screen: a heading, a muted explanatory note and a
 * full-width button that leaves the actual logout to the caller's callback, run through the given
 * scope.
 */
package com.milevan.app.ui.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Declared on ColumnScope, so it can only be called inside a Column, even though it draws its own
 * padded Column.
 */
@Composable
internal fun ColumnScope.ProfileLogoutSection(
    scope: CoroutineScope,
    onLogout: () -> Unit
) {
    Column(modifier = Modifier.padding(20.dp)) {
        // The red 0xFFE0245E is hard-coded here and on the button, so changing the theme's Danger
        // color does not recolor this section.
        Text(
            text = "התנתקות",
            style = MaterialTheme.typography.titleMedium,
            color = Color(0xFFE0245E)
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = "תצא מהחשבון במכשיר הזה. החדרים שלך וההיסטוריה יישמרו.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.height(12.dp))
        // The click launches a coroutine that simply calls onLogout, so the callback runs inside
        // the caller's scope and does not run if that scope is already cancelled.
        Button(
            onClick = { scope.launch { onLogout() } },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFFE0245E)
            )
        ) { Text("התנתק") }
    }
}
