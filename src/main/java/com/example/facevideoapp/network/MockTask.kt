/*
 * A value type that holds one job's id, its two file names, the three merge flags and its start
 * time.
 */
package com.example.facevideoapp.network

data class MockTask(
    val jobId: String,
    val videoFileName: String,
    val imageFileName: String,
    val addWatermark: Boolean,
    val enhance: Boolean,
    val watermarkType: String,
    val startTime: Long
)
