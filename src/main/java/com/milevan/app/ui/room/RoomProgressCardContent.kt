/*
 * Renders a room's progress card body as one padded column: an optional dedication line, the
 * target count, a clamped progress bar, the done/taken/total counts and the room's join code. The
 * caller computes every number, and this code only formats and lays them out.
 */
package com.milevan.app.ui.room

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.milevan.app.data.model.RoomDetails

@Composable
fun ColumnScope.RoomProgressCardContent(details: RoomDetails, pct: Float, doneCount: Int, takenCount: Int, total: Int) {
    Column(Modifier.padding(16.dp)) {
        // A dedication (when the creator set one) shown right above the target + progress,
        // with the honorific prefix by type. A null/blank dedication_text is skipped, and
        // the prefix is omitted for an unknown/empty dedication_type.
        details.dedication_text?.takeIf { it.isNotBlank() }?.let { d ->
            val prefix = when (details.dedication_type) {
                "refuah" -> "לרפואה שלמה"
                "simcha" -> "לשמחת"
                "iluy" -> "לעילוי נשמת"
                "hatzlacha" -> "להצלחת"
                else -> ""
            }
            // Trimming drops the leading space when the prefix is empty, so an unknown type with
            // text "X" gives " X", which is shown as "X".
            Text("$prefix $d".trim(), color = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.height(6.dp))
        }
        // The target count is prefixed with a multiplication sign, so a target of 3 reads as ×3.
        Text("×${details.target_tehillim_count} תהילים שלמים", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(10.dp))
        // The bar is given a lambda that clamps pct into 0..1, so 1.3 draws full and -0.2 draws
        // empty. Keying remember on pct rebuilds that lambda only when the fraction changes.
        val progress = remember(pct) { { pct.coerceIn(0f, 1f) } }
        LinearProgressIndicator(progress = progress, modifier = Modifier
            .fillMaxWidth()
            .height(8.dp)
            .clip(RoundedCornerShape(4.dp)))
        Spacer(Modifier.height(6.dp))
        // The three counts are shown exactly as passed. pct comes in separately and is not derived
        // from them here.
        Text("$doneCount הושלמו · $takenCount נלקחו · מתוך $total", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(8.dp))
        Text("קוד החדר: ${details.join_code}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
}
