package com.example.facevideoapp.data

/**
 * 本地激活数据类
 */
data class LocalActivationData(
    val activationCode: String,
    val expiryDate: String,
    val macAddress: String,
    val computerName: String,
    val saveTime: String // 保存时间
)
