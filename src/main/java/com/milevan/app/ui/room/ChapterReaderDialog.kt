/*
 * Shows one Tehillim chapter in a dialog. The verses are fetched from the server whenever the
 * chapter changes, and the dialog shows the verses, a load error or a spinner. Chapter and verse
 * numbers are shown through Gematria.of. Closing reports whether the reader pressed the finished
 * button, which is enabled only once verses have loaded.
 */
package com.milevan.app.ui.room

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.milevan.app.data.api.ApiClient
import com.milevan.app.util.Gematria
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads [chapter] from the server and shows its verses; onClose(true) when the reader has finished it. */
@Composable
fun ChapterReaderDialog(chapter: Int, onClose: (finished: Boolean) -> Unit) {
    // Both states are remembered per chapter, so opening another chapter starts again from null
    // instead of showing the previous verses or error.
    var verses by remember(chapter) { mutableStateOf<List<String>?>(null) }
    var error by remember(chapter) { mutableStateOf<String?>(null) }
    LaunchedEffect(chapter) {
        try {
            verses = withContext(Dispatchers.IO) { ApiClient.service.tehillimChapter(chapter) }.verses
        } catch (e: Exception) {
            error = "לא הצלחתי לטעון את הפרק"
        }
    }
    AlertDialog(
        onDismissRequest = { onClose(false) },
        title = { Text("פרק " + Gematria.of(chapter)) },
        text = {
            val v = verses
            when {
                v != null -> LazyColumn(Modifier.heightIn(max = 420.dp)) {
                    // Verses are numbered from 1, so index 0 is shown as Gematria.of(1).
                    itemsIndexed(v) { i, verse -> Text("${Gematria.of(i + 1)} $verse", Modifier.padding(vertical = 4.dp)) }
                }
                error != null -> Text(error!!, color = MaterialTheme.colorScheme.error)
                else -> CircularProgressIndicator()
            }
        },
        confirmButton = { TextButton(enabled = verses != null, onClick = { onClose(true) }) { Text("סיימתי לקרוא") } },
        dismissButton = { TextButton(onClick = { onClose(false) }) { Text("סגירה") } },
    )
}
