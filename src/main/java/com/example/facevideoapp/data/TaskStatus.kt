package com.example.facevideoapp.data

/**
 * 任务状态枚举
 */
enum class TaskStatus {
    /**
     * Default status of a TaskResult when none is given.
     */
    IDLE,        // 空闲
    VALIDATING,  // 验证中
    SUBMITTING,  // 提交中
    PROCESSING,  // 处理中
    COMPLETED,   // 已完成
    FAILED,      // 失败
    STOPPED      // 已停止
}
