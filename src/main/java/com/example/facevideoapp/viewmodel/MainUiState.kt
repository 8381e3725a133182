package com.example.facevideoapp.viewmodel

import java.io.File

/**
 * 主界面表单状态
 */
data class MainUiState(
    val videoFile: File? = null,
    val videoPath: String = "",
    val imageFile: File? = null,
    val imagePath: String = "",
    val addWatermark: Boolean = false,
    val enhance: Boolean = false,
    val watermarkType: String = "CN"
)
