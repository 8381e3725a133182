/*
 * Runs a face-merge workflow for one screen. The user picks a video and a face image, and
 * startMerge checks local activation and both files. It then uploads them as one multipart request
 * and polls the server by job id until the server reports success or failure, or 20 minutes pass.
 * On success, the URL in the result JSON is downloaded into memory and saved: through MediaStore
 * on Android 10+, to the public Movies folder before that, or to the app's files directory if
 * either throws. The saved file then goes to the player through downloadedVideoFile. All state
 * lives in private MutableStateFlows exposed read-only; updateTaskStatus alone moves the task
 * status and decides which dialog is visible, and logMessage appends timestamped lines to the
 * on-screen log.
 */
package com.example.facevideoapp.viewmodel

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.facevideoapp.data.ActivationInfo
import com.example.facevideoapp.data.ActivationStatus
import com.example.facevideoapp.data.ApiResponse
import com.example.facevideoapp.data.QueryResponse
import com.example.facevideoapp.data.TaskResult
import com.example.facevideoapp.data.TaskStatus
import com.example.facevideoapp.network.NetworkModule
import com.example.facevideoapp.service.ActivationService
import com.example.facevideoapp.utils.FileUtils
import com.google.gson.Gson
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 主界面ViewModel
 * 管理主要的UI状态和业务逻辑
 */
class MainViewModel(private val context: Context) : ViewModel() {

    companion object {
        /**
         * Tag for every Logcat line written by this ViewModel.
         */
        private const val TAG = "FaceVideoApp"
    }

    /**
     * Stays null until setActivationService is called; while it is null, checkActivationStatus
     * only logs a warning and leaves activationInfo unchanged.
     */
    private var activationService: ActivationService? = null
    
    /**
     * Built once at construction from the constructor's context; every upload, status query and
     * video download goes through it.
     */
    private val apiService = NetworkModule.getApiService(context)
    /**
     * Holds only the most recent merge coroutine; starting another merge replaces the reference
     * without cancelling the earlier one, so stopTask reaches only the latest.
     */
    private var mergeJob: Job? = null
    /**
     * Used only to parse the JSON string carried in a successful query result into a Map.
     */
    private val gson = Gson()
    
    // UI状态
    private val _uiState = MutableStateFlow(MainUiState())
    /**
     * Holds the picked files, their paths and the watermark and enhance options; it is changed
     * only through copy, so each update emits a new value.
     */
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()
    
    // 激活状态
    private val _activationInfo = MutableStateFlow(ActivationInfo(ActivationStatus.NOT_ACTIVATED, "未激活"))
    /**
     * Starts as NOT_ACTIVATED, so startMerge refuses to run until checkActivationStatus or
     * updateActivationStatus sets ACTIVATED.
     */
    val activationInfo: StateFlow<ActivationInfo> = _activationInfo.asStateFlow()
    
    // 任务结果
    private val _taskResult = MutableStateFlow(TaskResult())
    /**
     * Carries the current job id, status, progress text, video URL and timing; updateTaskStatus
     * and updateTaskResult merge into it, while clearForm replaces it.
     */
    val taskResult: StateFlow<TaskResult> = _taskResult.asStateFlow()
    
    // 日志消息
    private val _logMessages = MutableStateFlow<List<String>>(emptyList())
    /**
     * Grows by one entry per logMessage call and is emptied only by clearLog.
     */
    val logMessages: StateFlow<List<String>> = _logMessages.asStateFlow()
    
    // 对话框状态
    private val _showProgressDialog = MutableStateFlow(false)
    /**
     * Written only by updateTaskStatus (and cleared by dismissProgressDialog); true just while the
     * status is VALIDATING, SUBMITTING or PROCESSING.
     */
    val showProgressDialog: StateFlow<Boolean> = _showProgressDialog.asStateFlow()

    private val _showResultDialog = MutableStateFlow(false)
    /**
     * Set true by updateTaskStatus on COMPLETED or FAILED and by downloadVideo; only
     * dismissResultDialog sets it false.
     */
    val showResultDialog: StateFlow<Boolean> = _showResultDialog.asStateFlow()

    private val _resultDialogData = MutableStateFlow(ResultDialogData())
    /**
     * Always written just before showResultDialog is set true, so an opened dialog shows the text
     * of the event that opened it.
     */
    val resultDialogData: StateFlow<ResultDialogData> = _resultDialogData.asStateFlow()
    
    // 视频播放器
    private val _showVideoPlayer = MutableStateFlow(false)
    /**
     * Set true by tryPlayVideo, playVideoFromUrl and showVideoPlayer; only dismissVideoPlayer sets
     * it false.
     */
    val showVideoPlayer: StateFlow<Boolean> = _showVideoPlayer.asStateFlow()
    
    // 下载的视频文件
    private val _downloadedVideoFile = MutableStateFlow<File?>(null)
    /**
     * Holds either the saved video on disk or, after the URL fallback, a cache file whose text is
     * the video URL; it stays null until the first download or fallback.
     */
    val downloadedVideoFile: StateFlow<File?> = _downloadedVideoFile.asStateFlow()
    
    /**
     * 选择视频文件
     */
    fun selectVideoFile(uri: Uri, context: Context) {
        // FileUtils resolves the Uri to a File; a null result or a path that does not exist leaves
        // the state untouched and only logs the failure.
        val file = FileUtils.getFileFromUri(context, uri)
        if (file != null && file.exists()) {
            _uiState.value = _uiState.value.copy(
                videoFile = file,
                videoPath = file.absolutePath
            )
            logMessage("📹 已选择视频文件: ${file.name}")
        } else {
            logMessage("❌ 视频文件选择失败")
        }
    }
    
