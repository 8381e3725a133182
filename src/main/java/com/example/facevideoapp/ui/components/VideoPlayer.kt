/*
 * Shows a video file with Media3 ExoPlayer in two forms: a full-screen dialog that starts playing
 * on its own, and an inline card that waits for the user to press play. Each composable keeps its
 * player in remembered state. A LaunchedEffect keyed on the file releases the previous player and
 * builds a new one, and a DisposableEffect releases the player when the composable leaves
 * composition. Both resolve their source through getMediaUri, which can turn a marker file holding
 * a URL into a network stream. While no player is stored yet, a spinner or placeholder text fills
 * the video area.
 */
package com.example.facevideoapp.ui.components

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.io.File

/**
 * Composes nothing unless it is visible and has a file. When the caller sets isVisible to false,
 * VideoPlayerContent leaves composition, and its dispose step releases the player.
 */
@Composable
fun VideoPlayerDialog(
    isVisible: Boolean,
    videoFile: File?,
    onDismiss: () -> Unit
) {
    if (isVisible && videoFile != null) {
        // Back press calls onDismiss, but a tap outside the card does not close the dialog. With
        // usePlatformDefaultWidth off, the card can fill the whole screen.
        Dialog(
            onDismissRequest = onDismiss,
            properties = DialogProperties(
                dismissOnBackPress = true,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false
            )
        ) {
            VideoPlayerContent(
                videoFile = videoFile,
                onClose = onDismiss
            )
        }
    }
}

@Composable
private fun VideoPlayerContent(
    videoFile: File,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    // The player is kept in state so that assigning it recomposes the UI and swaps the spinner for
    // the PlayerView.
    val exoPlayer = remember { mutableStateOf<ExoPlayer?>(null) }
    
    // 创建和管理ExoPlayer
    LaunchedEffect(videoFile) {
        // Releasing before building lets a change of file free the old player's decoder and
        // buffers.
        exoPlayer.value?.release()
        val newPlayer = ExoPlayer.Builder(context).build()
        
        // If setup throws, the new player is still stored below, so the view shows an empty player
        // instead of a spinner that never stops.
        try {
            // 处理网络视频和本地视频
            val mediaUri = getMediaUri(videoFile)
            Log.i("VideoPlayer", "准备播放: $mediaUri")
            
            val mediaItem = MediaItem.fromUri(mediaUri)
            newPlayer.setMediaItem(mediaItem)
            newPlayer.prepare()
            // Playback begins on its own once preparation has buffered enough media.
            newPlayer.playWhenReady = true // 自动播放
            Log.i("VideoPlayer", "播放器初始化完成")
        } catch (e: Exception) {
            Log.e("VideoPlayer", "播放器初始化失败", e)
        }
        
        exoPlayer.value = newPlayer
    }
    
    // 清理播放器资源
    DisposableEffect(Unit) {
        // Keyed on Unit, so this runs only once, when the dialog content leaves composition.
        // Releases for each new file happen in the LaunchedEffect instead.
        onDispose {
            exoPlayer.value?.release()
            exoPlayer.value = null
        }
    }
    
    Card(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        shape = RoundedCornerShape(12.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 顶部控制栏
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.primary)
                    .padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "视频播放器",
                    color = MaterialTheme.colorScheme.onPrimary,
                    style = MaterialTheme.typography.titleMedium
                )
                
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    IconButton(
                        onClick = onClose
                    ) {
                        Text(
                            text = "✕",
                            color = MaterialTheme.colorScheme.onPrimary,
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                }
            }
            
            // 视频播放区域
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(Color.Black),
                contentAlignment = Alignment.TopStart
            ) {
                // The factory runs once for the view's lifetime, so only the update lambda picks
                // up a player that was rebuilt for a new file.
                exoPlayer.value?.let { player ->
                    AndroidView(
                        factory = { context ->
                            PlayerView(context).apply {
                                this.player = player
                                useController = true
                                controllerAutoShow = true
                            }
                        },
                        // Rebinds the view when a new file brings a new player.
                        update = { it.player = player },
                        modifier = Modifier.fillMaxSize()
                    )
                }
                
                // 加载指示器
                if (exoPlayer.value == null) {
                    // Shown only between first composition and the LaunchedEffect storing its
                    // player.
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                }
            }
            
            // 底部信息栏
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "文件名: ${videoFile.name}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text(
                        text = "大小: ${formatFileSize(videoFile.length())}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                
                Button(
                    onClick = onClose,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary
                    )
                ) {
                    Text("关闭")
                }
            }
        }
    }
}

