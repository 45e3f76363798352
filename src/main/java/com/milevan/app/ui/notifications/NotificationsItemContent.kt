/*
 * Renders one row of a lazy notification list, giving NotifRow the notification and callbacks that
 * call respond with the "complete" or "release" action plus the shared scope, snackbar, list and
 * error state.
 */
package com.milevan.app.ui.notifications

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.milevan.app.data.model.Notification

import kotlinx.coroutines.CoroutineScope

internal class NotificationsItemContent(
    private val items: List<Notification>,
    private val scope: CoroutineScope,
    private val snackbarHost: SnackbarHostState,
    private val itemsState: MutableState<List<Notification>>,
    private val errorState: MutableState<String?>,
) {
    /**
     * As a LazyItemScope extension, Content runs only inside a lazy list item.
     */
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within items, or this lookup throws.
        val n  = items[index]
        // Callbacks are remembered per coroutine scope and notification
        NotifRow(
            n          = n,
            onComplete = remember(scope, n) { { respond(scope, snackbarHost, itemsState, errorState, n.id, "complete") } },
            onRelease  = remember(scope, n) { { respond(scope, snackbarHost, itemsState, errorState, n.id, "release") } },
        )
    }
}
