/*
 * Holds one device record parsed by Gson, with snake_case JSON keys mapped through SerializedName;
 * only lastOnline may be absent.
 */
package com.obsavia.tvdisplay

import com.google.gson.annotations.SerializedName

data class Device(
    val id: Int,
    @SerializedName("device_code") val deviceCode: String,
    @SerializedName("device_name") val deviceName: String,
    @SerializedName("group_id") val groupId: Int,
    val status: Int,
    @SerializedName("last_online") val lastOnline: String?,
    @SerializedName("activation_code") val activationCode: String
)
