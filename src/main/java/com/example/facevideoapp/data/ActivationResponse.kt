/*
 * Activation reply parsed by Gson from snake_case keys; expiry_date is optional and null when
 * absent.
 */
package com.example.facevideoapp.data

import com.google.gson.annotations.SerializedName

data class ActivationResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("message")
    val message: String,
    @SerializedName("expiry_date")
    val expiryDate: String? = null
)
