package com.example.facevideoapp.data

/**
 * 合成请求数据类
 */
data class MergeRequest(
    val videoPath: String,
    val imagePath: String,
    val addWatermark: Boolean = false,
    val enhance: Boolean = false,
    val watermarkType: String = "CN"
)
