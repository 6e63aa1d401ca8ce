/*
 * Holds a command string with optional creation time and source IP from JSON.
 */
package com.obsavia.tvdisplay

import com.google.gson.annotations.SerializedName

data class PendingCommand(
    val command: String,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("source_ip") val sourceIp: String? = null
)
