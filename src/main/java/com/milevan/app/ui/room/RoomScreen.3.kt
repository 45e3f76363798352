package com.milevan.app.ui.room

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.milevan.app.data.model.RoomDetails
import com.milevan.app.util.Gematria

/**
 * These are fixed ARGB values, so Done tiles look the same under any colour scheme.
 */
private val Done = Color(0xFF00BA7C)
private val DoneContainer = Color(0xFFDEF1E6)
private val DoneOn = Color(0xFF00754D)

private enum class ChapStatus { Free, Taken, Mine, Done }

private val RoomDetails.is_open get() = status == "open"

@Composable
private fun SegmentedButton(selected: Boolean, onClick: () -> Unit, text: String) {
    FilledTonalButton(
        onClick = onClick,
        colors = if (selected) ButtonDefaults.filledTonalButtonColors(
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary,
        ) else ButtonDefaults.filledTonalButtonColors(),
    ) { Text(text) }
}

// Horizontal row of one chip per chapter; tapping a chip reports its index.
@Composable
private fun TehillimChipRow(count: Int, current: Int, done: List<Boolean>, onSelect: (Int) -> Unit) {
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spacer is itself an item, so spacedBy also adds 6dp after it. The first chip
        // therefore starts 12 + 4 + 6 = 22dp from the edge.
        item { Spacer(Modifier.width(4.dp)) }
        // Chip indices are 0-based and onSelect reports that index, but the label shows index + 1.
        // Index 0 is labelled Gematria.of(1).
        items(count) { index ->
            FilterChip(
                selected = index == current,
                onClick = { onSelect(index) },
                label = { Text(Gematria.of(index + 1)) },
                enabled = !done.getOrElse(index) { false },
            )
        }
    }
}

@Composable
private fun ChapterTile(chapter: Int, status: ChapStatus, holder: String?, onClick: () -> Unit) {
    // Each status maps to a container and content colour pair. The content colour is used for both
    // text lines.
    val (bg, on) = when (status) {
        ChapStatus.Free -> MaterialTheme.colorScheme.surface to MaterialTheme.colorScheme.onSurface
        ChapStatus.Taken -> MaterialTheme.colorScheme.surfaceVariant to MaterialTheme.colorScheme.onSurfaceVariant
        ChapStatus.Mine -> MaterialTheme.colorScheme.primaryContainer to MaterialTheme.colorScheme.primary
        ChapStatus.Done -> DoneContainer to DoneOn
    }

    // The tile is clickable in every status.
    OutlinedCard(
        modifier = Modifier
            .clickable(onClick = onClick)
            .fillMaxWidth()
            .height(64.dp),
        colors = CardDefaults.outlinedCardColors(containerColor = bg),
        border = BorderStroke(
            1.dp,
            when (status) {
                ChapStatus.Mine -> MaterialTheme.colorScheme.primary
                ChapStatus.Done -> Done
                else -> MaterialTheme.colorScheme.outline
            },
        ),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(2.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text(
                text = Gematria.of(chapter),
                color = on,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            // The holder line is omitted when null. maxLines = 1 keeps long names from growing the
            // fixed 64dp tile.
            if (holder != null) Text(
                text = holder,
                color = on,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