    /**
     * 选择图片文件
     */
    fun selectImageFile(uri: Uri, context: Context) {
        // Same resolution and existence check as selectVideoFile, but it writes the image fields.
        val file = FileUtils.getFileFromUri(context, uri)
        if (file != null && file.exists()) {
            _uiState.value = _uiState.value.copy(
                imageFile = file,
                imagePath = file.absolutePath
            )
            addLogMessage("📸 已选择图片文件: ${file.name}")
        } else {
            addLogMessage("❌ 图片文件选择失败")
        }
    }
    
    /**
     * 更新参数设置
     */
    fun updateParameters(
        addWatermark: Boolean? = null,
        enhance: Boolean? = null,
        watermarkType: String? = null
    ) {
        // Each null argument keeps the current value, so a caller passes only what changes; for
        // example updateParameters(enhance = true) leaves both watermark settings as they were.
        _uiState.value = _uiState.value.copy(
            addWatermark = addWatermark ?: _uiState.value.addWatermark,
            enhance = enhance ?: _uiState.value.enhance,
            watermarkType = watermarkType ?: _uiState.value.watermarkType
        )
    }
    
    /**
     * 开始合并任务
     */
    fun startMerge() {
        // 检查激活状态
        if (!isActivated()) {
            // Setting FAILED also hides the progress dialog and opens the result dialog with "未激活"
            // as its message.
            addLogMessage("❌ 请先激活软件才能使用")
            updateTaskStatus(TaskStatus.FAILED, "未激活")
            return
        }

        // The state is read once here and captured by the coroutine below, so file picks made
        // while the job runs do not affect it.
        val currentState = _uiState.value

        // These two checks only log and return; the status is not touched, so no dialog appears.
        if (currentState.videoFile == null) {
            addLogMessage("❌ 请选择视频文件")
            return
        }

        if (currentState.imageFile == null) {
            addLogMessage("❌ 请选择人脸图片")
            return
        }
        
        // Launched in viewModelScope, so the job ends either through stopTask or when the
        // ViewModel is cleared.
        mergeJob = viewModelScope.launch {
            try {
                // 开始验证阶段
                updateTaskStatus(TaskStatus.VALIDATING, "验证文件...")
                addLogMessage("🔍 开始验证文件...")
                
                // 验证文件
                if (!validateFiles(currentState.videoFile, currentState.imageFile)) {
                    // validateFiles has already logged the exact reason, so this only sets the
                    // status and ends the coroutine.
                    updateTaskStatus(TaskStatus.FAILED, "文件验证失败")
                    return@launch
                }

                // 提交任务
                updateTaskStatus(TaskStatus.SUBMITTING, "提交任务...")
                addLogMessage("🚀 开始提交融合任务...")
                addLogMessage("🔑 激活码验证将在服务器端进行...")
                
                // submitMergeTask turns every failure into null after logging it, so this one
                // check covers server rejection, HTTP errors and thrown exceptions.
                val jobId = submitMergeTask(currentState)
                if (jobId == null) {
                    updateTaskStatus(TaskStatus.FAILED, "任务提交失败")
                    return@launch
                }
                
                // Only jobId and startTime are passed; the other fields keep their values, because
                // updateTaskResult treats null as "keep".
                updateTaskResult(
                    jobId = jobId,
                    startTime = System.currentTimeMillis()
                )
                
                // The status must be PROCESSING before waitForCompletion runs, because its timeout
                // check at the end looks for exactly this status.
                updateTaskStatus(TaskStatus.PROCESSING, "等待处理完成...")
                addLogMessage("✅ 任务提交成功，任务ID: $jobId")
                
                // 开始监控任务状态
                waitForCompletion(jobId)
                
            } catch (e: Exception) {
                // Cancellation is rethrown so that stopTask or clearing the ViewModel ends the
                // coroutine without it being reported as a FAILED task.
                if (e is CancellationException) throw e
                addLogMessage("❌ 错误: ${e.message}")
                updateTaskStatus(TaskStatus.FAILED, "处理失败: ${e.message}")
            }
        }
    }
    
    /**
     * 停止任务
     */
    fun stopTask() {
        // This cancels only the merge coroutine; a download started by autoDownloadAndPlay runs in
        // its own coroutine and keeps going. STOPPED hides the progress dialog without opening the
        // result dialog.
        mergeJob?.cancel()
        updateTaskStatus(TaskStatus.STOPPED, "已停止")
        addLogMessage("⚠️ 用户停止了处理")
    }
    
    /**
     * 清空表单
     */
    fun clearForm() {
        // The options go back to false, false and "CN" along with the files, while the log is
        // kept.
        _uiState.value = _uiState.value.copy(
            videoFile = null,
            videoPath = "",
            imageFile = null,
            imagePath = "",
            addWatermark = false,
            enhance = false,
            watermarkType = "CN"
        )
        // A fresh TaskResult clears jobId and videoUrl, which updateTaskResult cannot do because
        // it treats null as "keep".
        _taskResult.value = TaskResult()
        addLogMessage("🗑️ 已清空表单")
    }
    
    /**
     * 清空日志
     */
    fun clearLog() {
        _logMessages.value = emptyList()
    }
    
    /**
     * 添加日志消息（公开方法）
     */
    fun addLogMessage(message: String) {
        // Public entry point so screens can write into the same timestamped log as the ViewModel.
        logMessage(message)
    }
    
