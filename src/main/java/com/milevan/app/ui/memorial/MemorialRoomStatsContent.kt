/*
 * Renders the header card body for a memorial: a label chip, the deceased's name, an optional
 * memorial date line, a progress bar and a counts line. Every value comes in through the
 * constructor, so the caller computes pct, done, taken and total beforehand. invoke only stacks
 * them top to bottom, centred.
 */
package com.milevan.app.ui.memorial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milevan.app.data.model.MemorialInfo

/** Header card content: deceased name, memorial date and reading progress. */
internal class MemorialRoomStatsContent(
    val info: MemorialInfo,
    val pct: Float,
    val done: Int,
    val taken: Int,
    val total: Int,
) : (@Composable (ColumnScope) -> Unit) {

    @Composable
    override fun invoke(scope: ColumnScope) {
        // The ColumnScope passed to invoke is not used; this nested Column supplies the 20dp
        // padding and the centring.
        Column(
            Modifier.padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            AssistChip(
                onClick = {},
                label = { Text("חדר זיכרון") },
                colors = AssistChipDefaults.assistChipColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                    labelColor = MaterialTheme.colorScheme.primary
                )
            )
            Spacer(Modifier.height(10.dp))
            Text(
                info.deceased_name,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface
            )
            // Prefer the Hebrew date, fall back to the formatted Gregorian one
            val dateDisp = info.memorial_date_hebrew
                ?: info.memorial_date_gregorian?.let(::isoToDisplay)
            // When both dates are null, the spacer and the date line are both skipped, so no empty
            // gap is left.
            if (dateDisp != null) {
                Spacer(Modifier.height(4.dp))
                Text("אזכרה: $dateDisp", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Spacer(Modifier.height(16.dp))
            // Progress is clamped to 0..1 before drawing, so pct 1.3 shows a full bar and -0.2 an
            // empty one.
            LinearProgressIndicator(
                { pct.coerceIn(0f, 1f) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(8.dp)
                    .clip(RoundedCornerShape(4.dp))
            )
            Spacer(Modifier.height(6.dp))
            // The three raw counts are shown as given and are not checked against pct, so the bar
            // and this line agree only if the caller derives pct from the same numbers.
            Text(
                "$done הושלמו · $taken נלקחו · מתוך $total חלקים",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
