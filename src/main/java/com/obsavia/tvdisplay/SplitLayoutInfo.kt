package com.obsavia.tvdisplay

/**
 * 分屏布局信息
 */
data class SplitLayoutInfo(
    val enabled: Boolean = false,
    val template: String = "fullscreen",
    val zones: List<SplitZoneInfo>? = null
)