/**
 * 行内视频播放器
 */
@Composable
fun EmbeddedVideoPlayer(
    videoFile: File?,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Same lifecycle as the dialog player, but a null file builds no player at all.
    val exoPlayer = remember { mutableStateOf<ExoPlayer?>(null) }
    
    // 创建和管理ExoPlayer
    LaunchedEffect(videoFile) {
        // The old player is released even when the new file is null. The null check below then
        // keeps the view from showing it.
        exoPlayer.value?.release()
        if (videoFile != null) {
            val newPlayer = ExoPlayer.Builder(context).build()
            
            try {
                // 处理网络视频和本地视频
                val mediaUri = getMediaUri(videoFile)
                Log.i("EmbeddedPlayer", "准备播放: $mediaUri")
                
                val mediaItem = MediaItem.fromUri(mediaUri)
                newPlayer.setMediaItem(mediaItem)
                newPlayer.prepare()
                // The media is prepared but waits until the user presses play in the controller.
                newPlayer.playWhenReady = false // 不自动播放
                Log.i("EmbeddedPlayer", "嵌入式播放器初始化完成")
            } catch (e: Exception) {
                Log.e("EmbeddedPlayer", "嵌入式播放器初始化失败", e)
            }
            
            exoPlayer.value = newPlayer
        }
    }
    
    // 清理播放器资源
    DisposableEffect(Unit) {
        onDispose {
            exoPlayer.value?.release()
            exoPlayer.value = null
        }
    }
    
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        // Both checks matter here: a null file shows the no-video text, and a file whose player is
        // not yet stored shows the loading text.
        if (videoFile != null && exoPlayer.value != null) {
            AndroidView(
                factory = { context ->
                    PlayerView(context).apply {
                        this.player = exoPlayer.value
                        useController = true
                        // Controls stay hidden until the user taps the view, so the inline card
                        // starts as a plain frame.
                        controllerAutoShow = false
                    }
                },
                // Rebinds the view when a new file brings a new player.
                update = { it.player = exoPlayer.value },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp)
                    .clip(RoundedCornerShape(8.dp))
            )
        } else {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = if (videoFile == null) "暂无视频" else "加载中...",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

/**
 * Uses 1024-based units with integer division, so values are truncated rather than rounded. For
 * example, 1536 bytes gives "1KB", and 5,000,000 bytes gives 5,000,000 / 1,048,576 = 4, so "4MB".
 * A negative size falls into the first branch and prints as-is.
 */
private fun formatFileSize(bytes: Long): String {
    return when {
        bytes < 1024 -> "${bytes}B"
        bytes < 1024 * 1024 -> "${bytes / 1024}KB"
        // 1024 * 1024 * 1024 is 1,073,741,824, which still fits in Int, and it is widened to Long
        // when compared with bytes.
        bytes < 1024 * 1024 * 1024 -> "${bytes / (1024 * 1024)}MB"
        else -> "${bytes / (1024 * 1024 * 1024)}GB"
    }
}

/**
 * 获取媒体URI，处理网络视频和本地视频
 */
private fun getMediaUri(videoFile: File): String {
    // A file counts as a network marker only if its name is exactly network_video.mp4 and it
    // exists. Its trimmed text is used as the URI when it starts with "http", which also covers
    // https.
    return try {
        // 检查是否是网络URL标记文件
        if (videoFile.name == "network_video.mp4" && videoFile.exists()) {
            // Trimming drops a trailing newline or spaces, which would otherwise end up inside the
            // URL given to MediaItem.
            val urlContent = videoFile.readText().trim()
            if (urlContent.startsWith("http")) {
                Log.i("VideoPlayer", "使用网络URL: $urlContent")
                // This returns straight from getMediaUri and skips the local fallback below.
                return urlContent
            }
        }
        
        // 否则使用本地文件
        val localUri = videoFile.toURI().toString()
        Log.i("VideoPlayer", "使用本地文件: $localUri")
        localUri
    } catch (e: Exception) {
        Log.e("VideoPlayer", "获取媒体URI失败", e)
        // If reading the marker fails, for example with an I/O error, the code falls back to the
        // file's own URI. Callers therefore always get a string to pass to MediaItem.fromUri.
        videoFile.toURI().toString()
    }
}
