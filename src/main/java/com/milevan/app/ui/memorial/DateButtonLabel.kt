/*
 * Labels a date button: it shows a Hebrew prompt while the stored ISO date is blank, and otherwise
 * the date as formatted by isoToDisplay.
 */
package com.milevan.app.ui.memorial

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

@Composable
internal fun RowScope.DateButtonLabel(dateGregState: MutableState<String>) {
    val dateGreg by dateGregState
    Text(
        if (dateGreg.isBlank()) "בחר תאריך…"
        else isoToDisplay(dateGreg),
    )
}
