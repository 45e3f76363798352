/*
 * Shows the room title on one line, or a loading placeholder while detailsState is null.
 */
package com.milevan.app.ui.room

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.milevan.app.data.model.RoomDetails

@Composable
internal fun RoomTitle(detailsState: MutableState<RoomDetails?>) {
    val title = detailsState.value?.title ?: "טוען…"
    Text(title, maxLines = 1)
}
