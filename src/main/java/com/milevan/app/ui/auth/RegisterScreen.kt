package com.milevan.app.ui.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.milevan.app.data.api.ApiClient
import com.milevan.app.data.model.RegisterRequest
import kotlinx.coroutines.launch

@Composable
fun RegisterScreen(onLoginSuccess: () -> Unit, onBackToLogin: () -> Unit) {
    var username by remember { mutableStateOf("") }
    var displayName by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var err by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    AuthForm("הרשמה", err, busy, "הירשם", onSubmit = {
        val name = displayName.trim()
        // Same rule as the server and the profile: 2..80 characters after trimming.
        if (name.length !in 2..80) {
            err = "השם להצגה חייב להכיל 2–80 תווים"
            return@AuthForm
        }
        busy = true
        scope.launch {
            err = authenticate({ ApiClient.service.register(RegisterRequest(username.trim(), name, password)) }, onLoginSuccess)
            busy = false
        }
    }, altLabel = "כבר יש לך חשבון? להתחברות", onAlt = onBackToLogin) {
        OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = { Text("שם משתמש") }, singleLine = true)
        OutlinedTextField(displayName, { displayName = it }, Modifier.fillMaxWidth(), label = { Text("שם להצגה") }, singleLine = true)
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("סיסמה") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
    }
}
