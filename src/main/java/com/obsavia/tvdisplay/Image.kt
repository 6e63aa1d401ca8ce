/*
 * Describes one image record parsed by Gson from JSON.
 */
package com.obsavia.tvdisplay

import com.google.gson.annotations.SerializedName

/**
 * The snake_case keys image_name, image_url and file_size map to camelCase properties.
 */
data class Image(
    val id: Int,
    @SerializedName("image_name") val imageName: String,
    @SerializedName("image_url") val imageUrl: String,
    @SerializedName("file_size") val fileSize: Int,
    val width: Int,
    val height: Int
)
