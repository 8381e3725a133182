/*
 * Stateless composables for the main screen. They draw what the caller passes in and report taps
 * back through callbacks. The file card reads only the two File fields of MainUiState. The action
 * row enables each button only when its callback is non-null. The progress dialog exists only
 * while showDialog is true, and its title depends on the TaskStatus.
 */
package com.example.facevideoapp.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.facevideoapp.data.TaskStatus
import com.example.facevideoapp.viewmodel.MainUiState
import java.io.File

/**
 * 视频与人脸图片的选择区域
 */
@Composable
fun FileSelectionSection(
    uiState: MainUiState,
    onVideoSelect: () -> Unit,
    onImageSelect: () -> Unit
) {
    // Only videoFile and imageFile are read here. The path strings and option flags in MainUiState
    // play no part in this card.
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            // The Robolectric tests find these rows by their button texts ("选择视频", "选择图片"), so
            // renaming the texts breaks those tests.
            FileRow(label = "视频文件", file = uiState.videoFile, buttonText = "选择视频", onSelect = onVideoSelect)
            Spacer(modifier = Modifier.height(12.dp))
            FileRow(label = "人脸图片", file = uiState.imageFile, buttonText = "选择图片", onSelect = onImageSelect)
        }
    }
}

@Composable
private fun FileRow(label: String, file: File?, buttonText: String, onSelect: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the label column all the width the button leaves, which keeps the
        // button at its natural size on the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = label,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Only the file name is shown, never the path. A null file shows "未选择", and the clear
            // test expects two of these after the form is emptied.
            Text(
                text = file?.name ?: "未选择",
                style = MaterialTheme.typography.bodyMedium
            )
        }
        OutlinedButton(onClick = onSelect) {
            Text(buttonText)
        }
    }
}

/**
 * 下载与播放操作；回调为 null 时按钮不可用
 */
@Composable
fun ActionButtonsSection(
    onDownloadVideo: (() -> Unit)?,
    onPlayVideo: (() -> Unit)?
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // A disabled Button ignores clicks, so the safe call is only there because onClick must be
        // non-null. Passing a null callback is how the caller disables the action.
        Button(
            onClick = { onDownloadVideo?.invoke() },
            modifier = Modifier.weight(1f),
            enabled = onDownloadVideo != null
        ) {
            Text("下载视频")
        }
        Button(
            onClick = { onPlayVideo?.invoke() },
            modifier = Modifier.weight(1f),
            enabled = onPlayVideo != null
        ) {
            Text("播放视频")
        }
    }
}

/**
 * 处理进度提示窗；停止按钮与关闭都调用 onDismiss
 */
@Composable
fun ProgressDialog(
    showDialog: Boolean,
    status: TaskStatus,
    progress: String,
    onDismiss: () -> Unit
) {
    // When showDialog is false nothing is composed, so the dialog disappears on the next
    // recomposition without any dismiss call.
    if (showDialog) {
        AlertDialog(
            onDismissRequest = onDismiss,
            title = {
                Text(
                    when (status) {
                        // Only VALIDATING and SUBMITTING get their own titles. Every other
                        // TaskStatus value falls through to "处理中".
                        TaskStatus.VALIDATING -> "验证中"
                        TaskStatus.SUBMITTING -> "提交中"
                        else -> "处理中"
                    }
                )
            },
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The spinner is indeterminate, and the progress string is shown as given
                    // without being parsed.
                    CircularProgressIndicator()
                    Spacer(modifier = Modifier.width(16.dp))
                    Text(progress)
                }
            },
            confirmButton = {
                TextButton(onClick = onDismiss) {
                    // The stop button and a back press or outside tap both reach onDismiss, so the
                    // caller cannot tell them apart. The stop test clicks this exact text.
                    Text("停止处理")
                }
            }
        )
    }
}
