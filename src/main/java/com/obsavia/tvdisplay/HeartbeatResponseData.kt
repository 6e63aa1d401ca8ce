/*
 * Holds one heartbeat reply parsed by Gson from snake_case JSON keys: the task list, server time,
 * optional device config, pending commands, a display mode with its per-mode payloads, and the
 * layout and interrupt settings.
 */
package com.obsavia.tvdisplay

import com.google.gson.annotations.SerializedName

/**
 * Both a single pendingCommand and a pendingCommands list are declared, so a reader should check
 * each; every optional payload is nullable and stays null when its key is absent.
 */
data class HeartbeatResponseData(
    val tasks: List<ImageTask>,
    @SerializedName("task_version") val taskVersion: String? = null,
    @SerializedName("server_time") val serverTime: Long,
    @SerializedName("device_config") val deviceConfig: DeviceConfig? = null,
    @SerializedName("pending_command") val pendingCommand: PendingCommand? = null,
    @SerializedName("pending_commands") val pendingCommands: List<PendingCommand>? = null,
    // 统一展示引擎字段（多内容模式）
    @SerializedName("display_mode") val displayMode: String? = null,
    @SerializedName("queue_display") val queueDisplay: QueueDisplayInfo? = null,
    @SerializedName("retail_display") val retailDisplay: RetailDisplayInfo? = null,
    @SerializedName("meeting_display") val meetingDisplay: MeetingDisplayInfo? = null,
    // 内容模块化系统字段
    @SerializedName("brand_sidebar") val brandSidebar: BrandSidebarInfo? = null,
    @SerializedName("split_layout") val splitLayout: SplitLayoutInfo? = null,
    @SerializedName("interrupt_task") val interruptTask: InterruptTask? = null
)
