/*
 * Retrofit call that POSTs an ActivationRequest as the JSON body to api/activate and returns the
 * whole Response, so callers see the HTTP status as well.
 */
package com.example.facevideoapp.service

import com.example.facevideoapp.data.ActivationRequest
import com.example.facevideoapp.data.ActivationResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * 激活码服务器接口
 */
interface ActivationApiService {

    @POST("api/activate")
    suspend fun activate(
        @Body request: ActivationRequest
    ): Response<ActivationResponse>
}
