package com.milevan.app.ui.room

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope

/**
 * Packs the captured numbers, scope, haptic feedback and state holders into a no-argument
 * callback. invoke passes every value unchanged, in constructor order, to roomScreenLambda14.
 */
internal class RoomScreenLambda14(private val first: Int, private val second: Int, private val state: MutableState<*>, private val scope: CoroutineScope, private val feedback: HapticFeedback, private val state1: MutableState<Boolean>, private val state2: MutableState<Boolean>, private val state3: MutableState<Boolean>, private val state4: MutableState<Boolean>, private val state5: MutableState<String>, private val state6: MutableState<String>, private val state7: MutableState<Boolean>) : Function0<Any?> {
    override fun invoke(): Any? = roomScreenLambda14(first, second, state, scope, feedback, state1, state2, state3, state4, state5, state6, state7)
}
