/*
 * Copies the bundled sample.mp4 asset into cacheDir under the same name, overwriting any earlier
 * copy. Returns that file, or logs the error and returns null if the asset or the write fails.
 */
package com.example.facevideoapp.utils

import android.content.Context
import android.util.Log
import java.io.File

/**
 * 视频工具
 */
object VideoUtils {
    private const val TAG = "VideoUtils"
    private const val SAMPLE_ASSET = "sample.mp4"

    /**
     * 把应用资源中的示例视频复制到缓存目录
     */
    fun createValidSampleVideo(context: Context): File? {
        return try {
            val file = File(context.cacheDir, SAMPLE_ASSET)
            context.assets.open(SAMPLE_ASSET).use { input -> file.outputStream().use { input.copyTo(it) } }
            file
        } catch (e: Exception) {
            Log.e(TAG, "创建示例视频失败", e)
            null
        }
    }
}
