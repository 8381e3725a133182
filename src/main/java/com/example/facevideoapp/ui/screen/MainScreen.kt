/*
 * Renders the main scrolling screen. On it the user picks a video and an image, starts or stops a
 * merge task, follows its progress, and downloads and previews the result. All state lives in
 * MainViewModel as StateFlows, which are collected here into Compose state, and every button or
 * picker callback calls back into the view model. The caller supplies the ActivationService, which
 * is handed to the view model before the first activation check. The caller can request later
 * re-checks through shouldRefreshActivation and is notified through onActivationRefreshed. Merging
 * is allowed only while activation is ACTIVATED and no task is running.
 */
package com.example.facevideoapp.ui.screen

import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.facevideoapp.data.ActivationInfo
import com.example.facevideoapp.data.ActivationStatus
import com.example.facevideoapp.data.TaskResult
import com.example.facevideoapp.data.TaskStatus
import com.example.facevideoapp.service.ActivationService
import com.example.facevideoapp.ui.components.ActionButtonsSection
import com.example.facevideoapp.ui.components.FileSelectionSection
import com.example.facevideoapp.ui.components.ProgressDialog
import com.example.facevideoapp.ui.components.VideoPlayerDialog
import com.example.facevideoapp.ui.components.EmbeddedVideoPlayer
import com.example.facevideoapp.viewmodel.MainViewModel
import com.example.facevideoapp.viewmodel.MainViewModelFactory
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import java.io.File