    /**
     * 关闭进度对话框
     */
    fun dismissProgressDialog() {
        _showProgressDialog.value = false
    }
    
    /**
     * 关闭结果对话框
     */
    fun dismissResultDialog() {
        _showResultDialog.value = false
    }
    
    /**
     * 显示视频播放器
     */
    fun showVideoPlayer() {
        _showVideoPlayer.value = true
    }

    /**
     * 隐藏视频播放器
     */
    fun dismissVideoPlayer() {
        _showVideoPlayer.value = false
    }

    /**
     * 尝试播放视频（本地播放）
     */
    private fun tryPlayVideo(videoFile: File, videoUrl: String) {
        // Stores the file and opens the player; if anything here throws, playback falls back to
        // passing the URL through playVideoFromUrl.
        try {
            Log.i(TAG, "=== 尝试播放本地视频 ===")
            Log.i(TAG, "本地文件: ${videoFile.absolutePath}")

            // 保存下载的视频文件
            _downloadedVideoFile.value = videoFile

            // 显示播放信息
            addLogMessage("🎬 自动启动视频播放器...")
            addLogMessage("🎬 播放文件: ${videoFile.name}")

            Log.i(TAG, "启动本地文件播放器")

            // 显示播放器
            _showVideoPlayer.value = true

        } catch (e: Exception) {
            Log.e(TAG, "本地播放失败，尝试URL播放", e)
            addLogMessage("❌ 本地播放失败，尝试网络播放")
            playVideoFromUrl(videoUrl)
        }
    }

    /**
     * 从URL播放视频（备选方案）
     */
    private fun playVideoFromUrl(videoUrl: String) {
        // The player always receives a File, so the URL is wrapped by createUrlVideoFile; an
        // exception here is only logged and the player flag stays as it was.
        try {
            Log.i(TAG, "=== 使用URL播放视频 ===")
            Log.i(TAG, "播放地址: $videoUrl")

            addLogMessage("🌐 使用网络地址播放视频")
            addLogMessage("🔗 播放地址: $videoUrl")

            // 创建临时文件包装URL
            val urlFile = createUrlVideoFile(videoUrl)
            _downloadedVideoFile.value = urlFile

            // 显示播放器
            _showVideoPlayer.value = true

        } catch (e: Exception) {
            Log.e(TAG, "URL播放失败", e)
            addLogMessage("❌ 视频播放失败: ${e.message}")
        }
    }

    /**
     * 创建URL视频文件包装器
     */
    private fun createUrlVideoFile(url: String): File {
        // The URL is written as plain text to one fixed name under cacheDir/temp_video, so each
        // fallback overwrites the last; the .mp4 name does not mean the file holds video data.
        val tempDir = File(context.cacheDir, "temp_video")
        if (!tempDir.exists()) {
            tempDir.mkdirs()
        }

        val urlFile = File(tempDir, "network_video.mp4")
        urlFile.writeText(url)

        Log.i(TAG, "创建URL文件: ${urlFile.absolutePath}")
        Log.i(TAG, "URL内容: $url")

        return urlFile
    }

    /**
     * 自动下载并播放视频
     */
    private fun autoDownloadAndPlay() {
        // Reads back the URL and id that handleQueryResult stored just before calling this method.
        val videoUrl = _taskResult.value.videoUrl
        val jobId = _taskResult.value.jobId

        if (videoUrl == null) {
            addLogMessage("❌ 没有可下载的视频")
            Log.e(TAG, "No video URL available for download")
            return
        }

        // This runs as a separate viewModelScope coroutine, not as a child of mergeJob, so
        // stopTask does not cancel it. Inside it, a failed save, a thrown exception and a failed
        // local play all end in playVideoFromUrl.
        viewModelScope.launch {
            try {
                Log.i(TAG, "=== 开始自动下载视频 ===")
                Log.i(TAG, "下载地址: $videoUrl")
                Log.i(TAG, "任务ID: $jobId")

                addLogMessage("📥 正在自动下载视频...")
                addLogMessage("🔗 下载地址: $videoUrl")

                // 生成文件名
                val fileName = if (jobId != null) {
                    "merged_video_$jobId.mp4"
                } else {
                    "merged_video_${System.currentTimeMillis()}.mp4"
                }

                // The name depends on the job id: job "abc" gives merged_video_abc.mp4, and
                // without an id the current epoch milliseconds take its place.
                Log.i(TAG, "生成文件名: $fileName")

                // 下载视频
                val videoData = downloadVideoFromApi(videoUrl)
                // The whole video is held in memory as one array; the KB figure uses integer
                // division, so 2,500,000 bytes logs as 2441KB.
                Log.i(TAG, "下载数据大小: ${videoData.size} bytes (${videoData.size / 1024}KB)")

                // 保存到相册
                val savedFile = saveVideoToFile(videoData, fileName)

                // saveVideoToFile returns null only when the MediaStore path yields no file path,
                // or when the private-directory fallback also fails.
                if (savedFile != null) {
                    val fileSize = savedFile.length()
                    Log.i(TAG, "=== 视频保存成功 ===")
                    Log.i(TAG, "保存路径: ${savedFile.absolutePath}")
                    Log.i(TAG, "文件大小: $fileSize bytes (${fileSize / 1024}KB)")
                    Log.i(TAG, "文件存在: ${savedFile.exists()}")
                    Log.i(TAG, "文件可读: ${savedFile.canRead()}")

                    addLogMessage("✅ 视频下载完成")
                    addLogMessage("📁 文件大小: ${FileUtils.formatFileSize(fileSize)}")
                    addLogMessage("🎉 视频已保存到手机相册，可在相册中查看！")

                    // 尝试播放视频
                    tryPlayVideo(savedFile, videoUrl)
                } else {
                    Log.e(TAG, "视频保存失败")
                    addLogMessage("❌ 视频保存失败，尝试直接播放URL")
                    playVideoFromUrl(videoUrl)
                }

            } catch (e: Exception) {
                Log.e(TAG, "自动下载失败", e)
                addLogMessage("❌ 自动下载失败: ${e.message}")
                addLogMessage("🔄 尝试直接播放网络视频...")
                playVideoFromUrl(videoUrl)
            }
        }
    }

