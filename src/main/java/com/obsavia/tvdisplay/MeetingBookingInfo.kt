/*
 * Holds a meeting booking's id; customer_name, time_slot and purpose are optional and default to
 * null.
 */
package com.obsavia.tvdisplay

import com.google.gson.annotations.SerializedName

data class MeetingBookingInfo(
    val id: Int,
    @SerializedName("customer_name")
    val customerName: String? = null,
    @SerializedName("time_slot")
    val timeSlot: String? = null,
    val purpose: String? = null
)
