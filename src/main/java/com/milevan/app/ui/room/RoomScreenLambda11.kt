package com.milevan.app.ui.room

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Packs the captured scope, numbers and state holders into a plain no-argument callback. invoke
 * passes them unchanged, in constructor order, to roomScreenLambda11.
 */
internal class RoomScreenLambda11(private val scope: CoroutineScope, private val state: MutableState<*>, private val first: Int, private val second: Int, private val state1: MutableState<String?>, private val state2: MutableState<String>, private val state3: MutableState<Boolean>, private val state4: MutableState<Boolean>, private val state5: MutableState<String>, private val state6: MutableState<String>, private val state7: MutableState<Boolean>, private val state8: MutableState<String>) : Function0<Any?> {
    override fun invoke(): Any? = roomScreenLambda11(scope, state, first, second, state1, state2, state3, state4, state5, state6, state7, state8)
}