    /**
     * 下载视频
     */
    fun downloadVideo(context: Context) {
        // Manual counterpart of autoDownloadAndPlay, with the same naming, download and save. On
        // success it records the file and shows a result dialog instead of opening the player;
        // failures go to the dialog rather than to URL playback.
        val videoUrl = _taskResult.value.videoUrl
        val jobId = _taskResult.value.jobId
        
        if (videoUrl == null) {
            addLogMessage("❌ 没有可下载的视频")
            return
        }

        viewModelScope.launch {
            try {
                Log.i(TAG, "=== 手动下载视频 ===")
                Log.i(TAG, "下载地址: $videoUrl")

                addLogMessage("📥 开始下载视频...")
                addLogMessage("🔗 视频URL: $videoUrl")

                // 生成文件名
                val fileName = if (jobId != null) {
                    "merged_video_${jobId}.mp4"
                } else {
                    "merged_video_${System.currentTimeMillis()}.mp4"
                }

                // 下载视频
                val videoData = downloadVideoFromApi(videoUrl)
                
                // 保存到文件
                val savedFile = saveVideoToFile(videoData, fileName)
                
                if (savedFile != null) {
                    addLogMessage("✅ 视频下载完成")
                    addLogMessage("📁 文件大小: ${FileUtils.formatFileSize(savedFile.length())}")
                    addLogMessage("🎉 视频已保存到手机相册，可在相册中查看！")

                    // 设置下载的视频文件
                    _downloadedVideoFile.value = savedFile

                    // showDownloadComplete is set true only here, which marks this dialog as the
                    // download-complete variant.
                    _resultDialogData.value = ResultDialogData(
                        success = true,
                        title = "下载完成",
                        message = "视频已成功保存到相册！\n可在手机相册中查看换脸视频。",
                        isVideoReady = false,
                        showDownloadComplete = true
                    )
                    _showResultDialog.value = true
                } else {
                    addLogMessage("❌ 视频保存失败")
                }
                
            } catch (e: Exception) {
                addLogMessage("❌ 下载失败: ${e.message}")
                // Any exception from the download or save ends here; the message of the exception
                // becomes the dialog text.
                _resultDialogData.value = ResultDialogData(
                    success = false,
                    title = "下载失败",
                    message = "视频下载失败: ${e.message}",
                    isVideoReady = false
                )
                _showResultDialog.value = true
            }
        }
    }
    
    /**
     * 验证文件
     */
    private fun validateFiles(videoFile: File, imageFile: File): Boolean {
        // 验证视频文件
        val videoSize = videoFile.length()
        // The extension is compared in lowercase, so "CLIP.MP4" passes; sizes are logged in whole
        // MB by integer division, so 5,500,000 bytes shows as 5MB.
        val videoExt = videoFile.extension.lowercase()
        
        addLogMessage("   📹 视频文件: ${videoFile.name}")
        addLogMessage("      大小: ${videoSize / (1024 * 1024)}MB")
        addLogMessage("      格式: .${videoExt}")
        
        // Any extension outside this list fails validation, and so does a name without a dot.
        val validVideoExts = listOf("mp4", "avi", "mkv", "mov", "flv", "ts", "mpg")
        if (videoExt !in validVideoExts) {
            addLogMessage("❌ 不支持的视频格式: .${videoExt}")
            return false
        }

        // 120 * 1024 * 1024 is 125,829,120 bytes; a file of exactly that size passes, because the
        // test is strictly greater.
        if (videoSize > 120 * 1024 * 1024) {
            addLogMessage("❌ 视频文件过大: ${videoSize / (1024 * 1024)}MB (限制: 120MB)")
            return false
        }
        
        // 验证图片文件
        val imageSize = imageFile.length()
        val imageExt = imageFile.extension.lowercase()
        
        addLogMessage("   📸 图片文件: ${imageFile.name}")
        addLogMessage("      大小: ${imageSize / (1024 * 1024)}MB")
        addLogMessage("      格式: .${imageExt}")
        
        // Only these three image extensions are accepted, compared in lowercase.
        val validImageExts = listOf("jpg", "jpeg", "png")
        if (imageExt !in validImageExts) {
            addLogMessage("❌ 不支持的图片格式: .${imageExt}")
            return false
        }
        
        // 20 * 1024 * 1024 is 20,971,520 bytes, and a file of exactly that size also passes.
        if (imageSize > 20 * 1024 * 1024) {
            addLogMessage("❌ 图片文件过大: ${imageSize / (1024 * 1024)}MB (限制: 20MB)")
            return false
        }
        
        addLogMessage("✅ 文件验证通过")
        return true
    }
    
