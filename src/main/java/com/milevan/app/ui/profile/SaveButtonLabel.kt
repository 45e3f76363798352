/*
 * Fills a row-scoped label for the save button. It shows a small spinner while saving is true and
 * a text label otherwise.
 */
package com.milevan.app.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun RowScope.SaveButtonLabel(saving: MutableState<Boolean>) {
    // Reading saving.value inside the composable means the label recomposes whenever that state
    // flips.
    if (saving.value) CircularProgressIndicator(
        Modifier.size(18.dp),
        color = MaterialTheme.colorScheme.onPrimary,
        strokeWidth = 2.dp,
    ) else Text("שמירה")
}
