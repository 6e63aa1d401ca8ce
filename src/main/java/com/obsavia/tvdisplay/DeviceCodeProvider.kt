/*
 * Function object that returns the application's device code, read afresh on every call.
 */
package com.obsavia.tvdisplay

object DeviceCodeProvider : () -> String {
    override fun invoke(): String {
        return TVDisplayApplication.instance.deviceCode
    }
}
