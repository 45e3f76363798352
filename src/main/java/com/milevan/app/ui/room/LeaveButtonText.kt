/*
 * Leave-confirmation button label that shows progress text while leaving.value is true and
 * recomposes when it changes.
 */
package com.milevan.app.ui.room

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.LeaveButtonText(leaving: MutableState<Boolean>) {
    Text(if (leaving.value) "פורש…" else "כן, פרוש")
}
