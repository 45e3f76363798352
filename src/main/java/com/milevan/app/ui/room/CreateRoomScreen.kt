/*
 * Lets the user fill in a new room's title, dedication, number of copies, visibility and optional
 * deadline, and sends it to the server. Each field is local state. save checks the title, builds a
 * CreateRoomRequest from trimmed values and posts it with the csrf token held in ApiClient. An
 * answer with a room id goes to onRoomCreated; otherwise the error is shown under the form.
 * dedicationTypes supplies both the chips and the type values sent.
 */
package com.milevan.app.ui.room

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.milevan.app.data.api.ApiClient
import com.milevan.app.data.model.CreateRoomRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Dedication types with their honorific prefixes, as RoomProgressCardContent shows them. */
internal val dedicationTypes = listOf(
    "refuah" to "לרפואה שלמה",
    "simcha" to "לשמחת",
    "iluy" to "לעילוי נשמת",
    "hatzlacha" to "להצלחת",
)

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CreateRoomScreen(onRoomCreated: (Int) -> Unit, onBack: () -> Unit, onCreateMemorial: () -> Unit) {
    var title by remember { mutableStateOf("") }
    // Starts on the first dedication type, so one chip is already selected before the user
    // chooses.
    var dedType by remember { mutableStateOf("refuah") }
    var dedText by remember { mutableStateOf("") }
    // copies is kept as the field's text and is parsed only when saving.
    var copies by remember { mutableStateOf("1") }
    var isPublic by remember { mutableStateOf(false) }
    var deadline by remember { mutableStateOf("") }
    var err by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    fun save() {
        // A blank title stops before any request, and saving is never set.
        if (title.isBlank()) {
            err = "יש להזין כותרת"
            return
        }
        // saving disables the button until the finally block resets it, so a second tap cannot
        // send a second request while one is running.
        saving = true
        // On the main thread, where onRoomCreated may navigate, whichever thread the request resumed on.
        scope.launch(Dispatchers.Main) {
            try {
                // A blank dedication name or deadline is sent as null; copies text that does not
                // parse as an integer, such as empty or 2a, is sent as 0.
                val req = CreateRoomRequest(
                    title.trim(), dedType, dedText.trim().ifBlank { null },
                    copies.trim().toIntOrNull() ?: 0, isPublic, deadline.trim().ifBlank { null },
                )
                // ApiClient.csrf is sent as an empty string when no token is held.
                val r = withContext(Dispatchers.IO) { ApiClient.service.createRoom(ApiClient.csrf.orEmpty(), req) }
                // The screen moves on only when ok is true and room_id is present; otherwise it
                // shows the server's error, or a generic message when the server gives none.
                if (r.ok && r.room_id != null) onRoomCreated(r.room_id) else err = r.error ?: "שגיאה ביצירת החדר"
            } catch (e: Exception) {
                // Any exception from building or sending the request shows its message after the
                // network prefix.
                err = "שגיאת רשת: ${e.message}"
            } finally {
                // Runs after success, a failed answer and an exception alike, so the button is
                // always enabled again.
                saving = false
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("חדר חדש") },
                navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "חזרה") } },
            )
        },
    ) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text("כותרת") }, singleLine = true)
            Text("הקדשה", style = MaterialTheme.typography.titleSmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each chip selects by its type key; the Hebrew label is only shown.
                dedicationTypes.forEach { (type, label) ->
                    FilterChip(selected = dedType == type, onClick = { dedType = type }, label = { Text(label) })
                }
            }
            OutlinedTextField(dedText, { dedText = it }, Modifier.fillMaxWidth(), label = { Text("שם להקדשה") }, singleLine = true)
            OutlinedTextField(
                copies, { copies = it }, Modifier.fillMaxWidth(), label = { Text("מספר ספרי תהילים") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("חדר ציבורי", Modifier.weight(1f))
                Switch(isPublic, { isPublic = it })
            }
            // The deadline is free text; nothing here checks its format, and it is sent trimmed,
            // as typed.
            OutlinedTextField(deadline, { deadline = it }, Modifier.fillMaxWidth(), label = { Text("מועד סיום (YYYY-MM-DD, לא חובה)") }, singleLine = true)
            err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(::save, Modifier.fillMaxWidth(), enabled = !saving) {
                if (saving) CircularProgressIndicator(Modifier.size(18.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
                else Text("צור חדר")
            }
            OutlinedButton(onCreateMemorial, Modifier.fillMaxWidth()) { Text("חדר לעילוי נשמת (אותיות השם)") }
        }
    }
}