    /**
     * 提交合并任务
     */
    private suspend fun submitMergeTask(currentState: MainUiState): String? {
        // Returns the server's requestId on success, which then serves as the job id for polling,
        // and null on any failure.
        return try {
            addLogMessage("📤 正在提交任务到服务器...")
            Log.i(TAG, "提交任务到真实API服务器")

            val response = submitRealMergeTask(currentState)

            if (response.success) {
                addLogMessage("✅ 任务提交成功")
                addLogMessage("📝 使用默认参数处理")
                response.requestId
            } else {
                addLogMessage("❌ 任务提交失败: ${response.message}")
                null
            }

        } catch (e: Exception) {
            // Rethrowing cancellation lets stopTask end the merge coroutine even while the upload
            // is in flight.
            if (e is CancellationException) throw e
            addLogMessage("❌ 网络错误: ${e.message}")
            null
        }
    }
    
    /**
     * 提交真实合并任务
     */
    private suspend fun submitRealMergeTask(currentState: MainUiState): ApiResponse {
        Log.i(TAG, "提交任务到server_gui.py API服务器")

        // startMerge has already checked both files, so these throws are reached only by another
        // caller; submitMergeTask's catch logs them and returns null.
        val videoFile = currentState.videoFile ?: throw Exception("视频文件不能为空")
        val imageFile = currentState.imageFile ?: throw Exception("图片文件不能为空")

        Log.i(TAG, "视频文件: ${videoFile.name} (${videoFile.length()} bytes)")
        Log.i(TAG, "图片文件: ${imageFile.name} (${imageFile.length()} bytes)")
        Log.i(TAG, "使用默认参数: watermark=false, enhance=false, type=CN")

        // 默认处理选项
        val watermark = false  // 添加水印
        val enhance = false  // 人像增强
        val watermarkType = "CN"  // 水印类型

        // 创建请求体
        val videoRequestBody = videoFile.asRequestBody("video/*".toMediaTypeOrNull())
        val videoPart = MultipartBody.Part.createFormData("video", videoFile.name, videoRequestBody)

        val imageRequestBody = imageFile.asRequestBody("image/*".toMediaTypeOrNull())
        val imagePart = MultipartBody.Part.createFormData("image", imageFile.name, imageRequestBody)

        // The boolean options are sent as text parts, for example "false".
        val watermarkBody = watermark.toString().toRequestBody("text/plain".toMediaTypeOrNull())
        val enhanceBody = enhance.toString().toRequestBody("text/plain".toMediaTypeOrNull())
        val watermarkTypeBody = watermarkType.toRequestBody("text/plain".toMediaTypeOrNull())

        val response = apiService.submitMergeTask(
            video = videoPart,
            image = imagePart,
            addWatermark = watermarkBody,
            enhance = enhanceBody,
            watermarkType = watermarkTypeBody
        )

        // A non-2xx code and an empty body both throw, and submitMergeTask converts either into
        // null.
        if (response.isSuccessful) {
            val apiResponse = response.body() ?: throw Exception("响应体为空")
            Log.i(TAG, "✅ server_gui.py响应成功: ${apiResponse.message}")
            return apiResponse
        } else {
            val errorMsg = "server_gui.py请求失败: ${response.code()} ${response.message()}"
            Log.e(TAG, errorMsg)
            throw Exception(errorMsg)
        }
    }

    
    /**
     * 等待任务完成
     */
    private suspend fun waitForCompletion(jobId: String) {
        // checkCount only numbers the queries in the log.
        var checkCount = 0
        val maxWaitMinutes = 20
        val startTime = System.currentTimeMillis()
        
        addLogMessage("⏳ 开始查询任务状态，任务ID: $jobId")
        addLogMessage("💡 视频换脸通常需要2-10分钟，请耐心等待...")
        
        // The bound is 20 * 60 * 1000 = 1,200,000 ms, measured from when polling starts rather
        // than from the upload.
        while (System.currentTimeMillis() - startTime < maxWaitMinutes * 60 * 1000) {
            checkCount++
            val elapsedTime = (System.currentTimeMillis() - startTime) / 1000
            
            addLogMessage("🔍 第${checkCount}次查询 (已等待${elapsedTime/60}分${elapsedTime%60}秒)")
            updateTaskStatus(TaskStatus.PROCESSING, "查询中... (已等待${elapsedTime/60}分${elapsedTime%60}秒)")
            
            try {
                // Query errors are caught below and logged, and the loop moves on to the next
                // interval, so one failed query does not end polling. A CancellationException
                // caught here is thrown again by the cancelled delay.
                val result = queryRealResult(jobId)
                
                handleQueryResult(result, elapsedTime)
                // 成功或失败时结束轮询
                if (result.status == "PROCESS_SUCCESS" || result.status == "PROCESS_FAILED") {
                    // Only these two raw statuses end the loop; in-progress and unknown statuses
                    // keep polling.
                    break
                }
                
            } catch (e: Exception) {
                addLogMessage("   ❌ 查询错误: ${e.message}")
            }
            
            // 智能等待间隔
            val waitTime = when {
                // The interval follows the elapsed seconds at the start of the round: at 45 s it
                // waits 10 s, at 120 s it waits 15 s, and at 200 s it waits 30 s.
                elapsedTime < 60 -> 10   // 前1分钟每10秒查询一次
                elapsedTime < 180 -> 15  // 1-3分钟每15秒查询一次
                else -> 30               // 3分钟后每30秒查询一次
            }
            
            addLogMessage("   ⏳ ${waitTime}秒后重新查询...")
            // Between queries, this delay is where a stopTask cancellation takes effect; it throws
            // CancellationException out of this function.
            delay(waitTime * 1000L)
        }
        
        // After a break, handleQueryResult has already set COMPLETED or FAILED, so this fires only
        // when time ran out while the status was still PROCESSING.
        if (_taskResult.value.status == TaskStatus.PROCESSING) {
            addLogMessage("⏰ 等待超时 (${maxWaitMinutes}分钟)")
            updateTaskStatus(TaskStatus.FAILED, "等待超时")
        }
    }
    
