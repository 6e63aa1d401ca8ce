package com.obsavia.tvdisplay

import com.google.gson.annotations.SerializedName

/**
 * 最近叫号信息
 *
 * @property ticketNumber 票号
 * @property customerName 客户名称（可能为空）
 * @property windowNumber 窗口号
 */
data class RecentCallInfo(
    @SerializedName("ticket_number")
    val ticketNumber: String? = null,
    @SerializedName("customer_name")
    val customerName: String? = null,
    @SerializedName("window_number")
    val windowNumber: String? = null
)
