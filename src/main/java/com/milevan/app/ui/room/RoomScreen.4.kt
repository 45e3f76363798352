package com.milevan.app.ui.room

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.milevan.app.util.Gematria

// Card for one day: its chapter range, a take-all button or completion status, and the chapter chips.
@Composable
private fun DayCard(
    day: Int,
    chapters: List<Int>,
    statusOf: (Int) -> ChapStatus,
    onTakeAll: () -> Unit,
) {
    // Both checks are all-or-nothing, so a day with only some chapters taken shows neither the
    // button nor the completed label.
    val allFree = chapters.all { statusOf(it) == ChapStatus.Free }
    val isComplete = chapters.all { statusOf(it) == ChapStatus.Done }
    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // day indexes DayNames directly, so it must fall within that list's bounds.
                    Text(DayNames[day], style = MaterialTheme.typography.titleMedium)
                    // chapters must be non-empty, because first() and last() throw on an empty
                    // list. The range shows the first and last entries as given, so the list
                    // should already be in order.
                    Text(
                        "פרקים ${Gematria.of(chapters.first())}–${Gematria.of(chapters.last())}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                when {
                    // This branch is checked before isComplete. Both can hold only for an empty
                    // list, which the range text above already rejects.
                    allFree -> Button(onClick = onTakeAll) {
                        Text("תפוס הכל")
                    }
                    isComplete -> Text(
                        "הושלם ✓",
                        color = Color(0xFF00754D),
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            ChapterChips(chapters, statusOf)
        }
    }
}
