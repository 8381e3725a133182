/*
 * Activation request body; Gson serializes each field under its snake_case @SerializedName key.
 */
package com.example.facevideoapp.data

import com.google.gson.annotations.SerializedName

data class ActivationRequest(
    @SerializedName("activation_code")
    val activationCode: String,
    @SerializedName("mac_address")
    val macAddress: String,
    @SerializedName("computer_name")
    val computerName: String
)
