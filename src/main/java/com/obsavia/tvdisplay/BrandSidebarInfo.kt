package com.obsavia.tvdisplay

/**
 * 品牌侧边栏：在 top/bottom/left/right 一侧显示品牌文字
 */
data class BrandSidebarInfo(
    val enabled: Boolean = false,
    val position: String? = "bottom",
    val text: String? = null
)
