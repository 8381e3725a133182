package com.example.facevideoapp.data

/**
 * 激活状态枚举
 */
enum class ActivationStatus {
    /**
     * Declaration order sets each ordinal; reordering changes those values.
     */
    NOT_ACTIVATED,  // 未激活
    ACTIVATED,      // 已激活
    EXPIRED,        // 已过期
    INVALID         // 无效
}
