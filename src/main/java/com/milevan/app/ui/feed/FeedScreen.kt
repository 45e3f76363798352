package com.milevan.app.ui.feed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.milevan.app.data.api.ApiClient
import com.milevan.app.data.model.RoomSummary
import com.milevan.app.ui.room.dedicationTypes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The rooms the user is a member of and the public ones, in the server's order (pinned first). */
@Composable
fun FeedScreen(openRoom: (Int) -> Unit, createRoom: () -> Unit) {
    var rooms by remember { mutableStateOf<List<RoomSummary>?>(null) }
    var err by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        try {
            rooms = withContext(Dispatchers.IO) { ApiClient.service.listRooms() }.rooms
        } catch (e: Exception) {
            err = "שגיאה בטעינה: ${e.message}"
        }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("החדרים") }) },
        floatingActionButton = {
            FloatingActionButton(createRoom) { Icon(Icons.Filled.Add, "חדר חדש") }
        },
    ) { pad ->
        Box(Modifier.padding(pad).fillMaxSize()) {
            when {
                rooms == null && err == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                err != null -> Text(err!!, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(20.dp))
                rooms!!.isEmpty() -> Text("אין עדיין חדרים. פתחו חדר חדש!", modifier = Modifier.padding(20.dp))
                else -> LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(rooms!!, key = { it.id }) { r -> RoomRow(r) { openRoom(r.id) } }
                }
            }
        }
    }
}

/** The feed under its other name: the same screen. */
@Composable
fun DashboardScreen(openRoom: (Int) -> Unit, createRoom: () -> Unit) = FeedScreen(openRoom, createRoom)

@Composable
private fun RoomRow(r: RoomSummary, onClick: () -> Unit) {
    OutlinedCard(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick), shape = RoundedCornerShape(14.dp)) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(r.title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                if (r.is_pinned) Icon(Icons.Filled.PushPin, "נעוץ", Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
            }
            r.dedication_text?.takeIf { it.isNotBlank() }?.let { d ->
                Text("${dedicationTypes.toMap()[r.dedication_type].orEmpty()} $d".trim(), color = MaterialTheme.colorScheme.primary)
            }
            Spacer(Modifier.height(8.dp))
            // A memorial room's slot count is not in the list, so it shows counts without a total.
            if (r.room_type == "memorial") {
                Text("${r.done_count} הושלמו · ${r.taken_count} נלקחו", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            } else {
                val total = r.target_tehillim_count * 150
                LinearProgressIndicator(
                    progress = { if (total > 0) r.done_count.toFloat() / total else 0f },
                    modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                )
                Spacer(Modifier.height(4.dp))
                Text("${r.done_count} מתוך $total הושלמו · ${r.taken_count} נלקחו", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
