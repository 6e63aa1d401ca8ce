package com.obsavia.tvdisplay

import com.google.gson.annotations.SerializedName

/**
 * 零售促销展示信息。mode 为 grid 时三列网格展示，其余值每屏一个促销。
 */
data class RetailDisplayInfo(
    val enabled: Boolean = false,
    val mode: String? = "grid",
    @SerializedName("active_promotions") val activePromotions: List<PromotionItem> = emptyList()
)
