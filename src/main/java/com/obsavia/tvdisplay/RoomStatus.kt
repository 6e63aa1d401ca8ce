/*
 * One room's state in a meeting-room overview: id, display name and status string.
 */
package com.obsavia.tvdisplay

data class RoomStatus(
    val id: Int,
    val name: String,
    val status: String
)
