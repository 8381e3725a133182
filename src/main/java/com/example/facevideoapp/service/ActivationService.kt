package com.example.facevideoapp.service

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.util.Log

import com.example.facevideoapp.data.ActivationInfo
import com.example.facevideoapp.data.ActivationRequest
import com.example.facevideoapp.data.ActivationResponse
import com.example.facevideoapp.data.ActivationStatus
import com.example.facevideoapp.data.LocalActivationData
import com.example.facevideoapp.network.NetworkModule
import com.google.gson.Gson

import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Interceptor
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 激活验证服务
 * 支持本地验证和在线验证
 */
class ActivationService(private val context: Context) {
    /**
     * Private preferences file holding a single encoded string under KEY_ACTIVATION_DATA.
     * clearAllActivationData wipes the whole file, not just that key.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    companion object {
        private const val TAG = "ActivationService"
        private const val PREFS_NAME = "activation_prefs"
        private const val KEY_ACTIVATION_DATA = "activation_data"

    }
        
    // 当前使用的环境模式
    private val APP_MODE = "ONLINE"
    
    // 服务器配置映射
    private val SERVER_CONFIG = mapOf(
        "DEV" to mapOf("protocol" to "http", "host" to "192.168.0.106", "port" to "8080"),
        "ONLINE" to mapOf("protocol" to "https", "host" to "203.0.113.10", "port" to "443")
    )

    // 🔧 动态获取激活码服务器URL
    private fun getServerUrl(): String {
        // A JVM system property, when set, overrides the mapped configuration entirely and is
        // returned exactly as given. It must therefore already carry the trailing slash that
        // Retrofit requires of a base URL.
        System.getProperty(NetworkModule.SERVER_URL_PROPERTY)?.let { return it }
        // If APP_MODE has no entry in the map, the DEV entry is used. The non-null assertion
        // relies on that key staying in SERVER_CONFIG.
        val config = SERVER_CONFIG[APP_MODE] ?: SERVER_CONFIG["DEV"]!! // 默认使用DEV配置
        val protocol = config["protocol"]
        val host = config["host"]
        val port = config["port"]
        
        return if (port?.isNotEmpty() == true) {
            "$protocol://$host:$port/"
        } else {
            "$protocol://$host/"
        }
    }

    // 创建 API 客户端
    private val apiService: ActivationApiService by lazy {
        // Body-level logging prints full request and response payloads, including the activation
        // code and device identifiers, to logcat.
        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BODY
        }
        
        // 为每个请求添加固定请求头的拦截器
        val persistentConnectionInterceptor = Interceptor { chain ->
            val originalRequest = chain.request()

            // 构建带有常规请求头的请求
            val requestBuilder = originalRequest.newBuilder()
                .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 10; SM-G975F) AppleWebKit/537.36")
                .addHeader("Accept", "application/json")
                .addHeader("Content-Type", "application/json")
                // 添加客户端标识
                .addHeader("X-FaceVideo-Client", "FaceVideoApp-2025")
                .addHeader("X-FaceVideo-Version", "1.0")
                .addHeader("X-FaceVideo-Auth", "YOUR_CLIENT_AUTH_TOKEN")
                // 添加动态会话令牌
                .addHeader("X-Session-Token", generateSessionToken())

            // The X-Session-Token value is generated per call of this interceptor. A retried
            // request reuses the already built request and so keeps the same token.
            val request = requestBuilder.build()
            chain.proceed(request)
        }

        // 简化的重试拦截器
        val retryInterceptor = object : Interceptor {
            // Interceptors run in the order they are added, so this one sees requests that already
            // carry the fixed headers, and the logging interceptor inside it logs each attempt
            // separately.
            override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
                val request = chain.request()
                var response = chain.proceed(request)

                // Only HTTP 429 triggers a retry, and only once. Whatever the second attempt
                // returns, including another 429, is passed back unchanged.
                if (response.code == 429) {
                    Log.w(TAG, "收到429错误，等待5秒后重试")
                    // The first response must be closed before proceeding again, otherwise its
                    // connection and body stay held.
                    response.close()

                    // Thread.sleep blocks the OkHttp calling thread for the full five seconds.
                    // Callers here reach the network from Dispatchers.IO or their own suspend
                    // context.
                    Thread.sleep(5000) // 等5秒后重试

                    response = chain.proceed(request)
                }

                return response
            }
        }

        // The shared client from NetworkModule is copied with newBuilder, so the interceptors
        // added here apply only to this service's client.
        val okHttpClient = NetworkModule.createOkHttpClient(context).newBuilder()
            .addInterceptor(persistentConnectionInterceptor)
            .addInterceptor(retryInterceptor)
            .addInterceptor(logging)
            .build()
            
        Log.d(TAG, "OkHttpClient created with SSL configuration and retry mechanism")
        
        // Because this runs inside the lazy block, getServerUrl is read once, on the first use of
        // apiService. A system property set after that point has no effect on this instance.
        val retrofit = Retrofit.Builder()
            .baseUrl(getServerUrl()) // 动态获取服务器URL
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        retrofit.create(ActivationApiService::class.java)
    }

    /**
     * 生成会话令牌
     */
    private fun generateSessionToken(): String {
        val uuid = UUID.randomUUID().toString().replace("-", "")
        // Takes the first 12 hex characters of a dashless random UUID, giving a 23-character token
        // of the form fv2025_<12 hex>_auth.
        return "fv2025_${uuid.substring(0, 12)}_auth"
    }

