/*
 * Minimal room record: numeric id, display name and status string.
 */
package com.obsavia.tvdisplay

data class MeetingRoomInfo(
    val id: Int,
    val name: String,
    val status: String
)
