/*
 * Shows an annotated text body at 18sp with 30sp line height that fills the width and scrolls
 * vertically once it would grow taller than 320dp.
 */
package com.milevan.app.ui.memorial

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Scrollable text body, capped in height. */
private class MemorialTextContent(
    val text: AnnotatedString,
) : (@Composable () -> Unit) {

    @Composable
    override fun invoke() {
        // Modifier order matters here: heightIn caps the visible box before verticalScroll, so
        // longer text scrolls inside it, and the padding added after the scroll sits inside the
        // scrolled content.
        Text(
            text,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 320.dp)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            fontSize = 18.sp,
            lineHeight = 30.sp,
        )
    }
}
