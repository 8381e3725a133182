/*
 * Holds a video link that may arrive under either of two spellings.
 */
package com.example.facevideoapp.data

/**
 * 视频结果
 */
data class VideoResult(
    val videoUrl: String? = null,
    val VideoURL: String? = null
) {
    /**
     * Uses videoUrl when it is set, otherwise VideoURL.
     */
    val url: String?
        get() = videoUrl ?: VideoURL
}
