package com.milevan.app.ui.memorial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Form for a memorial room: the deceased's name (its letters, then נשמה, are the reading parts),
 *  the memorial date as Hebrew text, a Gregorian date or none, and whether the room is public. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateMemorialScreen(onMemorialCreated: (Int) -> Unit, onBack: () -> Unit) {
    var name by remember { mutableStateOf("") }
    val dateMode = remember { mutableStateOf(DateMode.None) }
    val dateHebrew = remember { mutableStateOf("") }
    val dateGreg = remember { mutableStateOf("") }
    val isPublic = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    var showPicker by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val previewSlots = memorialPreviewSlots(name)

    Scaffold(topBar = { TopAppBar(title = { Text("חדר זיכרון חדש") }, navigationIcon = { CancelIconButton(onBack) }) }) { inner ->
        Column(
            Modifier.padding(inner).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it; error.value = "" },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("שם הנפטר/ת") },
                singleLine = true,
                enabled = !saving.value,
            )
            if (previewSlots.isNotEmpty()) OutlinedCard(Modifier.fillMaxWidth()) { PreviewSlotsContent(previewSlots) }
            Text("תאריך האזכרה", style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(DateMode.Hebrew to "תאריך עברי", DateMode.Gregorian to "תאריך לועזי", DateMode.None to "ללא תאריך").forEach { (mode, label) ->
                    FilterChip(selected = dateMode.value == mode, onClick = { dateMode.value = mode }, label = { Text(label) })
                }
            }
            when (dateMode.value) {
                DateMode.Hebrew -> OutlinedTextField(
                    value = dateHebrew.value,
                    onValueChange = { dateHebrew.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("תאריך עברי (למשל: י\"ב בניסן)") },
                    singleLine = true,
                )
                DateMode.Gregorian -> OutlinedButton(onClick = { showPicker = true }) { DateButtonLabel(dateGreg) }
                DateMode.None -> {}
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Switch(checked = isPublic.value, onCheckedChange = { isPublic.value = it })
                Spacer(Modifier.width(8.dp))
                Text("חדר ציבורי (מופיע בפיד לכולם)")
            }
            if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
            Button(
                onClick = {
                    if (name.isBlank()) {
                        error.value = "יש להזין את שם הנפטר/ת"
                        return@Button
                    }
                    saving.value = true
                    error.value = ""
                    // On the main thread, where onMemorialCreated navigates, whichever thread the request resumed on.
                    scope.launch(Dispatchers.Main) { saveMemorial(onMemorialCreated, name.trim(), dateMode, dateHebrew, dateGreg, isPublic, error, saving) }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !saving.value,
            ) { SaveButtonLabel(saving) }
        }
    }

    if (showPicker) {
        val pickerState = rememberDatePickerState()
        DatePickerDialog(
            onDismissRequest = { showPicker = false },
            confirmButton = {
                TextButton(onClick = {
                    // The picker gives midnight UTC of the chosen day; it is kept as YYYY-MM-DD.
                    pickerState.selectedDateMillis?.let {
                        dateGreg.value = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString()
                    }
                    showPicker = false
                }) { Text("אישור") }
            },
            dismissButton = { TextButton(onClick = { showPicker = false }) { Text("ביטול") } },
        ) { DatePicker(pickerState) }
    }
}

/** The reading parts the server makes from a name: its Hebrew letters in order, final
 *  forms as their plain letters, other characters skipped, then נ ש מ ה. No letters, no parts. */
internal fun memorialPreviewSlots(name: String): List<String> {
    val letters = name.mapNotNull { c ->
        val plain = "ךםןףץ".indexOf(c).let { if (it >= 0) "כמנפצ"[it] else c }
        if (plain in 'א'..'ת') plain.toString() else null
    }
    return if (letters.isEmpty()) letters else letters + "נשמה".map { it.toString() }
}

/** One preview letter; the closing נ ש מ ה letters take the secondary style. */
@Composable
internal fun LetterChip(letter: String, neshama: Boolean) {
    Surface(
        shape = RoundedCornerShape(10.dp),
        color = if (neshama) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.primaryContainer,
    ) {
        Text(
            letter,
            Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = if (neshama) MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.primary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