    /**
     * 查询真实结果
     */
    private suspend fun queryRealResult(jobId: String): QueryResponse {
        Log.i(TAG, "查询server_gui.py任务结果: $jobId")

        // A non-2xx code or an empty body throws, and the try in waitForCompletion handles it.
        val response = apiService.queryResult(jobId)

        if (response.isSuccessful) {
            val queryResponse = response.body() ?: throw Exception("查询响应体为空")
            Log.i(TAG, "server_gui.py查询响应: status=${queryResponse.status}, message=${queryResponse.message}")
            return queryResponse
        } else {
            val errorMsg = "server_gui.py查询失败: ${response.code()} ${response.message()}"
            Log.e(TAG, errorMsg)
            throw Exception(errorMsg)
        }
    }
    
    /**
     * 处理查询结果
     */
    private fun handleQueryResult(result: QueryResponse, elapsedTime: Long) {
        addLogMessage("   状态: ${result.status}")
        
        when (result.status) {
            "PROCESS_SUCCESS" -> {
                // 处理成功
                addLogMessage("🎉 任务处理成功!")

                // result.result is a JSON string; the URL comes from key VideoURL, falling back to
                // videoUrl. Malformed JSON or a non-string value both give null.
                val videoUrl = if (result.result != null) {
                    try {
                        val resultData = gson.fromJson(result.result, Map::class.java)
                        resultData["VideoURL"] as? String ?: resultData["videoUrl"] as? String
                    } catch (e: Exception) {
                        Log.e(TAG, "解析视频URL失败", e)
                        null
                    }
                } else null

                if (videoUrl != null) {
                    addLogMessage("📹 换脸视频URL: $videoUrl")
                    addLogMessage("⏱️ 总耗时: ${elapsedTime/60}分${elapsedTime%60}秒")

                    // The URL must be stored before autoDownloadAndPlay runs, because that method
                    // reads it back from _taskResult.
                    updateTaskResult(
                        videoUrl = videoUrl,
                        endTime = System.currentTimeMillis()
                    )
                    // COMPLETED hides the progress dialog and opens the result dialog; the
                    // automatic download starts after this.
                    updateTaskStatus(TaskStatus.COMPLETED, "处理完成")

                    // 自动下载视频
                    addLogMessage("🚀 开始自动下载换脸视频...")
                    autoDownloadAndPlay()
                } else {
                    addLogMessage("⚠️ 结果中未找到视频URL")
                    // A success without a usable URL is reported as FAILED, and waitForCompletion
                    // still stops, because it tests the raw status string.
                    updateTaskStatus(TaskStatus.FAILED, "结果解析失败")
                }
            }

            "PROCESS_FAILED" -> {
                // 处理失败
                addLogMessage("❌ 任务处理失败!")

                addLogMessage("   错误代码: ${result.errorCode ?: "未知"}")
                addLogMessage("   错误信息: ${result.errorMessage ?: "未知"}")

                // The substrings are checked in this order and add at most one hint; an error code
                // matching none of them gets no hint.
                result.errorCode?.let { errorCode ->
                    when {
                        errorCode.contains("InvalidFile.Type") -> {
                            addLogMessage("   💡 文件类型错误，请检查视频和图片格式")
                        }
                        errorCode.contains("InvalidFile.Size") -> {
                            addLogMessage("   💡 文件大小超限，视频<120MB，图片<20MB")
                        }
                        errorCode.contains("InvalidImage") -> {
                            addLogMessage("   💡 图片问题，请确保人脸清晰可见")
                        }
                        errorCode.contains("InvalidVideo") -> {
                            addLogMessage("   💡 视频问题，请检查视频格式和分辨率")
                        }
                    }
                }

                // FAILED closes the progress dialog and shows "处理失败" as the dialog message.
                updateTaskStatus(TaskStatus.FAILED, "处理失败")
            }

            "PROCESS_PROCESSING", "PROCESS_WAITING", "QUEUING", "PROCESSING" -> {
                // 正在处理中
                val statusMsg = when (result.status) {
                    "PROCESS_PROCESSING", "PROCESSING" -> "正在处理中"
                    "PROCESS_WAITING" -> "等待处理"
                    "QUEUING" -> "排队中"
                    else -> result.status
                }
                // Each in-progress status maps to a short label for the log; the task status stays
                // PROCESSING, so polling continues.
                addLogMessage("   📊 ${statusMsg}")
            }

            else -> {
                // Unknown statuses are only logged; waitForCompletion keeps polling until a
                // terminal status arrives or the time limit passes.
                addLogMessage("   ⚠️ 未知状态: ${result.status}")
            }
        }
    }
    
    /**
     * 更新任务状态
     */
    private fun updateTaskStatus(status: TaskStatus, progress: String) {
        // Only status and progress change; on FAILED, progress also becomes the result dialog's
        // message.
        _taskResult.value = _taskResult.value.copy(status = status, progress = progress)
        
        // 根据状态显示对话框
        _showProgressDialog.value = when (status) {
            // Every other status, including COMPLETED, FAILED and STOPPED, hides the progress
            // dialog.
            TaskStatus.VALIDATING, TaskStatus.SUBMITTING, TaskStatus.PROCESSING -> true
            else -> false
        }
        
        when (status) {
            TaskStatus.COMPLETED -> {
                _resultDialogData.value = ResultDialogData(
                    success = true,
                    title = "处理完成",
                    message = "视频换脸成功完成！\n正在自动保存到相册...",
                    isVideoReady = false,
                    showDownloadComplete = false
                )
                _showResultDialog.value = true
            }
            TaskStatus.FAILED -> {
                _resultDialogData.value = ResultDialogData(
                    success = false,
                    title = "处理失败",
                    message = progress,
                    isVideoReady = false
                )
                _showResultDialog.value = true
            }
            else -> {
                // 其他状态不显示结果对话框
            }
        }
    }
    
