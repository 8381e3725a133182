/*
 * Declares the Retrofit calls for a face-video merge service: a multipart upload that starts a
 * merge, a poll of a task's result by id, and a streamed download from an absolute URL. Every call
 * suspends and returns a Retrofit Response, so callers check the HTTP status before reading the
 * body.
 */
package com.example.facevideoapp.network

import com.example.facevideoapp.data.ApiResponse
import com.example.facevideoapp.data.QueryResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Streaming
import retrofit2.http.Url

interface ApiService {

    /**
     * The three flags are sent as named text parts; the two file parts take their field names from
     * the MultipartBody.Part values the caller builds.
     */
    @Multipart
    @POST("api/mvf")
    suspend fun submitMergeTask(
        @Part video: MultipartBody.Part,
        @Part image: MultipartBody.Part,
        @Part("add_watermark") addWatermark: RequestBody,
        @Part("enhance") enhance: RequestBody,
        @Part("watermark_type") watermarkType: RequestBody
    ): Response<ApiResponse>

    /**
     * The taskId is put into the URL path, so ids containing slashes would change the route.
     */
    @GET("api/query_result/{taskId}")
    suspend fun queryResult(
        @Path("taskId") taskId: String
    ): Response<QueryResponse>

    /**
     * 根据下载链接下载视频（获取响应体流）
     */
    @Streaming
    @GET
    suspend fun downloadVideo(
        @Url url: String
    ): Response<ResponseBody>
}