/**
 * 主界面
 * 
 * @param onActivationClick 激活界面点击回调
 * @param activationService 激活服务实例
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun MainScreen(
    onActivationClick: () -> Unit = {},
    activationService: ActivationService,
    shouldRefreshActivation: Boolean = false,
    onActivationRefreshed: () -> Unit = {},
    viewModel: MainViewModel = viewModel(factory = MainViewModelFactory(LocalContext.current))
) {
    // Captured once and shared by the file pickers, the download call and the completion Toast,
    // all of which need an Android Context.
    val context = LocalContext.current
    
    // 使用StateFlow进行数据绑定
    val uiState by viewModel.uiState.collectAsState()
    // taskResult drives several parts of the screen: the Start/Stop enablement, the progress card,
    // the progress dialog, the completion Toast and whether a download action is offered.
    val taskResult by viewModel.taskResult.collectAsState()
    val activationInfo by viewModel.activationInfo.collectAsState()
    
    // 初始化：设置激活服务并检查激活状态
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once when MainScreen enters composition. The service is set
        // before the check so the view model already holds it when checkActivationStatus is
        // called.
        viewModel.setActivationService(activationService)
        viewModel.checkActivationStatus()
    }
    
    // 监听激活刷新请求
    LaunchedEffect(shouldRefreshActivation) {
        // The effect restarts only when the flag's value changes, and only the true case does
        // work. Calling onActivationRefreshed right after lets the caller reset the flag to false.
        // If the flag stayed true, a second request would not re-run this effect.
        if (shouldRefreshActivation) {
            Log.d("MainScreen", "收到刷新请求，重新检查激活状态")
            viewModel.checkActivationStatus()
            onActivationRefreshed()
        }
    }
    // 其余状态监听
    val logMessages by viewModel.logMessages.collectAsState()
    // These flags and data only select which dialogs and sections are shown; the view model owns
    // when they change.
    val showProgressDialog by viewModel.showProgressDialog.collectAsState()
    val showResultDialog by viewModel.showResultDialog.collectAsState()
    val resultDialogData by viewModel.resultDialogData.collectAsState()
    val showVideoPlayer by viewModel.showVideoPlayer.collectAsState()
    // A non-null file means a download has produced a local video. It gates the preview card, the
    // play action and the fullscreen dialog.
    val downloadedVideoFile by viewModel.downloadedVideoFile.collectAsState()
    
    // 权限请求
    val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // Android 13+ (API 33+)
        listOf(
            android.Manifest.permission.READ_MEDIA_VIDEO,
            android.Manifest.permission.READ_MEDIA_IMAGES
        )
    } else {
        // Android 12 及以下
        listOf(
            android.Manifest.permission.READ_EXTERNAL_STORAGE
        )
    }
    // On API 33 and above both READ_MEDIA permissions are requested; below that only
    // READ_EXTERNAL_STORAGE is. allPermissionsGranted is true only when every entry in this list
    // is granted.
    val permissionsState = rememberMultiplePermissionsState(permissions)
    
    // 文件选择器
    val videoLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let {
            // GetContent delivers null when the user backs out of the picker, so only a real URI
            // is logged and passed to the view model together with the context.
            viewModel.addLogMessage("📹 选择了视频文件: $uri")
            viewModel.selectVideoFile(it, context)
        }
    }

    val imageLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let { 
            viewModel.addLogMessage("📸 选择了图片文件: $uri")
            viewModel.selectImageFile(it, context) 
        }
    }

    // UI布局
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(WindowInsets.systemBars.asPaddingValues())
            .padding(16.dp)
            .verticalScroll(rememberScrollState())
    ) {
        // 标题区域
        TitleSection()
        
        Spacer(modifier = Modifier.height(8.dp))
        
        // 激活状态区域
        ActivationSection(
            activationInfo = activationInfo,
            onActivationClick = onActivationClick
        )
        
        Spacer(modifier = Modifier.height(16.dp))
        
        // 文件选择区域
        FileSelectionSection(
            uiState = uiState,
            onVideoSelect = {
                viewModel.addLogMessage("🔍 点击了视频选择按钮")
                if (permissionsState.allPermissionsGranted) {
                    viewModel.addLogMessage("✅ 权限已授予，启动文件选择器")
                    videoLauncher.launch("video/*")
                } else {
                    viewModel.addLogMessage("⚠️ 需要权限，请求权限中...")
                    permissionsState.launchMultiplePermissionRequest()
                }
            },
            onImageSelect = {
                viewModel.addLogMessage("🔍 点击了图片选择按钮")
                if (permissionsState.allPermissionsGranted) {
                    viewModel.addLogMessage("✅ 权限已授予，启动文件选择器")
                    imageLauncher.launch("image/*")
                } else {
                    viewModel.addLogMessage("⚠️ 需要权限，请求权限中...")
                    permissionsState.launchMultiplePermissionRequest()
                }
            }
        )
        
        Spacer(modifier = Modifier.height(16.dp))
        
        // 控制按钮区域
        ControlButtonsSection(
            taskResult = taskResult,
            activationInfo = activationInfo,
            onStartMerge = { viewModel.startMerge() },
            onStopTask = { viewModel.stopTask() },
            onClearForm = { viewModel.clearForm() }
        )
        
        Spacer(modifier = Modifier.height(16.dp))
        
        // 进度状态区域
        if (taskResult.status != TaskStatus.COMPLETED) {
            // The progress card is shown for every status except COMPLETED, including states where
            // no task has started.
            ProgressSection(taskResult = taskResult)
        }
        
        Spacer(modifier = Modifier.height(16.dp))
        
        // 视频预览区域（如果有下载的视频）
        if (downloadedVideoFile != null) {
            // Shown only after a download has produced a file. The fullscreen button here and the
            // play action below both open the same VideoPlayerDialog.
            VideoPreviewSection(
                videoFile = downloadedVideoFile,
                onPlayFullscreen = { viewModel.showVideoPlayer() }
            )
            
            Spacer(modifier = Modifier.height(16.dp))
        }
        
        // 操作按钮区域
        ActionButtonsSection(
            onDownloadVideo = if (taskResult.status == TaskStatus.COMPLETED && taskResult.videoUrl != null) {
                { viewModel.downloadVideo(context) }
            } else null,
            onPlayVideo = if (downloadedVideoFile != null) {
                { viewModel.showVideoPlayer() }
            } else null
        )
        
        // 检查权限
        LaunchedEffect(permissionsState.allPermissionsGranted) {
            // Keyed on the grant result, so this logs once on first composition and again each
            // time the combined grant flips between granted and not granted.
            if (permissionsState.allPermissionsGranted) {
                viewModel.addLogMessage("✅ 所有权限已授予")
            } else {
                viewModel.addLogMessage("⚠️ 权限未完全授予，请在设置中手动授予存储权限")
            }
        }

        // 进度提示窗
        ProgressDialog(
            showDialog = showProgressDialog,
            status = taskResult.status,
            progress = taskResult.progress,
            onDismiss = { viewModel.stopTask() }
        )

        // 完成状态监听
        LaunchedEffect(taskResult.status) {
            // Keyed on the status, so the Toast fires once per change into COMPLETED rather than
            // on every recomposition. It also fires on first composition if the status is already
            // COMPLETED.
            if (taskResult.status == TaskStatus.COMPLETED) {
                Toast.makeText(context, "处理完成！", Toast.LENGTH_SHORT).show()
            }
        }

        // 视频全屏对话框
        VideoPlayerDialog(
            isVisible = showVideoPlayer,
            videoFile = downloadedVideoFile,
            onDismiss = { viewModel.dismissVideoPlayer() }
        )
    }
}

/**
 * Static header card with the app title; it takes no state.
 */
