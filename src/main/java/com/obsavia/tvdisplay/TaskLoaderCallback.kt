/*
 * What the task loader asks of the screen that hosts it: apply device settings, switch between
 * the display modes, run remote commands, drive auto-play and keep the task cache.
 */
package com.obsavia.tvdisplay

interface TaskLoaderCallback {
    fun applyDeviceConfig(config: DeviceConfig)
    fun onInterruptTask(interrupt: InterruptTask)
    fun onShowTaskSplit(splitInfo: SplitLayoutInfo, meetingDisplay: MeetingDisplayInfo?, queueDisplay: QueueDisplayInfo?)
    fun onHideTaskSplit()
    fun onShowRetailDisplay(data: RetailDisplayInfo)
    fun onHideRetailDisplay()
    fun onShowQueueDisplay(data: QueueDisplayInfo)
    fun onHideQueueDisplay()
    fun executeRemoteCommand(command: String)
    fun startAutoPlay()
    fun stopAutoPlay()
    fun cancelVideoAutoSwitch()
    fun saveTasksToCache(taskList: List<ImageTask>)
    fun onCreateMediaPagerAdapter(tasks: List<ImageTask>)
    fun finishActivity()
    fun showToast(message: String, duration: Int)
}
