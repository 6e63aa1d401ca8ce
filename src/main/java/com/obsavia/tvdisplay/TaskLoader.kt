package com.obsavia.tvdisplay

import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obsavia.tvdisplay.cache.CacheManager
import java.util.concurrent.ConcurrentHashMap

/**
 * 任务加载器。
 * 负责心跳请求、缓存读取、任务列表管理和 ViewPager 状态管理。
 */
class TaskLoader(
    private val activity: DisplayActivity,
    private val callback: TaskLoaderCallback,
    private val cacheManager: CacheManager,
    private val gson: Gson,
    private val handler: Handler,
    private val layoutLoading: View,
    private val viewPager: ViewPager2,
    private val layoutNoTasks: View,
    private val layoutStatus: View,
    private val retailRecycler: RecyclerView,
    private val tvNetworkError: TextView,
    private val pageChangeCallback: ViewPager2.OnPageChangeCallback
) {
    companion object {
        private const val TAG = "TaskLoader"
        /**
         * 50 MiB, or 52,428,800 bytes. Tasks whose guessed size is above this take the large-file
         * path in processDownloads.
         */
        private const val LARGE_FILE_THRESHOLD = 50L * 1024 * 1024
        /**
         * Shared by every TaskLoader instance through the companion, and concurrent because
         * download threads remove ids while the UI thread adds them; an imageId in this set means
         * a download for it is already running.
         */
        private val downloadingIds = ConcurrentHashMap.newKeySet<Int>()
    }

    // --- 数据 getter ---

    var tasks: List<ImageTask> = emptyList()
        private set

    /**
     * Counts consecutive failed attempts and sets the backoff in showNetworkError. onTasksLoaded
     * resets it to 0 after any successful load.
     */
    var retryCount: Int = 0
    /**
     * Holds the single pending retry so cancelRetry can remove it from the handler before another
     * is posted.
     */
    var retryRunnable: Runnable? = null
        private set

    /**
     * Only showMeetingDisplay sets this to true and only hideMeetingDisplay clears it.
     * hideMeetingDisplay uses it to return early when meeting mode is not active.
     */
    var isMeetingMode: Boolean = false
        private set
    var meetingData: MeetingDisplayInfo? = null
        private set

    var currentPosition: Int = 0
        private set
    /**
     * Last task_version seen in the plain media branch. A null server version never matches, so in
     * that case the tasks are always processed.
     */
    private var lastTaskVersion: String? = null
    /**
     * Serialized split layout, with its meeting and queue data, last shown. Every non-split
     * branch sets it to null, so switching back to split always rebuilds, even with identical
     * data.
     */
    private var previousSplitLayoutJson: String? = null

    // ==================== 任务加载 ====================

    fun loadTasks() {
        val app = TVDisplayApplication.instance
        val deviceCode = app.getDeviceCode()
        // Without a device code no heartbeat can be made, so the activity is closed instead of
        // retrying.
        if (deviceCode.isEmpty()) {
            Toast.makeText(activity, "设备未激活", Toast.LENGTH_SHORT).show()
            activity.finish()
            return
        }

        showLoading()

        ApiClient.heartbeat(deviceCode) { response ->
            activity.runOnUiThread {
                // The heartbeat result can arrive after the activity has begun closing. Touching
                // its views then is skipped.
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                layoutLoading.visibility = View.GONE

                // A null response means the request itself failed. Cached tasks are tried first,
                // and the retry loop starts only when no usable cache exists.
                if (response == null) {
                    Log.w(TAG, "心跳请求失败，尝试使用缓存数据")
                    if (!loadCachedTasks()) {
                        showNetworkError("网络连接失败\n3秒后自动重试...")
                    } else {
                        Toast.makeText(activity, "使用缓存数据", Toast.LENGTH_SHORT).show()
                    }
                    return@runOnUiThread
                }

                if (response.code == 0 && response.data != null) {
                    handleHeartbeatResponse(response.data)
                } else {
                    Log.w(TAG, "心跳返回错误：${response.msg}")
                    // Unlike the null-response case, a successful cache fallback here shows no
                    // toast.
                    if (!loadCachedTasks()) {
                        showNetworkError("获取任务失败：${response.msg}\n3秒后自动重试...")
                    }
                }
            }
        }
    }

    /**
     * Picks one display mode per heartbeat in fixed priority: interrupt, split, meeting, retail,
     * queue, then plain media tasks. Each branch hides the others or skips rebuilding when its
     * data is unchanged. Any exception is logged and swallowed, so the rest of that heartbeat's
     * steps are skipped.
     */
    fun handleHeartbeatResponse(data: HeartbeatResponseData) {
        try {
            // 应用设备配置
            data.deviceConfig?.let { callback.applyDeviceConfig(it) }

            // 每次心跳都更新品牌侧边栏状态
            activity.brandSidebarManager.setBrandSidebar(data.brandSidebar)

            // 检查插播任务
            val interruptTask = data.interruptTask
            // An interrupt task takes over at once. This return also skips the remote command loop
            // at the end.
            if (interruptTask != null) {
                Log.i(TAG, "[Interrupt] 收到插播任务 id=${interruptTask.id}, duration=${interruptTask.duration}")
                previousSplitLayoutJson = null
                hideMeetingDisplay()
                callback.onInterruptTask(interruptTask)
                return
            }

            // === 优先检查分屏数据 ===
            val splitLayout = data.splitLayout
            // Split mode applies only when it is enabled and has at least one zone. The whole
            // layout, with the meeting and queue data its zones show, is compared as a JSON
            // string, so any field change triggers a rebuild.
            if (splitLayout != null && splitLayout.enabled && splitLayout.zones?.isNotEmpty() == true) {
                val splitJson = gson.toJson(listOf(splitLayout, data.meetingDisplay, data.queueDisplay))
                if (splitJson == previousSplitLayoutJson) {
                    Log.d(TAG, "[Split] 分屏数据无变化，跳过重建")
                    activity.brandSidebarManager.applyBrandSidebar()
                } else {
                    Log.d(TAG, "[Split] 分屏数据有变化，重建展示")
                    hideMeetingDisplay()
                    callback.onHideRetailDisplay()
                    callback.onShowTaskSplit(splitLayout, data.meetingDisplay, data.queueDisplay)
                    previousSplitLayoutJson = splitJson
                }
                Log.i(TAG, "[Split] 分屏模式: template=${splitLayout.template}, zones=${splitLayout.zones?.size}")
            } else if (data.meetingDisplay?.enabled == true) {
                // 会议室模式
                previousSplitLayoutJson = null
                callback.onHideTaskSplit()
                callback.onHideRetailDisplay()
                callback.onHideQueueDisplay()
                val meetingData = data.meetingDisplay
                if (meetingData != null) {
                    if (meetingData.room != null) {
                        // First entry always rebuilds, because isMeetingDataSame returns false
                        // while this.meetingData is still null.
                        if (!isMeetingDataSame(this.meetingData, meetingData)) {
                            Log.d(TAG, "[Meeting] 会议室数据有变化，重建展示")
                            showMeetingDisplay(meetingData)
                        } else {
                            Log.d(TAG, "[Meeting] 会议室数据无变化，跳过重建")
                            activity.brandSidebarManager.applyBrandSidebar()
                        }
                    } else {
                        Log.w(TAG, "[Meeting] room is null, 回退媒体模式")
                        hideMeetingDisplay()
                        onTasksLoaded(data.tasks, false)
                    }
                } else {
                    Log.w(TAG, "会议室模式已启用但无有效数据，回退媒体模式")
                    hideMeetingDisplay()
                    onTasksLoaded(data.tasks, false)
                }
            } else if (data.displayMode == "retail" || data.retailDisplay?.enabled == true) {
                previousSplitLayoutJson = null
                callback.onHideTaskSplit()
                hideMeetingDisplay()
                val retailData = data.retailDisplay
                // Retail needs at least one active promotion; with none, it falls back to the
                // media task list.
                if (retailData != null && retailData.activePromotions.isNotEmpty()) {
                    // The change check compares against the retail data the manager currently
                    // holds.
                    val dataChanged = !activity.retailDisplayManager!!.isRetailDataSame(activity.retailDisplayManager?.retailData, retailData)
                    if (dataChanged) {
                        Log.d(TAG, "[Retail] 促销数据有变化，重建展示")
                        callback.onShowRetailDisplay(retailData)
                    } else {
                        Log.d(TAG, "[Retail] 促销数据无变化，跳过重建")
                        activity.brandSidebarManager.applyBrandSidebar()
                    }
                } else {
                    Log.w(TAG, "零售模式已启用但无有效促销数据，回退媒体模式")
                    callback.onHideRetailDisplay()
                    onTasksLoaded(data.tasks, false)
                }
            } else if (data.displayMode == "queue" || data.queueDisplay?.enabled == true) {
                previousSplitLayoutJson = null
                callback.onHideTaskSplit()
                val queueData = data.queueDisplay
                // An empty queue list is treated like no queue data: every special display is
                // hidden and media tasks are shown.
                if (queueData != null && queueData.queues.isNotEmpty()) {
                    Log.d(TAG, "全屏叫号模式：${queueData.queues.size} 个队列")
                    callback.onHideRetailDisplay()
                    hideMeetingDisplay()
                    callback.onShowQueueDisplay(queueData)
                } else {
                    Log.w(TAG, "叫号模式但无队列数据，回退媒体模式")
                    callback.onHideRetailDisplay()
                    hideMeetingDisplay()
                    callback.onHideQueueDisplay()
                    onTasksLoaded(data.tasks, false)
                }
            } else {
                previousSplitLayoutJson = null
                callback.onHideTaskSplit()
                callback.onHideRetailDisplay()
                hideMeetingDisplay()
                callback.onHideQueueDisplay()
                // task_version 变化检测
                val serverVersion = data.taskVersion
                // An unchanged version skips only the task processing; the pending commands below,
                // handed out once by the server, still run.
                if (serverVersion != null && serverVersion == lastTaskVersion && viewPager.visibility == View.VISIBLE) {
                    Log.d(TAG, "[Heartbeat] task_version 未变化($serverVersion)，跳过任务处理")
                } else {
                    lastTaskVersion = serverVersion
                    onTasksLoaded(data.tasks, false)
                }
            }

            // 处理远程命令
            val allCommands = data.pendingCommands ?: listOfNotNull(data.pendingCommand)
            for (cmd in allCommands) {
                Log.i(TAG, "[Heartbeat] 执行远程命令: ${cmd.command}")
                callback.executeRemoteCommand(cmd.command)
            }
        } catch (e: Exception) {
            Log.e(TAG, "handleHeartbeatResponse 异常", e)
        }
    }

    /**
     * Returns true only when a non-empty task list was parsed and shown. An empty cached list
     * shows the no-tasks screen but still returns false, so callers fall through to their error
     * handling.
     */
    fun loadCachedTasks(): Boolean {
        val app = TVDisplayApplication.instance
        val tasksJson = app.getSharedPreferences().getString(DisplayActivity.CACHE_KEY_TASKS, null)
        if (tasksJson.isNullOrEmpty()) {
            Log.d(TAG, "无缓存数据")
            return false
        }

        try {
            val type = object : TypeToken<List<ImageTask>>() {}.type
            val cachedTasks: List<ImageTask> = gson.fromJson(tasksJson, type)
            if (cachedTasks.isNotEmpty()) {
                onTasksLoaded(cachedTasks, true)
                return true
            } else {
                Log.d(TAG, "缓存任务列表为空")
                showNoTasks()
                return false
            }
        } catch (e: Exception) {
            Log.e(TAG, "缓存数据解析失败", e)
            return false
        }
    }

    /**
     * Server lists that match the current list field by field, in the same order, are ignored
     * while the pager is on screen; after another mode hid it, they rebuild it. Cache loads and
     * lists that change length always rebuild. An empty current list never counts as unchanged,
     * so it is always replaced.
     */
    fun onTasksLoaded(newTasks: List<ImageTask>, fromCache: Boolean) {
        // 当不是从缓存加载且任务内容与当前一致时，跳过重建 ViewPager
        if (!fromCache && tasks.size == newTasks.size && tasks.isNotEmpty() && viewPager.visibility == View.VISIBLE) {
            // The pairwise zip compares by position. The same tasks in a different order count as
            // changed.
            val sameTasks = tasks.zip(newTasks).all { (old, new) ->
                old.id == new.id &&
                    old.deviceId == new.deviceId &&
                    old.imageId == new.imageId &&
                    old.displayOrder == new.displayOrder &&
                    old.displayMode == new.displayMode &&
                    old.duration == new.duration &&
                    old.transition == new.transition &&
                    old.status == new.status &&
                    old.imageName == new.imageName &&
                    old.imageUrl == new.imageUrl &&
                    old.type == new.type &&
                    old.fileHash == new.fileHash
            }
            if (sameTasks) {
                Log.d(TAG, "[Heartbeat] 任务列表无变化，跳过 ViewPager 重建")
                return
            }
            Log.d(TAG, "[Heartbeat] 任务列表有变化，执行重建")
        }

        tasks = newTasks
        // A successful load ends any backoff, so a later failure starts again at the 3-second
        // delay.
        retryCount = 0
        cancelRetry()

        // Only fresh, non-empty server data is written back, so the cache is never replaced by an
        // empty list or rewritten with its own contents.
        if (!fromCache && tasks.isNotEmpty()) {
            activity.heartbeatManager.saveHeartbeatTime(TVDisplayApplication.instance.getSharedPreferences())
            callback.saveTasksToCache(tasks)
        }

        // 启动下载
        val needsDownload = cacheManager.initialize(tasks)
        processDownloads(needsDownload)

        // 根据任务数量决定显示方式
        if (tasks.isEmpty()) {
            showNoTasks()
        } else {
            showViewPager()
        }
    }

    fun processDownloads(needsDownload: List<ImageTask>) {
        for (task in needsDownload) {
            // Tasks without a URL have nothing to fetch and are never added to downloadingIds.
            if (task.imageUrl == null) continue
            val fileSize = guessFileSize(task)
            val isLargeFile = fileSize > LARGE_FILE_THRESHOLD
            val imageId = task.imageId

            // add returns false when the id is already present, which removes duplicates within
            // this list and across loaders while an earlier download still runs.
            if (!downloadingIds.add(imageId)) {
                Log.d(TAG, "跳过重复下载（已在下载中）：imageId=$imageId")
                continue
            }

            if (isLargeFile) {
                // 大文件：已有本地文件时转为后台下载，否则立即下载
                val hasUsableFile = !cacheManager.needsDownload(task) || hasLocalFileForImageId(task.imageId)

                // A video is guessed at over 50 MiB, so it takes this path. If the cache manager
                // reports no download is needed, or a file for the same imageId already exists,
                // the work goes to the background scheduler instead of a thread.
                if (hasUsableFile) {
                    // The id is released at once, because the background download is not tracked
                    // by this set.
                    downloadingIds.remove(imageId)
                    cacheManager.scheduleBackgroundDownload(task)
                } else {
                    Thread {
                        // The finally block releases the id even when downloadAndCache throws, so
                        // a failed image can be tried again on a later load.
                        try { cacheManager.downloadAndCache(task) } finally { downloadingIds.remove(imageId) }
                    }.start()
                }
            } else {
                Thread {
                    try { cacheManager.downloadAndCache(task) } finally { downloadingIds.remove(imageId) }
                }.start()
            }
        }
    }

    /**
     * Nothing is measured: a video gives 50 MiB plus one byte, just above LARGE_FILE_THRESHOLD,
     * and anything else gives 10 MiB, just below it.
     */
    fun guessFileSize(task: ImageTask): Long {
        return if (task.type == "video") LARGE_FILE_THRESHOLD + 1 else 10L * 1024 * 1024
    }

    fun hasLocalFileForImageId(imageId: Int): Boolean {
        // The only value taken from the caller is imageId, so the lookup result depends on that id
        // and the fixed values here.
        val fakeTask = ImageTask(0, 0, imageId, 0, "timed", 5, "fade", 1, "", "", 0, 0, "image", "")
        return cacheManager.getLocalFile(fakeTask) != null
    }

    // ==================== UI 状态管理 ====================

    fun showLoading() {
        layoutLoading.visibility = View.VISIBLE
        viewPager.visibility = View.GONE
        layoutNoTasks.visibility = View.GONE
        layoutStatus.visibility = View.GONE
        retailRecycler.visibility = View.GONE
    }

    fun showNoTasks() {
        layoutLoading.visibility = View.GONE
        viewPager.visibility = View.GONE
        layoutNoTasks.visibility = View.VISIBLE
        layoutStatus.visibility = View.GONE
        retailRecycler.visibility = View.GONE
    }

    /**
     * Nulls on either side give false, forcing a rebuild. Only the listed fields are compared, and
     * upcoming bookings are compared by count alone, so edits that keep the count are treated as
     * no change.
     */
    fun isMeetingDataSame(old: MeetingDisplayInfo?, new: MeetingDisplayInfo?): Boolean {
        if (old == null || new == null) return false
        if (old.enabled != new.enabled) return false
        if (old.screenType != new.screenType) return false
        if (old.room?.id != new.room?.id) return false
        if (old.room?.status != new.room?.status) return false
        if (old.currentMeeting?.id != new.currentMeeting?.id) return false
        return old.upcomingBookings.size == new.upcomingBookings.size
    }

    fun showMeetingDisplay(data: MeetingDisplayInfo) {
        if (data.room == null) {
            Log.w(TAG, "[Meeting] showMeetingDisplay: room is null, ignoring")
            return
        }
        // Mode and data are stored before anything else, so the next heartbeat's isMeetingDataSame
        // compares against this data.
        isMeetingMode = true
        meetingData = data

        callback.stopAutoPlay()
        callback.cancelVideoAutoSwitch()
        activity.brandSidebarManager.hideBrandSidebar()

        layoutLoading.visibility = View.GONE
        viewPager.visibility = View.GONE
        retailRecycler.visibility = View.GONE
        layoutStatus.visibility = View.GONE

        // Missing values fall back to defaults. For example, a null name and status "available"
        // produce a first line of "会议室 (空闲)". Any status other than the two listed shows "未设置".
        val roomName = data.room?.name ?: "会议室"
        val screenType = data.screenType ?: "indoor"
        val roomStatus = when (data.room?.status) {
            "occupied" -> "使用中"
            "available" -> "空闲"
            else -> "未设置"
        }
        val currentMeetingName = data.currentMeeting?.customerName ?: ""
        val currentTimeSlot = data.currentMeeting?.timeSlot ?: ""

        val info = buildString {
            append("$roomName ($roomStatus)\n")
            append("屏幕类型: $screenType")
            if (currentMeetingName.isNotEmpty() || currentTimeSlot.isNotEmpty()) {
                append("\n\n正在进行: $currentMeetingName")
                if (currentTimeSlot.isNotEmpty()) {
                    append(" ($currentTimeSlot)")
                }
            }
            append("\n\n(会议室界面待完善)")
        }
        // The network error TextView is reused to show the meeting summary.
        tvNetworkError.text = info
        tvNetworkError.visibility = View.VISIBLE

        layoutNoTasks.visibility = View.GONE
        Log.i(TAG, "[Meeting] 进入会议室展示模式(占位): room=$roomName, screen=$screenType")
    }

    /**
     * Clears the mode flag and stored data and hides the summary. Other views are left as they are
     * for the next branch's show call to set.
     */
    fun hideMeetingDisplay() {
        if (!isMeetingMode) return
        isMeetingMode = false
        meetingData = null
        tvNetworkError.visibility = View.GONE
        Log.d(TAG, "[Meeting] 退出会议室展示模式")
    }

    /**
     * Shows the message and schedules loadTasks with exponential backoff.
     */
    fun showNetworkError(message: String) {
        layoutLoading.visibility = View.GONE
        viewPager.visibility = View.GONE
        layoutNoTasks.visibility = View.GONE
        layoutStatus.visibility = View.GONE
        retailRecycler.visibility = View.GONE
        tvNetworkError.visibility = View.VISIBLE
        tvNetworkError.text = message

        // The shift is capped at 4. Counts 0 through 4 give 3, 6, 12, 24 and 48 seconds, and every
        // later retry also waits 48 seconds, below the 60-second cap.
        val delay = minOf((1L shl minOf(retryCount, 4)) * 3000L, 60000L)
        retryCount++
        Log.d(TAG, "重试 #$retryCount, ${delay / 1000}秒后重试")

        // Removing any earlier retry first keeps at most one pending loadTasks on the handler.
        cancelRetry()
        retryRunnable = Runnable { loadTasks() }
        handler.postDelayed(retryRunnable!!, delay)
    }

    fun cancelRetry() {
        retryRunnable?.let { handler.removeCallbacks(it) }
        retryRunnable = null
    }

    fun showViewPager() {
        layoutLoading.visibility = View.GONE
        layoutNoTasks.visibility = View.GONE
        retailRecycler.visibility = View.GONE
        viewPager.visibility = View.VISIBLE
        layoutStatus.visibility = View.GONE
        tvNetworkError.visibility = View.GONE

        // The page callback stays unregistered while the adapter is replaced, so it gets no events
        // during the swap. Re-registering afterwards leaves it registered exactly once.
        viewPager.unregisterOnPageChangeCallback(pageChangeCallback)
        callback.onCreateMediaPagerAdapter(tasks)
        viewPager.registerOnPageChangeCallback(pageChangeCallback)

        // Autoplay starts only after the new adapter is in place.
        callback.startAutoPlay()

        // 品牌侧边栏
        activity.brandSidebarManager.applyBrandSidebar()
    }
}