@Composable
private fun TitleSection() {
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Text(
            text = "智能换脸",
            modifier = Modifier.padding(16.dp),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Three equal-width buttons. Start needs ACTIVATED and a status outside VALIDATING, SUBMITTING and
 * PROCESSING. Stop is enabled in exactly those three statuses, so Start and Stop are never enabled
 * together; both are disabled when the status is idle and activation is missing. Clear is always
 * enabled.
 */
@Composable
private fun ControlButtonsSection(
    taskResult: TaskResult,
    activationInfo: ActivationInfo,
    onStartMerge: () -> Unit,
    onStopTask: () -> Unit,
    onClearForm: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Enabled only if both conditions hold. For example, ACTIVATED with PROCESSING leaves
            // it disabled, and EXPIRED with FAILED leaves it disabled too.
            Button(
                onClick = onStartMerge,
                modifier = Modifier.weight(1f),
                enabled = activationInfo.status == ActivationStatus.ACTIVATED && 
                         taskResult.status !in listOf(TaskStatus.VALIDATING, TaskStatus.SUBMITTING, TaskStatus.PROCESSING)
            ) {
                Text("开始")
            }
            
            // Stopping is offered only while a task is in one of the three running statuses.
            OutlinedButton(
                onClick = onStopTask,
                modifier = Modifier.weight(1f),
                enabled = taskResult.status in listOf(TaskStatus.VALIDATING, TaskStatus.SUBMITTING, TaskStatus.PROCESSING)
            ) {
                Text("停止")
            }
            
            OutlinedButton(
                onClick = onClearForm,
                modifier = Modifier.weight(1f)
            ) {
                Text("清空")
            }
        }
    }
}

/**
 * Shows the progress text next to a status icon, an indeterminate bar while a task runs, and the
 * elapsed time once a start time exists.
 */
