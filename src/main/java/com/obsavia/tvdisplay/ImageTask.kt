/*
 * Holds one image task as read from JSON. @SerializedName maps snake_case keys such as
 * display_order, image_url and fit_mode onto camelCase properties, and every nullable field
 * accepts a JSON null.
 */
package com.obsavia.tvdisplay

import com.google.gson.annotations.SerializedName

/**
 * Per its field note, duration is in seconds. When built in Kotlin without those arguments, type
 * defaults to "image", fitMode to "cover", and the hash, rotation and flip fields to null.
 */
data class ImageTask(
    val id: Int,
    @SerializedName("device_id")
    val deviceId: Int,
    @SerializedName("image_id")
    val imageId: Int,
    @SerializedName("display_order")
    val displayOrder: Int,
    @SerializedName("display_mode")
    val displayMode: String?,
    val duration: Int,                  // 表示秒数
    val transition: String,
    val status: Int,
    @SerializedName("image_name")
    val imageName: String?,
    @SerializedName("image_url")
    val imageUrl: String?,
    val width: Int?,
    val height: Int?,
    val type: String? = "image",
    @SerializedName("file_hash")
    val fileHash: String? = null,
    @SerializedName("image_rotation")
    val imageRotation: Int? = null,
    @SerializedName("flip_h")
    val flipH: Int? = null,             // 水平フリップ
    @SerializedName("flip_v")
    val flipV: Int? = null,             // 垂直フリップ
    @SerializedName("fit_mode")
    val fitMode: String? = "cover"
)
