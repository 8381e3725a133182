package com.example.facevideoapp.data

/**
 * 查询响应
 */
data class QueryResponse(
    val status: String,
    val message: String? = null,
    val result: String? = null,
    val errorCode: String? = null,
    val errorMessage: String? = null,
    val requestId: String? = null
)