@Composable
private fun ProgressSection(taskResult: TaskResult) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = taskResult.progress,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium
                )
                
                // PROCESSING gets a spinner, COMPLETED a check icon and FAILED an error icon.
                // VALIDATING, SUBMITTING and any other status show only the text and, below it,
                // the bar.
                when (taskResult.status) {
                    TaskStatus.PROCESSING -> {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            strokeWidth = 2.dp
                        )
                    }
                    TaskStatus.COMPLETED -> {
                        Icon(
                            imageVector = Icons.Default.CheckCircle,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }
                    TaskStatus.FAILED -> {
                        Icon(
                            imageVector = Icons.Default.Error,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = MaterialTheme.colorScheme.error
                        )
                    }
                    else -> { /* 无图标 */ }
                }
            }
            
            // With no progress value given, LinearProgressIndicator animates indefinitely, because
            // the task reports progress as text rather than as a fraction.
            if (taskResult.status in listOf(TaskStatus.VALIDATING, TaskStatus.SUBMITTING, TaskStatus.PROCESSING)) {
                Spacer(modifier = Modifier.height(8.dp))
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            
            // 显示处理时间计数器
            if (taskResult.startTime != null) {
                Spacer(modifier = Modifier.height(8.dp))
                // While endTime is null the current clock is used. That value is read during
                // composition, so the displayed time changes only when this card recomposes.
                val endTime = taskResult.endTime ?: System.currentTimeMillis()
                val timeDiff = endTime - taskResult.startTime
                // Integer division truncates. For example, startTime 1000 and endTime 126500 give
                // 125500 ms, which is 125 s, shown as 2分5秒.
                val seconds = timeDiff / 1000
                val minutes = seconds / 60
                val remainingSeconds = seconds % 60
                Text(
                    text = "用时: ${minutes}分${remainingSeconds}秒",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/**
 * Card for the downloaded result: a title row with a fullscreen button, the inline
 * EmbeddedVideoPlayer, and the file's name and size.
 */
@Composable
private fun VideoPreviewSection(
    videoFile: File?,
    onPlayFullscreen: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp)
        ) {
            // 标题行：预览标题与大窗播放按钮
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "融合结果预览",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary
                )
                Button(
                    onClick = onPlayFullscreen,
                    modifier = Modifier.height(36.dp)
                ) {
                    Text("全屏")
                }
            }
            
            Spacer(modifier = Modifier.height(12.dp))
            
            // 内置简易播放器
            EmbeddedVideoPlayer(
                videoFile = videoFile,
                modifier = Modifier.fillMaxWidth()
            )
            
            // Name and size appear only for a non-null file. File.length() returns 0 for a missing
            // file, which would be shown as 0B.
            if (videoFile != null) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "文件: ${videoFile.name}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    text = "大小: ${formatFileSize(videoFile.length())}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/**
 * Picks the largest unit whose threshold the value reaches and floors with integer division. For
 * example, 1536 gives 1KB and 5000000 gives 4MB (5000000 / 1048576 ≈ 4.77). The thresholds are Int
 * products; 1024³ still fits in Int, and they are compared against the Long input. Negative input
 * falls into the B branch.
 */
private fun formatFileSize(bytes: Long): String {
    return when {
        bytes < 1024 -> "${bytes}B"
        bytes < 1024 * 1024 -> "${bytes / 1024}KB"
        bytes < 1024 * 1024 * 1024 -> "${bytes / (1024 * 1024)}MB"
        else -> "${bytes / (1024 * 1024 * 1024)}GB"
    }
}

/**
 * Shows the activation message on a card coloured by status, with an activate button whenever the
 * status is not ACTIVATED.
 */
@Composable
private fun ActivationSection(
    activationInfo: ActivationInfo,
    onActivationClick: () -> Unit
) {
    // ACTIVATED uses primaryContainer and EXPIRED uses errorContainer; every other status falls
    // back to surfaceVariant. The text colour below follows the same three-way split so it stays
    // paired with its container.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = when (activationInfo.status) {
                ActivationStatus.ACTIVATED -> MaterialTheme.colorScheme.primaryContainer
                ActivationStatus.EXPIRED -> MaterialTheme.colorScheme.errorContainer
                else -> MaterialTheme.colorScheme.surfaceVariant
            }
        )
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Text(
                    text = "激活状态",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // The message text comes from the view model as is; only its colour depends on the
                // status.
                Text(
                    text = activationInfo.message,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium,
                    color = when (activationInfo.status) {
                        ActivationStatus.ACTIVATED -> MaterialTheme.colorScheme.onPrimaryContainer
                        ActivationStatus.EXPIRED -> MaterialTheme.colorScheme.onErrorContainer
                        else -> MaterialTheme.colorScheme.onSurfaceVariant
                    }
                )
            }
            
            // The activation entry point is hidden once activation is ACTIVATED; while it is
            // EXPIRED it stays visible.
            if (activationInfo.status != ActivationStatus.ACTIVATED) {
                Button(
                    onClick = onActivationClick,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary
                    )
                ) {
                    Text("激活")
                }
            }
        }
    }
}
