package com.example.facevideoapp.data

/**
 * 激活信息数据类
 */
data class ActivationInfo(
    val status: ActivationStatus,
    val message: String,
    val expiryDate: String? = null,
    val daysLeft: Int? = null
)
