package com.milevan.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.milevan.app.data.api.ApiClient
import com.milevan.app.data.model.AuthResponse
import com.milevan.app.data.model.LoginRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun LoginScreen(onLoginSuccess: () -> Unit, onRegister: () -> Unit) {
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var err by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    AuthForm("התחברות", err, busy, "התחבר", onSubmit = {
        busy = true
        scope.launch {
            err = authenticate({ ApiClient.service.login(LoginRequest(username.trim(), password)) }, onLoginSuccess)
            busy = false
        }
    }, altLabel = "אין לך חשבון? להרשמה", onAlt = onRegister) {
        OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = { Text("שם משתמש") }, singleLine = true)
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("סיסמה") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
    }
}

/** Sends the login/register request; on ok keeps the session's csrf and goes on. Returns the error to show, if any. */
internal suspend fun authenticate(call: suspend () -> AuthResponse, onLoginSuccess: () -> Unit): String? {
    val r = try {
        withContext(Dispatchers.IO) { call() }
    } catch (e: Exception) {
        return "שגיאת רשת: ${e.message}"
    }
    if (!r.ok) return r.error ?: "שגיאה"
    ApiClient.csrf = r.csrf
    onLoginSuccess()
    return null
}

@Composable
internal fun AuthForm(
    title: String, err: String?, busy: Boolean, submitLabel: String, onSubmit: () -> Unit,
    altLabel: String, onAlt: () -> Unit, fields: @Composable () -> Unit,
) {
    Scaffold(topBar = { TopAppBar(title = { Text(title) }) }) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            fields()
            err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(onSubmit, Modifier.fillMaxWidth(), enabled = !busy) {
                if (busy) CircularProgressIndicator(Modifier.size(18.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
                else Text(submitLabel)
            }
            TextButton(onAlt, Modifier.fillMaxWidth()) { Text(altLabel) }
        }
    }
}
