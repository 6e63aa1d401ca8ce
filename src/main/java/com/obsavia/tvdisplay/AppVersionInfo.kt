/*
 * The app version the server offers, with the address of its APK.
 */
package com.obsavia.tvdisplay

import com.google.gson.annotations.SerializedName

data class AppVersionInfo(
    @SerializedName("version_code") val versionCode: Int,
    @SerializedName("version_name") val versionName: String? = null,
    @SerializedName("apk_url") val apkUrl: String? = null
)