    /**
     * 更新任务结果
     */
    private fun updateTaskResult(
        jobId: String? = null,
        videoUrl: String? = null,
        startTime: Long? = null,
        endTime: Long? = null
    ) {
        // Null means "keep the current value", so this method can set a field but never clear it.
        _taskResult.value = _taskResult.value.copy(
            jobId = jobId ?: _taskResult.value.jobId,
            videoUrl = videoUrl ?: _taskResult.value.videoUrl,
            startTime = startTime ?: _taskResult.value.startTime,
            endTime = endTime ?: _taskResult.value.endTime
        )
    }
    
    /**
     * 添加日志消息
     */
    private fun logMessage(message: String) {
        // A new formatter is made on each call and uses the device's locale and time zone, giving
        // entries such as "[14:05:09] message".
        val timestamp = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        val logMessage = "[$timestamp] $message"
        // Each call builds a new list, so the StateFlow sees a different value and emits; the list
        // is never trimmed.
        _logMessages.value = _logMessages.value + logMessage
    }
    
    /**
     * 从API下载视频数据
     */
    private suspend fun downloadVideoFromApi(videoUrl: String): ByteArray {
        Log.i(TAG, "开始从API下载视频: $videoUrl")

        // The video URL is passed as-is to the API service, and bytes() reads the whole response
        // body into memory.
        val response = apiService.downloadVideo(videoUrl)

        if (response.isSuccessful) {
            val responseBody = response.body() ?: throw Exception("响应体为空")
            val videoData = responseBody.bytes()
            Log.i(TAG, "API下载成功，数据大小: ${videoData.size} bytes")
            return videoData
        } else {
            throw Exception("下载失败: ${response.code()} ${response.message()}")
        }
    }
    
