package com.obsavia.tvdisplay

import com.google.gson.annotations.SerializedName

/**
 * 排队等待的票号
 */
data class WaitingTicketInfo(
    @SerializedName("ticket_number") val ticketNumber: String? = null,
    @SerializedName("customer_name") val customerName: String? = null
)
