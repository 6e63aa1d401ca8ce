/*
 * Holds an optional latitude and longitude pair, and either may be null.
 */
package com.obsavia.tvdisplay

data class LocationInfo(
    val latitude: Double? = null,
    val longitude: Double? = null
)
