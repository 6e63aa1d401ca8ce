package com.obsavia.tvdisplay

import com.google.gson.annotations.SerializedName

/**
 * 单个叫号队列信息
 *
 * @property id 队列的唯一标识
 * @property queueName 队列名称
 * @property displayMode 展示模式（默认 big_font）
 * @property waitingCount 当前等待人数
 * @property recentCall 最近叫号信息
 * @property waitingTickets 等待客户列表
 */
data class QueueInfo(
    val id: Int = 0,
    @SerializedName("queue_name")
    val queueName: String = "",
    @SerializedName("display_mode")
    val displayMode: String? = "big_font",
    @SerializedName("waiting_count")
    val waitingCount: Int = 0,
    @SerializedName("recent_call")
    val recentCall: RecentCallInfo? = null,
    @SerializedName("waiting_tickets")
    val waitingTickets: List<WaitingTicketInfo> = emptyList()
)