    /**
     * 获取设备信息：MAC地址和设备名
     */
    fun getDeviceInfo(): Pair<String, String> {
        // Returns the pair in the order identifier, name. Every caller destructures it in that
        // order, and encrypt, decrypt and loadActivationStatus all depend on it returning the same
        // values across app runs.
        val macAddress = getMacAddress()
        val deviceName = getDeviceName()
        return Pair(macAddress, deviceName)
    }

    private fun getMacAddress(): String {
        // Stays all zeros when the Android ID is null or shorter than 12 characters, so every such
        // device shares this identifier.
        var macAddress = "00:00:00:00:00:00"
        try {
            // 使用Android ID生成稳定的MAC地址样式
            Log.d(TAG, "使用Android ID作为稳定的设备标识")
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            // The elvis operator binds tighter than >=, so a null ID compares as 0 and takes the
            // else branch.
            if (androidId?.length ?: 0 >= 12) {
                // 将Android ID格式化为MAC地址样式
                val id = androidId!!.substring(0, 12)
                // Groups the first 12 characters into pairs, so an ID of "abcdef0123456789"
                // becomes "ab:cd:ef:01:23:45".
                macAddress = "${id.substring(0, 2)}:${id.substring(2, 4)}:${id.substring(4, 6)}:${id.substring(6, 8)}:${id.substring(8, 10)}:${id.substring(10, 12)}"
                Log.d(TAG, "生成的设备MAC: ${macAddress}")
            } else {
                Log.w(TAG, "Android ID不可用，使用默认MAC")
            }
        } catch (e: SecurityException) {
            // A SecurityException from the first lookup leads to the same Android ID lookup being
            // tried once more; if that also fails, the all-zeros default is kept.
            Log.w(TAG, "无法获取WiFi MAC地址，使用Android ID: ${e.message}")
            try {
                val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                if (androidId?.length ?: 0 >= 12) {
                    val id = androidId!!.substring(0, 12)
                    macAddress = "${id.substring(0, 2)}:${id.substring(2, 4)}:${id.substring(4, 6)}:${id.substring(6, 8)}:${id.substring(8, 10)}:${id.substring(10, 12)}"
                }
            } catch (e2: Exception) {
                Log.e(TAG, "获取Android ID也失败", e2)
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取MAC地址失败", e)
            // Any other exception yields "unknown" rather than the zero form. The stored record
            // and the encoding key then depend on which failure happened.
            macAddress = "unknown"
        }
        return macAddress
    }

    private fun getDeviceName(): String {
        return try {
            // Spaces become underscores, so manufacturer "ACME" and model "X 1" give "ACME_X_1".
            val deviceName = "${Build.MANUFACTURER}_${Build.MODEL}".replace(" ", "_")
            Log.d(TAG, "设备名称: $deviceName")
            deviceName
        } catch (e: Exception) {
            Log.e(TAG, "获取设备名称失败", e)
            "Android_Device"
        }
    }

    /**
     * 使用服务器激活
     */
    suspend fun activateWithServer(activationCode: String): ActivationResponse {
        // The whole request, including building the lazy client on first use, runs on the IO
        // dispatcher so the caller's thread is not blocked.
        return withContext(Dispatchers.IO) {
            try {
                val (macAddress, deviceName) = getDeviceInfo()
                val request = ActivationRequest(
                    activationCode = activationCode,
                    macAddress = macAddress,
                    computerName = deviceName
                )

                Log.i(TAG, "发送激活请求")
                // The request pairs the code with this device's identifier and name, so the server
                // can tie the activation to the device.
                val response = apiService.activate(request)

                if (response.isSuccessful) {
                    // A 2xx reply with no parsable body is turned into a failure response instead
                    // of null.
                    val activationResponse = response.body() ?: ActivationResponse(false, "响应为空")
                    Log.i(TAG, "激活响应: success=${activationResponse.success}, message=${activationResponse.message}")
                    activationResponse
                } else {
                    // Non-2xx replies carry only the status code in the message, for example
                    // "服务器错误: 500". The error body is not read.
                    val errorMsg = "服务器错误: ${response.code()}"
                    Log.e(TAG, "激活请求失败: ${response.code()}")
                    ActivationResponse(false, errorMsg)
                }
            } catch (e: Exception) {
                Log.e(TAG, "激活请求异常", e)
                // Every exception, including timeouts and a malformed base URL, is folded into a
                // failed response, so callers never see a thrown error from this method.
                ActivationResponse(false, "网络错误: ${e.message}")
            }
        }
    }

    /**
     * 保存激活状态
     */
    fun saveActivationStatus(activationCode: String, expiryDate: String): Boolean {
        // Returns false only when an exception is thrown or the read-back below finds nothing. It
        // does not check whether expiryDate is parseable.
        return try {
            val (macAddress, deviceName) = getDeviceInfo()
            Log.d(TAG, "保存激活状态:")
            Log.d(TAG, "  过期时间: $expiryDate")
            Log.d(TAG, "  MAC地址: $macAddress")
            Log.d(TAG, "  设备名称: $deviceName")
            
            // The current device identifier and name are stored alongside the code.
            // loadActivationStatus later compares them with fresh values to reject a record copied
            // from another device.
            val activationData = LocalActivationData(
                activationCode = activationCode,
                expiryDate = expiryDate,
                macAddress = macAddress,
                computerName = deviceName,
                saveTime = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.getDefault()).format(java.util.Date())
            )

            val jsonData = gson.toJson(activationData)
            
            // If encoding fails, encrypt returns the plain JSON, and that is what gets stored.
            val encryptedData = encrypt(jsonData)
            Log.d(TAG, "加密数据长度: ${encryptedData.length}")
            
            // apply writes the in-memory map at once and the disk asynchronously, so the read
            // below reflects the in-memory edit, not a completed disk write.
            prefs.edit().putString(KEY_ACTIVATION_DATA, encryptedData).apply()
            Log.i(TAG, "激活状态已保存到本地")

            // 验证保存是否成功
            val savedData = prefs.getString(KEY_ACTIVATION_DATA, null)
            if (savedData != null) {
                Log.d(TAG, "验证保存成功，数据长度: ${savedData.length}")
                true
            } else {
                Log.e(TAG, "验证保存失败，数据为null")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "保存激活状态失败", e)
            false
        }
    }

