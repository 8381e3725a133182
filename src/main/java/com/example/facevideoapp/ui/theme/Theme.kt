/*
 * Wraps content in MaterialTheme with the default Material 3 dark or light color scheme, chosen
 * from the system setting at each recomposition. Typography and shapes stay at their defaults.
 */
package com.example.facevideoapp.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * 应用的 Material 3 主题
 */
@Composable
fun FaceVideoAppTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme(),
        content = content
    )
}
