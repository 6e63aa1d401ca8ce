/*
 * Lists room statuses for a meeting-room display, with a template name.
 */
package com.obsavia.tvdisplay

data class MeetingRoomDisplayInfo(
    val enabled: Boolean = false,
    val rooms: List<RoomStatus> = emptyList(),
    val template: String? = "list"
)