    /**
     * 加载激活状态
     */
    fun loadActivationStatus(): LocalActivationData? {
        // Each failure path after the record is found clears the stored record before returning
        // null. The caller then sees the same result as a device that was never activated.
        return try {
            println("ActivationService: 开始加载激活状态...")
            val encryptedData = prefs.getString(KEY_ACTIVATION_DATA, null)
            if (encryptedData == null) {
                println("ActivationService: ❌ 本地没有保存的激活数据")
                return null
            }
            println("ActivationService: ✅ 找到加密的激活数据，长度: ${encryptedData.length}")

            // The key comes from the current device info, so a record written under a different
            // identifier or name decodes to garbage or fails here.
            val decryptedData = decrypt(encryptedData)
            if (decryptedData == null) {
                println("ActivationService: ❌ 无法解密激活数据，可能是旧版本数据")
                Log.w(TAG, "无法解密激活数据，可能是旧版本数据，清除并要求重新激活")
                clearActivationStatus()
                return null
            }
            println("ActivationService: ✅ 解密成功")

            // If the decoded bytes are not valid JSON for LocalActivationData, Gson throws, and
            // the catch block below clears the record.
            val activationData = gson.fromJson(decryptedData, LocalActivationData::class.java)
            println("ActivationService: ✅ JSON解析成功")
            
            // 验证MAC地址和设备名匹配
            val (currentMac, currentDevice) = getDeviceInfo()
            println("ActivationService: 设备信息验证:")
            println("ActivationService:   保存的MAC: ${activationData.macAddress}")
            println("ActivationService:   当前MAC: $currentMac")
            println("ActivationService:   保存的设备名: ${activationData.computerName}")
            println("ActivationService:   当前设备名: $currentDevice")
            println("ActivationService:   MAC匹配: ${activationData.macAddress == currentMac}")
            println("ActivationService:   设备名匹配: ${activationData.computerName == currentDevice}")
            
            // Both the identifier and the device name must equal their saved values. A change in
            // either, such as the identifier falling back to "unknown", invalidates the
            // activation.
            if (activationData.macAddress != currentMac || activationData.computerName != currentDevice) {
                println("ActivationService: ❌ 激活文件与当前设备不匹配，清除激活状态")
                Log.w(TAG, "激活文件与当前设备不匹配，清除激活状态")
                clearActivationStatus()
                return null
            }

            println("ActivationService: ✅ 设备验证通过，激活状态加载成功")
            println("ActivationService:   过期时间: ${activationData.expiryDate}")
            Log.i(TAG, "从本地加载激活状态成功")
            activationData
        } catch (e: Exception) {
            println("ActivationService: ❌ 加载激活状态异常: ${e.message}")
            Log.e(TAG, "加载激活状态失败", e)
            // Any unexpected error also discards the stored record, so the next check starts from
            // the not-activated state.
            clearActivationStatus()
            null
        }
    }

