package com.obsavia.tvdisplay

import com.google.gson.annotations.SerializedName

/**
 * 割り込みタスク。
 */
data class InterruptTask(
    val id: Int,
    @SerializedName("image_id")
    val imageId: Int,
    @SerializedName("image_url")
    val imageUrl: String?,
    @SerializedName("image_name")
    val imageName: String?,
    val type: String? = "image",
    val duration: Int = 10,             // 表示秒数
    @SerializedName("fit_mode")
    val fitMode: String? = "cover",
    @SerializedName("image_rotation")
    val imageRotation: Int? = 0,
    @SerializedName("file_hash")
    val fileHash: String? = null
)
