/*
 * Hosts the screen's snackbars by passing the caller's SnackbarHostState straight to the Material
 * 3 SnackbarHost.
 */
package com.milevan.app.ui.memorial

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

/* ── Snackbar host ─────────────────────────────────────────────────────── */

@Composable
internal fun MilevanSnackbarHost(snackbarHost: SnackbarHostState) {
    SnackbarHost(snackbarHost)
}
