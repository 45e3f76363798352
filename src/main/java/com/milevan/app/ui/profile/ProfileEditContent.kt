/*
 * Renders a form for editing the user's display name: a text field, a save button and a success
 * note. Every piece of state lives in MutableState holders owned by the caller, so this function
 * only reads and writes them. Typing updates displayName and clears success. Tapping save sets
 * saving, which disables both the field and the button, then launches saveProfile in the caller's
 * scope with the trimmed name and all the holders. The form stays locked until saving is false
 * again.
 */
package com.milevan.app.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.milevan.app.data.api.ApiClient
import com.milevan.app.data.model.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.ProfileEditContent(
    user: User,
    scope: CoroutineScope,
    displayName: MutableState<String>,
    saving: MutableState<Boolean>,
    success: MutableState<Boolean>,
    snackbar: SnackbarHostState,
    userState: MutableState<User?>,
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("עריכת כינוי", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(12.dp))
        // Each keystroke resets success, so the confirmation disappears as soon as the name is
        // edited after a save.
        OutlinedTextField(
            value = displayName.value,
            onValueChange = { displayName.value = it; success.value = false },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("כינוי") },
            singleLine = true,
            enabled = !saving.value,
        )
        Spacer(Modifier.height(12.dp))
        // Saving is allowed only for a changed name of 2..80 characters after trimming
        val trimmedLen = displayName.value.trim().length
        // For example, if the saved name is "Dana", typing " Dana " trims back to "Dana" and keeps
        // the button disabled, and "D" is too short at 1 character.
        val canSave = !saving.value && trimmedLen in 2..80 && displayName.value.trim() != user.display_name
        Button(
            onClick = {
                val name = displayName.value.trim()
                if (name.length in 2..80) {
                    // This is set before the launch so the field and button disable at once,
                    // before the coroutine runs.
                    saving.value = true
                    scope.launch {
                        saveProfile(user, name, snackbar, success, userState, saving)
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = canSave,
        ) {
            // While saving is true, the spinner takes the place of the label.
            if (saving.value) CircularProgressIndicator(modifier = Modifier.height(24.dp), trackColor = MaterialTheme.colorScheme.surface)
            else Text("שמור")
        }
        // The note stays visible until the next edit resets success.
        if (success.value) {
            Spacer(Modifier.height(8.dp))
            Text("השם עודכן ✓", color = MaterialTheme.colorScheme.primary)
        }
    }
}
