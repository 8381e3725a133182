/*
 * Generic result wrapper where only success is required and data is untyped.
 */
package com.example.facevideoapp.data

data class ApiResponse(
    val success: Boolean,
    val message: String? = null,
    val requestId: String? = null,
    val data: Any? = null
)
