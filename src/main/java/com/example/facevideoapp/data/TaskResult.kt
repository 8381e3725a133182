package com.example.facevideoapp.data

/**
 * 任务结果
 */
data class TaskResult(
    val jobId: String? = null,
    val status: TaskStatus = TaskStatus.IDLE,
    val progress: String = "就绪",
    val videoUrl: String? = null,
    val errorMessage: String? = null,
    val startTime: Long? = null,
    val endTime: Long? = null
)
