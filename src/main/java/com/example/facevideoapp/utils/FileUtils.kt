/*
 * Helpers for picked files. getFileFromUri copies picker content into cacheDir under its display
 * name and returns null on any failure. formatFileSize turns a byte count into a short label with
 * one decimal place.
 */
package com.example.facevideoapp.utils

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import java.io.File
import java.util.Locale

/**
 * 文件工具
 */
object FileUtils {
    private const val TAG = "FileUtils"

    /**
     * 把选择器返回的内容复制到缓存目录，保留其显示名（扩展名用于格式校验）
     */
    fun getFileFromUri(context: Context, uri: Uri): File? {
        return try {
            val resolver = context.contentResolver
            // The name comes from the DISPLAY_NAME column. A null cursor, an empty cursor or a
            // null value falls through to the Uri's last path segment, and then to a timestamp
            // name.
            val displayName = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                ?: uri.lastPathSegment
                ?: "file_${System.currentTimeMillis()}"
            // File(displayName).name drops any directory part, so the copy always lands directly
            // in cacheDir. A second pick with the same name overwrites the earlier copy.
            val file = File(context.cacheDir, File(displayName).name)
            // This return leaves the whole function with null when the resolver gives no stream.
            val input = resolver.openInputStream(uri) ?: return null
            input.use { source -> file.outputStream().use { source.copyTo(it) } }
            file
        } catch (e: Exception) {
            Log.e(TAG, "复制文件失败: $uri", e)
            null
        }
    }

    fun formatFileSize(size: Long): String {
        val units = listOf("B", "KB", "MB", "GB")
        var value = size.toDouble()
        var unit = 0
        while (value >= 1024 && unit < units.lastIndex) {
            value /= 1024
            unit++
        }
        // Division stops at GB. For example, 1536 gives "1.5KB" and 1023 gives "1023B". A negative
        // size skips the loop and prints as bytes.
        return if (unit == 0) "${size}B" else String.format(Locale.US, "%.1f%s", value, units[unit])
    }
}
