/*
 * Shows a preview of how the reading is divided. A caption gives the number of slots, a wrapping
 * row shows one LetterChip per slot in list order, and a closing note explains the letters.
 * Nothing is grouped or removed, so a repeated letter gets its own chip each time.
 */
package com.milevan.app.ui.memorial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * FlowRow belongs to the experimental layout API, so this opt-in is required for the code to
 * compile.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PreviewSlotsContent(previewSlots: List<String>) {
    Column(modifier = Modifier.padding(14.dp)) {
        // Only the slot count comes from the data; the per-slot verse figure in this caption is
        // fixed text.
        Text(
            "חלוקה אוטומטית · ${previewSlots.size} חלקי קריאה (8 פסוקים כל אחד)",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(modifier = Modifier.height(10.dp))
        // Chips wrap onto new lines once the width runs out. With 10 slots, indices 6 to 9 get the
        // alternate style; with 4 or fewer slots, size - 4 is zero or less, so every chip does.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The last four slots are shown with the alternate chip style.
            previewSlots.forEachIndexed { index, slot ->
                LetterChip(slot, index >= previewSlots.size - 4)
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        // This note matches the rendering above, where each duplicate letter is a separate task
        // with its own chip.
        Text(
            "אותיות זהות = משימות נפרדות. שני אנשים יכולים לקחת את אותה אות (בתפקידים שונים).",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
