/*
 * Builds the HTTP stack for the face-video server. One OkHttpClient is created on first use and
 * cached, and getApiService wraps it in a Retrofit ApiService that reads JSON through Gson. The
 * base URL is taken from the SERVER_URL_PROPERTY system property when it is set and from BASE_URL
 * otherwise. The property is read again on each getApiService call.
 */
package com.example.facevideoapp.network

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 网络模块：共享的 OkHttpClient 与 server_gui.py 的 ApiService
 */
object NetworkModule {

    /** Java system property that points both servers at another address, e.g. http://127.0.0.1:8080/ */
    const val SERVER_URL_PROPERTY = "facevideo.server.url"

    private const val BASE_URL = "http://192.168.0.106:8080/"

    private var okHttpClient: OkHttpClient? = null

    /**
     * 上传最大 120MB 的视频，读写超时留足时间
     */
    @Synchronized
    fun createOkHttpClient(context: Context): OkHttpClient {
        // The synchronized null check returns the cached client, so every service shares one
        // connection pool and these timeouts. The ten-minute write timeout leaves room for slow
        // video uploads.
        return okHttpClient ?: OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.MINUTES)
            .writeTimeout(10, TimeUnit.MINUTES)
            .build()
            .also { okHttpClient = it }
    }

    fun getApiService(context: Context): ApiService {
        return Retrofit.Builder()
            .baseUrl(System.getProperty(SERVER_URL_PROPERTY) ?: BASE_URL)
            .client(createOkHttpClient(context))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
