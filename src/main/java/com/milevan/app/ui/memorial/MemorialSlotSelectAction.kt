package com.milevan.app.ui.memorial

import androidx.compose.runtime.MutableState
import com.milevan.app.data.model.MemorialSlot

/** Marks the given slot as the selected one. */
private class MemorialSlotSelectAction(
    val slot: MemorialSlot,
    val selectedSlot: MutableState<MemorialSlot?>,
) : () -> Unit {

    /**
     * Replaces any earlier selection.
     */
    override fun invoke() {
        selectedSlot.value = slot
    }
}
