package com.obsavia.tvdisplay

import com.google.gson.annotations.SerializedName

/**
 * 促销标签数据项
 */
data class PromotionItem(
    val id: Int,
    val title: String,               // 标题
    val subtitle: String? = null,    // 副标题
    @SerializedName("image_url") val imageUrl: String, // 图片URL
    @SerializedName("video_url") val videoUrl: String? = null, // 视频URL
    @SerializedName("media_type") val mediaType: String? = "image", // 媒体类型: image/video
    @SerializedName("label_text") val labelText: String? = null,     // 标签文字
    @SerializedName("label_color") val labelColor: String? = null,   // 标签颜色
    val price: String? = null,       // 价格
    @SerializedName("original_price") val originalPrice: String? = null, // 原价
    @SerializedName("product_emoji") val productEmoji: String? = null,   // 商品emoji
    @SerializedName("product_name") val productName: String? = null      // 商品名称
)