    /**
     * 清除激活状态
     */
    fun clearActivationStatus() {
        // Removes only the activation key and leaves any other entries in the preferences file.
        prefs.edit().remove(KEY_ACTIVATION_DATA).apply()
        Log.i(TAG, "已清除本地激活状态")
    }

    /**
     * 完全清除所有激活相关数据
     */
    fun clearAllActivationData() {
        prefs.edit().clear().apply()
        Log.i(TAG, "所有激活数据已清除")
    }

    /**
     * 完整的激活验证检查（包含服务器验证）
     */
    suspend fun checkActivationStatus(): ActivationInfo {
        // The server is consulted only after a local record loads. With no usable record the
        // method returns without any network call.
        val localData = loadActivationStatus() ?: run {
            return ActivationInfo(ActivationStatus.NOT_ACTIVATED, "未激活")
        }

        // 先从服务器验证激活码是否仍然有效
        val isServerValid = verifyWithServer(localData.activationCode)
        // verifyWithServer returns true when the request throws, so only an explicit rejection or
        // a non-2xx reply reaches this branch and erases the record.
        if (!isServerValid) {
            Log.w(TAG, "服务器验证失败，清除本地激活信息")
            clearActivationStatus()
            return ActivationInfo(ActivationStatus.NOT_ACTIVATED, "激活码已失效，请重新激活")
        }

        // The literal "永久" marks a non-expiring activation and skips date parsing entirely.
        return if (localData.expiryDate == "永久") {
            ActivationInfo(ActivationStatus.ACTIVATED, "已激活 (永久)", localData.expiryDate)
        } else {
            try {
                // The expiry must be in the same pattern saveTime uses, interpreted in the
                // device's default time zone.
                val expiryDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).parse(localData.expiryDate)
                val currentDate = Date()

                if (expiryDate?.after(currentDate) == true) {
                    // Integer division truncates to whole days: 2.5 days remaining, or 216,000,000
                    // ms, gives 2.
                    val daysLeft = ((expiryDate.time - currentDate.time) / (24 * 60 * 60 * 1000)).toInt()
                    ActivationInfo(ActivationStatus.ACTIVATED, "已激活 (剩余${daysLeft}天)", localData.expiryDate, daysLeft)
                } else {
                    // An expired record is cleared, so the next call reports NOT_ACTIVATED rather
                    // than EXPIRED.
                    clearActivationStatus()
                    ActivationInfo(ActivationStatus.EXPIRED, "已过期")
                }
            } catch (e: Exception) {
                Log.e(TAG, "解析过期时间失败", e)
                ActivationInfo(ActivationStatus.INVALID, "激活信息无效")
            }
        }
    }

    /**
     * 检查本地激活状态（同步版本，用于快速验证）
     */
    fun checkLocalActivationStatus(): ActivationInfo {
        // 尝试从本地存储读取激活数据
        val localData = loadActivationStatus()
        // This path never calls the server, so it reflects only the stored record and the clock.
        if (localData == null) {
            return ActivationInfo(ActivationStatus.NOT_ACTIVATED, "未激活")
        }

        // 检查是否是永久激活
        if (localData.expiryDate == "永久") {
            return ActivationInfo(
                status = ActivationStatus.ACTIVATED,
                message = "已激活 (永久有效)",
                expiryDate = localData.expiryDate
            )
        }

        // 检查过期时间
        return try {
            // A fresh SimpleDateFormat is created per call because that class is not thread-safe.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
            val expiryDate = dateFormat.parse(localData.expiryDate)
            val currentDate = Date()

            if (expiryDate?.after(currentDate) == true) {
                val timeDiff = expiryDate.time - currentDate.time
                // Both values truncate: with 30 hours left, hoursLeft is 30 and daysLeft is 1.
                // With 5 hours left, daysLeft is 0 and hoursLeft is 5.
                val hoursLeft = (timeDiff / (60 * 60 * 1000)).toInt()
                val daysLeft = (timeDiff / (24 * 60 * 60 * 1000)).toInt()

                // 格式化到期时间用于显示
                val localDateFormat = SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.getDefault())
                val localExpiryTime = localDateFormat.format(expiryDate)

                // Whole days are shown first, then whole hours, and under one hour the "即将到期"
                // text. With 40 minutes left, both counts are 0.
                val remainingText = when {
                    daysLeft > 0 -> "已激活 (剩余${daysLeft}天)\n到期时间: $localExpiryTime"
                    hoursLeft > 0 -> "已激活 (剩余${hoursLeft}小时)\n到期时间: $localExpiryTime"
                    else -> "已激活 (即将到期)\n到期时间: $localExpiryTime"
                }

                val status = ActivationStatus.ACTIVATED
                val message = remainingText
                val expiryDate2 = localData.expiryDate
                ActivationInfo(
                    status = status,
                    message = message,
                    expiryDate = expiryDate2,
                    daysLeft = daysLeft
                )
            } else {
                // 已过期，清除本地数据
                clearActivationStatus()
                // As in checkActivationStatus, the record is removed once it is found expired, and
                // an unparseable date returns INVALID without clearing.
                ActivationInfo(ActivationStatus.EXPIRED, "已过期")
            }
        } catch (e: Exception) {
            Log.e(TAG, "解析过期时间失败", e)
            ActivationInfo(ActivationStatus.INVALID, "激活信息无效")
        }
    }

    /**
     * 验证激活状态（用于软件启动时）
     */
    suspend fun validateActivationBeforeUse(): Pair<Boolean, String> {
        // Checks run in order: a usable local record, then the local expiry, then the server. A
        // failure at an earlier step returns before any network request.
        return withContext(Dispatchers.IO) {
            try {
                // 1. 检查本地激活文件是否存在
                val localData = loadActivationStatus() ?: run {
                    return@withContext Pair(false, "软件未激活，请先激活后使用")
                }
                
                // 2. 检查过期时间
                if (localData.expiryDate != "永久") {
                    try {
                        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
                        val expiryDate = dateFormat.parse(localData.expiryDate)
                        val currentDate = Date()
                        
                        // An expiry exactly equal to the current time is not "before" it, so it
                        // passes this step.
                        if (expiryDate?.before(currentDate) == true) {
                            // 激活已过期，清除本地数据
                            clearActivationStatus()
                            return@withContext Pair(false, "激活已过期，请重新激活")
                        }
                        
                        // 检查是否即将过期（24小时内）
                        if (expiryDate != null) {
                            val timeDiff = expiryDate.time - currentDate.time
                            // Under 24 hours remaining, the result is only logged. With 90 minutes
                            // left, hoursLeft is 1, and the result is still a pass.
                            if (timeDiff < 24 * 60 * 60 * 1000) {
                                val hoursLeft = (timeDiff / (60 * 60 * 1000)).toInt()
                                Log.w(TAG, "激活将在${hoursLeft}小时后过期")
                            }
                        }
                        
                    } catch (e: Exception) {
                        Log.e(TAG, "激活验证失败", e)
                        return@withContext Pair(false, "激活验证失败，请重新激活")
                    }
                }
                
                // 3. 尝试与服务器验证（可选，网络异常时使用本地验证）
                try {
                    // A rejection from the server clears the record and blocks use. A network
                    // exception is converted to true inside verifyWithServer, so use is allowed
                    // without server confirmation.
                    val isServerValid = verifyWithServer(localData.activationCode)
                    if (!isServerValid) {
                        Log.w(TAG, "服务器验证失败")
                        clearActivationStatus()
                        return@withContext Pair(false, "激活码已失效，请重新激活")
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "无法连接服务器进行验证，使用本地验证: ${e.message}")
                    // 网络异常时使用本地验证，不阻止用户使用
                }
                
                Pair(true, "激活验证通过")
                
            } catch (e: Exception) {
                Log.e(TAG, "激活验证异常", e)
                Pair(false, "激活验证失败: ${e.message}")
            }
        }
    }
    
    /**
     * 从服务器验证激活码
     */
    private suspend fun verifyWithServer(activationCode: String): Boolean {
        // Reuses the activation endpoint as a validity check by resending the stored code with the
        // current device info.
        return try {
            val (macAddress, deviceName) = getDeviceInfo()
            val request = ActivationRequest(
                activationCode = activationCode,
                macAddress = macAddress,
                computerName = deviceName
            )
            
            val response = apiService.activate(request)
            if (response.isSuccessful) {
                val result = response.body()
                // Valid only when the reply is 2xx and the body's success flag is true. A null
                // body counts as invalid.
                result?.success == true
            } else {
                Log.w(TAG, "服务器验证失败: ${response.code()}")
                false
            }
        } catch (e: Exception) {
            Log.w(TAG, "无法连接激活服务器，使用离线模式: ${e.message}")
            // Any exception, network or otherwise, makes the code count as valid, which is what
            // lets the check methods keep working offline.
            true // 网络异常时假设有效
        }
    }

    private fun encrypt(data: String): String {
        return try {
            // 密钥基于MAC地址和设备名
            val (macAddress, deviceName) = getDeviceInfo()
            // Joins the identifier and the name with an underscore, the same string decrypt
            // builds. The stored data is therefore readable only while both values are unchanged.
            val keyString = "${macAddress}_${deviceName}"
            // SHA-256 yields a 32-byte key regardless of the input length.
            val key = MessageDigest.getInstance("SHA-256").digest(keyString.toByteArray())
            
            Log.d(TAG, "加密使用设备信息: $keyString")
            
            // 简单的XOR加密
            val dataBytes = data.toByteArray()
            val encrypted = ByteArray(dataBytes.size)
            for (i in dataBytes.indices) {
                // The key repeats every 32 bytes: byte 40 of the data is XORed with key byte 8.
                // Applying the same operation again restores the original bytes.
                encrypted[i] = (dataBytes[i].toInt() xor key[i % key.size].toInt()).toByte()
            }
            
            // Base64 DEFAULT inserts line breaks in long output. decrypt decodes with the same
            // flag, so the two stay compatible.
            val encoded = Base64.encodeToString(encrypted, Base64.DEFAULT)
            Log.d(TAG, "数据加密成功")
            encoded
        } catch (e: Exception) {
            Log.e(TAG, "数据加密失败", e)
            // The fallback returns the input text unchanged rather than signalling the failure to
            // saveActivationStatus.
            data
        }
    }

    private fun decrypt(encryptedData: String): String? {
        return try {
            // 使用相同的密钥：基于MAC地址和设备名
            val (macAddress, deviceName) = getDeviceInfo()
            val keyString = "${macAddress}_${deviceName}"
            val key = MessageDigest.getInstance("SHA-256").digest(keyString.toByteArray())
            
            Log.d(TAG, "解密使用设备信息: $keyString")
            
            // Throws on malformed Base64, which the catch below turns into null.
            val encrypted = Base64.decode(encryptedData, Base64.DEFAULT)
            val decrypted = ByteArray(encrypted.size)
            for (i in encrypted.indices) {
                decrypted[i] = (encrypted[i].toInt() xor key[i % key.size].toInt()).toByte()
            }
            
            // Uses the platform default charset, matching the toByteArray default used by encrypt.
            // The XOR itself never fails, so a wrong key shows up later as a JSON parse error
            // rather than here.
            val decoded = String(decrypted)
            Log.d(TAG, "数据解密成功")
            decoded
        } catch (e: Exception) {
            Log.e(TAG, "数据解密失败: ${e.message}")
            // A null result makes loadActivationStatus clear the stored record.
            null
        }
    }
}
