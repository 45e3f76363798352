package com.milevan.app.ui.room

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.milevan.app.util.Gematria

/**
 * One chip per chapter, in list order, labelled by Gematria.of and coloured by its status.
 */
@Composable
private fun ChapterChips(chapters: List<Int>, statusOf: (Int) -> ChapStatus) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        chapters.forEach { c ->
            val status = statusOf(c)
            // No else branch, so adding a ChapStatus value will not compile until it gets a
            // background here.
            val bg = when (status) {
                ChapStatus.Mine -> MaterialTheme.colorScheme.primary
                ChapStatus.Done -> Color(0xFF00BA7C)
                ChapStatus.Taken -> MaterialTheme.colorScheme.surfaceVariant
                ChapStatus.Free -> MaterialTheme.colorScheme.surface
            }
            // White text only on the filled backgrounds; the fixed green of Done does not follow
            // the theme.
            val fg = when (status) {
                ChapStatus.Mine, ChapStatus.Done -> Color.White
                else -> MaterialTheme.colorScheme.onSurface
            }
            Box(
                modifier = Modifier.background(bg, RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
            ) { Text(Gematria.of(c), color = fg, style = MaterialTheme.typography.labelSmall) }
        }
    }
}
