/*
 * The envelope of every signage server reply: code 0 with data on success, msg otherwise.
 */
package com.obsavia.tvdisplay

data class ApiResponse<T>(
    val code: Int,
    val msg: String? = null,
    val data: T? = null
)
