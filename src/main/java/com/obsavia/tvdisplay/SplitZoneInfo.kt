package com.obsavia.tvdisplay

import com.google.gson.annotations.SerializedName

/**
 * 分区信息
 */
data class SplitZoneInfo(
    @SerializedName("zone_id") val zoneId: String,
    @SerializedName("zone_type") val zoneType: String,
    val weight: Int = 1,
    val tasks: List<ImageTask>? = null,
    @SerializedName("template_id") val templateId: String? = null,
    @SerializedName("config_json") val configJson: Any? = null,
    @SerializedName("retail_config") val retailConfig: RetailDisplayInfo? = null,
    @SerializedName("queue_config") val queueConfig: Any? = null
)
