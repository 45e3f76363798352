/*
 * Supplies the content of the create-room button: a small spinner while the saving flag is true,
 * and the Hebrew create label otherwise. Reading the flag through the delegate makes the label
 * switch when that state changes.
 */
package com.milevan.app.ui.memorial

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.SaveButtonLabel(savingState: MutableState<Boolean>) {
    val saving by savingState
    if (saving) {
        // onPrimary is the color meant to contrast with a primary-colored surface, and 20.dp keeps
        // the spinner small inside the button row.
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = MaterialTheme.colorScheme.onPrimary,
        )
    } else {
        Text("צור חדר זיכרון")
    }
}
