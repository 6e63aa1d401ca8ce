/*
 * Enumerates the display modes; each constant's purpose is noted beside it.
 */
package com.obsavia.tvdisplay

// 显示模式枚举
enum class DisplayMode {
    MEDIA,      // 视频轮播模式
    QUEUE,      // 排队信息模式
    RETAIL,     // 零售模式
    MEETING_ROOM // 会议室模式
}
