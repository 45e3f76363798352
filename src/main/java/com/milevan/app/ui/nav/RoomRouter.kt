package com.milevan.app.ui.nav

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.milevan.app.data.api.ApiClient
import com.milevan.app.ui.memorial.MemorialRoomScreen
import com.milevan.app.ui.room.RoomScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads the room once to pick its screen: memorial rooms (Psalm 119 by letters) or regular ones. */
@Composable
fun RoomRouter(roomId: Int, onBack: () -> Unit) {
    var roomType by remember(roomId) { mutableStateOf<String?>(null) }
    var err by remember(roomId) { mutableStateOf<String?>(null) }
    LaunchedEffect(roomId) {
        try {
            roomType = withContext(Dispatchers.IO) { ApiClient.service.showRoom(roomId) }.room.room_type
        } catch (e: Exception) {
            err = "שגיאה בטעינה: ${e.message}"
        }
    }
    when {
        roomType == "memorial" -> MemorialRoomScreen(roomId, onBack)
        roomType != null -> RoomScreen(roomId, onBack)
        else -> Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
            if (err == null) CircularProgressIndicator()
            else {
                Text(err!!, color = MaterialTheme.colorScheme.error)
                TextButton(onBack) { Text("חזרה") }
            }
        }
    }
}
