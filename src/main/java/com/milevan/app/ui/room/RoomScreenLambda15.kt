package com.milevan.app.ui.room

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.milevan.app.data.model.Assignment
import kotlinx.coroutines.CoroutineScope

/**
 * Packs the captured assignment with the numbers, scope, feedback and state holders into a
 * no-argument callback. invoke passes them unchanged, in constructor order, to roomScreenLambda15.
 */
internal class RoomScreenLambda15(private val assignment: Assignment, private val first: Int, private val second: Int, private val state: MutableState<*>, private val scope: CoroutineScope, private val feedback: HapticFeedback, private val state1: MutableState<Boolean>, private val state2: MutableState<Boolean>, private val state3: MutableState<Boolean>, private val state4: MutableState<Boolean>, private val state5: MutableState<String>, private val state6: MutableState<String>, private val state7: MutableState<Boolean>) : Function0<Any?> {
    override fun invoke(): Any? = roomScreenLambda15(assignment, first, second, state, scope, feedback, state1, state2, state3, state4, state5, state6, state7)
}
