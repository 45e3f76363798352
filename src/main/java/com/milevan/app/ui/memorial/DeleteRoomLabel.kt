/*
 * Delete button text that switches to an in-progress label while the deleting flag is true.
 */
package com.milevan.app.ui.memorial

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.DeleteRoomLabel(deleting: MutableState<Boolean>) {
    Text(if (deleting.value) "מוחק…" else "כן, מחק לצמיתות")
}
