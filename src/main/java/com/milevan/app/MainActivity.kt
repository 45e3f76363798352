/*
 * Hosts the Compose UI and carries an invite code from a deep link into AppNav. The code comes
 * from the launch intent on a fresh start, from the saved bundle after a recreation, or from
 * onNewIntent while the activity is running. Because pendingInviteCode is Compose state, AppNav
 * recomposes whenever it changes, and it clears the code through onPendingInviteConsumed. On
 * Android 13 and later the notification permission is also requested at creation.
 */
package com.milevan.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.milevan.app.ui.nav.AppNav
import com.milevan.app.ui.theme.MilevanTheme
import com.milevan.app.util.DeepLink

class MainActivity : ComponentActivity() {

    /**
     * Registered as a property initializer, so registration happens before the activity starts,
     * which registerForActivityResult requires; the result is ignored.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* granted or not */ }

    /** Invite code from a deep link; cleared once AppNav has consumed it, and kept over a recreation. */
    private var pendingInviteCode by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        maybeRequestNotificationsPermission()
        // The intent is read only on a fresh start; after a recreation the saved value wins, so an
        // invite already consumed (saved as null) is not pulled from the same intent again.
        pendingInviteCode = if (savedInstanceState == null) DeepLink.extractInviteCode(intent)
        else savedInstanceState.getString("pendingInviteCode")
        setContent {
            MilevanTheme {
                AppNav(
                    pendingInviteCode = pendingInviteCode,
                    onPendingInviteConsumed = { pendingInviteCode = null },
                )
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("pendingInviteCode", pendingInviteCode)
    }

    // A deep link delivered to the running activity arrives here instead of onCreate;
    // pick it up the same way.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see this one.
        setIntent(intent)
        // Only a code that is present overwrites; an intent without one leaves any pending code in
        // place.
        DeepLink.extractInviteCode(intent)?.let { pendingInviteCode = it }
    }

    private fun maybeRequestNotificationsPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); below that
        // nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }
}
