/*
 * Per-device display settings, defaulting to landscape with zero rotation.
 */
package com.obsavia.tvdisplay

data class DeviceConfig(
    val orientation: String = "landscape",
    val rotation: Int = 0,
    val model: String = "",
    val location: LocationInfo? = null
)