    /**
     * 保存视频到手机相册
     */
    private fun saveVideoToFile(videoData: ByteArray, fileName: String): File? {
        // Android 10 (Q) and later go through MediaStore, while older versions write the public
        // Movies folder directly. Only a thrown exception leads to the private-directory copy; a
        // null from the MediaStore path is returned unchanged.
        return try {
            // 使用MediaStore API保存到相册
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveVideoToGalleryMediaStore(videoData, fileName)
            } else {
                saveVideoToGalleryLegacy(videoData, fileName)
            }
        } catch (e: Exception) {
            Log.e(TAG, "保存视频到相册失败", e)
            // 如果保存到相册失败，回退到应用私有目录
            saveVideoToPrivateDir(videoData, fileName)
        }
    }
    
    /**
     * 使用MediaStore API保存到相册（Android 10+）
     */
    private fun saveVideoToGalleryMediaStore(videoData: ByteArray, fileName: String): File? {
        val resolver = context.contentResolver
        // IS_PENDING 1 keeps the new entry hidden from other apps while the bytes are written; it
        // is reset to 0 below to publish the entry.
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/智能换脸app")
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }

        // If insert returns null, nothing is written and the method returns null.
        val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)
        uri?.let {
            // If openOutputStream returns null, the write is skipped, but the entry is still
            // published and logged.
            resolver.openOutputStream(it)?.use { outputStream ->
                outputStream.write(videoData)
            }

            contentValues.clear()
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
            resolver.update(it, contentValues, null, null)

            // The DATA column query below turns the content Uri into a filesystem path for
            // File-based callers; a null cursor or an empty result ends in return null.
            Log.i(TAG, "视频已保存到相册: $uri")
            addLogMessage("📱 视频已保存到相册")
            addLogMessage("📁 位置: Movies/智能换脸app/$fileName")

            // 返回MediaStore记录的实际文件路径用于后续处理
            resolver.query(it, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) return File(cursor.getString(0))
            }
        }

        return null
    }

    /**
     * 使用传统方式保存到相册（Android 9及以下）
     */
    private fun saveVideoToGalleryLegacy(videoData: ByteArray, fileName: String): File {
        // Every failure on this path throws up to saveVideoToFile, which then tries the private
        // directory.
        val moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
        val appDir = File(moviesDir, "智能换脸app")
        if (!appDir.exists()) {
            appDir.mkdirs()
        }

        val videoFile = File(appDir, fileName)
        videoFile.writeBytes(videoData)

        // 通知系统扫描新文件
        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        // The scan broadcast asks the system to index the new file, so it shows up in the gallery.
        intent.data = Uri.fromFile(videoFile)
        context.sendBroadcast(intent)

        Log.i(TAG, "视频已保存到相册: ${videoFile.absolutePath}")
        addLogMessage("📱 视频已保存到相册")
        addLogMessage("📁 位置: ${videoFile.absolutePath}")

        return videoFile
    }
    
    /**
     * 保存到应用私有目录（备选方案）
     */
    private fun saveVideoToPrivateDir(videoData: ByteArray, fileName: String): File? {
        return try {
            // filesDir/videos is app-private storage; any failure here is logged and turned into
            // null.
            val videoDir = File(context.filesDir, "videos")
            if (!videoDir.exists()) {
                videoDir.mkdirs()
            }
            val videoFile = File(videoDir, fileName)
            videoFile.writeBytes(videoData)
            
            Log.i(TAG, "视频已保存到应用私有目录: ${videoFile.absolutePath}")
            addLogMessage("📁 视频已保存到应用目录")
            addLogMessage("📁 位置: ${videoFile.absolutePath}")
            
            videoFile
        } catch (e: Exception) {
            Log.e(TAG, "保存到私有目录也失败", e)
            null
        }
    }
    
    /**
     * 设置激活服务
     */
    fun setActivationService(service: ActivationService) {
        // Must run before checkActivationStatus, or that call has no effect.
        activationService = service
    }
    
    /**
     * 检查激活状态
     */
    fun checkActivationStatus() {
        Log.d(TAG, "开始检查激活状态")

        // Only the local check is used, and its result replaces activationInfo whatever the status
        // turns out to be.
        activationService?.let { service ->
            try {
                // 仅检查本地激活状态，不调用服务器API
                val localInfo = service.checkLocalActivationStatus()
                Log.d(TAG, "本地激活状态检查结果: ${localInfo.status} - ${localInfo.message}")

                _activationInfo.value = localInfo
                Log.i(TAG, "激活状态已更新到UI: ${localInfo.status} - ${localInfo.message}")

                // 如果本地检查显示已激活，相信本地结果，不进行服务器验证
                if (localInfo.status == ActivationStatus.ACTIVATED) {
                    Log.d(TAG, "本地状态为已激活，信任本地状态，跳过服务器验证")
                }

            } catch (e: Exception) {
                Log.e(TAG, "检查激活状态失败", e)
                // Any exception leaves the app NOT_ACTIVATED, which makes startMerge refuse to
                // run.
                _activationInfo.value = ActivationInfo(
                    status = ActivationStatus.NOT_ACTIVATED,
                    message = "检查失败"
                )
            }
        } ?: run {
            Log.w(TAG, "ActivationService为null，无法检查激活状态")
        }
    }
    
    /**
     * 更新激活状态
     */
    fun updateActivationStatus(isActivated: Boolean, expiryDate: String?) {
        // Only an expiryDate exactly equal to "永久" counts as permanent; any other value goes
        // through the date check below.
        val info = if (isActivated) {
            // 检查是否是永久激活
            if (expiryDate == "永久") {
                ActivationInfo(
                    status = ActivationStatus.ACTIVATED,
                    message = "已激活 (永久有效)",
                    expiryDate = expiryDate
                )
            } else {
                // 检查是否过期
                try {
                    // The pattern is read in the device's default time zone; a null expiryDate or
                    // text in any other format makes parse throw, and the catch below turns that
                    // into plain ACTIVATED.
                    val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
                    val expiry = formatter.parse(expiryDate ?: "")
                    val now = Date()

                    // An expiry equal to or earlier than the current time counts as EXPIRED.
                    if (expiry != null && expiry.after(now)) {
                        // 有效激活
                        val diffInMillis = expiry.time - now.time
                        // Both values divide the same difference. 90,000,000 ms gives 1 day, so
                        // the day wording is used; 7,200,000 ms gives 0 days and 2 hours; anything
                        // under an hour shows the near-expiry text.
                        val daysLeft = (diffInMillis / (1000 * 60 * 60 * 24)).toInt()
                        val hoursLeft = (diffInMillis / (1000 * 60 * 60)).toInt()

                        val displayFormatter = SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.getDefault())
                        val formattedExpiry = displayFormatter.format(expiry)

                        ActivationInfo(
                            status = ActivationStatus.ACTIVATED,
                            message = if (daysLeft > 0) {
                                "已激活 (剩余${daysLeft}天)\n到期时间: $formattedExpiry"
                            } else if (hoursLeft > 0) {
                                "已激活 (剩余${hoursLeft}小时)\n到期时间: $formattedExpiry"
                            } else {
                                "已激活 (即将到期)\n到期时间: $formattedExpiry"
                            },
                            expiryDate = expiryDate,
                            daysLeft = daysLeft
                        )
                    } else {
                        // 已过期
                        ActivationInfo(
                            status = ActivationStatus.EXPIRED,
                            message = "已过期"
                        )
                    }
                } catch (e: Exception) {
                    // 解析日期失败，仍然显示已激活
                    ActivationInfo(
                        status = ActivationStatus.ACTIVATED,
                        message = "已激活",
                        expiryDate = expiryDate
                    )
                }
            }
        } else {
            // A false isActivated ignores expiryDate entirely.
            ActivationInfo(
                status = ActivationStatus.NOT_ACTIVATED,
                message = "未激活"
            )
        }

        _activationInfo.value = info
        Log.i(TAG, "激活状态更新: ${info.status} - ${info.message}")
    }
    
    /**
     * 检查是否已激活
     */
    fun isActivated(): Boolean {
        // Only ACTIVATED counts; EXPIRED and NOT_ACTIVATED both make startMerge refuse to run.
        return _activationInfo.value.status == ActivationStatus.ACTIVATED
    }
    
    /**
     * The framework cancels viewModelScope coroutines, including mergeJob, when the ViewModel is
     * cleared; this override only logs.
     */
    override fun onCleared() {
        super.onCleared()
        Log.i(TAG, "ViewModel资源已清理")
    }
}

/**
 * 结果对话框数据
 */
data class ResultDialogData(
    val success: Boolean = false,
    val title: String = "",
    val message: String = "",
    val isVideoReady: Boolean = false,
    val showDownloadComplete: Boolean = false
)
