package com.obsavia.tvdisplay

/**
 * 排队显示信息
 */
data class QueueDisplayInfo(
    val enabled: Boolean = false,
    val queues: List<QueueInfo> = emptyList()
)
