/*
 * Draws the memorial-slot tile at a grid index, looks up that slot's assignment and marks whether
 * it belongs to the current user; a tap writes the slot into the shared selectedSlot state.
 */
package com.milevan.app.ui.memorial

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.milevan.app.data.model.Assignment
import com.milevan.app.data.model.MemorialSlot

/** Grid cell for a single memorial slot. */
private class MemorialSlotItemContent(
    val items: List<MemorialSlot>,
    val assignmentsBySlot: MutableState<Map<Int, Assignment>>,
    val me: MutableState<Int>,
    val selectedSlot: MutableState<MemorialSlot?>,
) : (@Composable (LazyGridItemScope, Int) -> Unit) {

    @Composable
    override fun invoke(scope: LazyGridItemScope, i: Int) {
        val slot = items[i]
        // The map is keyed by slot.index, not by grid position i; a missing key means the slot has
        // no assignment.
        val assignment = assignmentsBySlot.value[slot.index]
        // The third argument is true only when an assignment exists and its uid equals me.value.
        MemorialSlotTile(
            slot,
            assignment,
            assignment != null && assignment.uid == me.value,
            remember(slot) { { selectedSlot.value = slot } })
    }
}
