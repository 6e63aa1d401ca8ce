/*
 * Runs a full-screen signage player. On first launch it shows an orientation calibration screen
 * first; once the device is calibrated it builds the views and a set of collaborators that hold
 * this activity and call back into it. The task loader fills a ViewPager2 with media pages, and
 * startAutoPlay times each page while the playback controller drives video playback and the video
 * auto-switch timers. Heartbeat responses go to the task loader, which asks this activity to show
 * retail, queue, split or interrupt content, apply device configuration or run remote commands.
 * One main-looper handler carries the activity's own delayed work, and auto-play, Glide requests
 * and network tracking are started in onResume and stopped in onPause.
 */
package com.obsavia.tvdisplay

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Matrix
import android.graphics.RectF
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.obsavia.tvdisplay.cache.CacheManager
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.min

/**
 * Implements the three callback interfaces so the playback controller, heartbeat manager and task
 * loader can read its shared state (pager, handler, tasks, position, release flags) and drive its
 * UI through it.
 */
class DisplayActivity : AppCompatActivity(), PlaybackControllerDelegate, HeartbeatCallback, TaskLoaderCallback {

    override lateinit var viewPager: ViewPager2
    /**
     * The activity's delayed jobs are posted here: auto-play, interrupt restore, the delayed reboot
     * and shutdown actions, and download callbacks. This lets onDestroy drop all of them with one
     * removeCallbacksAndMessages(null).
     */
    override val handler = Handler(Looper.getMainLooper())
    private var autoPlayRunnable: Runnable? = null
    /**
     * Index into tasks. The page callback and the navigate methods keep it current, and
     * updateStatus ignores it when it is past the end of the list.
     */
    override var currentPosition = 0
    /**
     * Pause state set by the user or by a remote command. It is separate from the activity
     * lifecycle, so onResume restarts auto-play only while this is false.
     */
    private var isPaused = false
    private lateinit var retailRecycler: RecyclerView
    private lateinit var retailSplitContainer: FrameLayout
    internal var retailDisplayManager: RetailDisplayManager? = null
    internal var queueDisplayManager: QueueDisplayManager? = null
    private lateinit var splitContainer: FrameLayout
    private lateinit var taskSplitLayoutManager: TaskSplitLayoutManager
    private lateinit var layoutNoTasks: View
    private lateinit var tvNoTasks: TextView
    private lateinit var layoutLoading: View
    private lateinit var layoutStatus: View
    private lateinit var tvProgress: TextView
    private lateinit var tvImageName: TextView
    private lateinit var tvNetworkError: TextView
    private lateinit var tvBrandTop: TextView
    private lateinit var tvBrandBottom: TextView
    private lateinit var tvBrandLeft: TextView
    private lateinit var tvBrandRight: TextView
    internal lateinit var brandSidebarManager: BrandSidebarManager
    internal lateinit var heartbeatManager: HeartbeatManager
    private lateinit var screenshotManager: ScreenshotManager

    private lateinit var playbackController: PlaybackController
    @Volatile
    override var isReleased = false
    /**
     * Set as the first step of onDestroy, before super, so work that checks it stops as soon as
     * teardown begins; onResume resets it.
     */
    @Volatile
    override var isExplicitlyDestroying = false
    private var isMeetingMode = false
    private var meetingData: MeetingDisplayInfo? = null

    private var retryCount = 0
    private var retryRunnable: Runnable? = null
    private var videoAutoSwitchHandler: Handler? = null
    private var videoAutoSwitchRunnable: Runnable? = null

    companion object {
        /**
         * Shared key for the cached task list. saveTasksToCache writes the JSON here together with
         * a save timestamp.
         */
        const val CACHE_KEY_TASKS = "cached_tasks"
        const val CACHE_KEY_TASKS_TIME = "cached_tasks_time"
        /**
         * Period for the WorkManager task refresh; 15 minutes is also the shortest period
         * WorkManager accepts for periodic work.
         */
        private const val TASK_REFRESH_INTERVAL = 15 // 分钟

        private const val DEFAULT_DURATION = 5
        private const val TAG = "DisplayActivity"

        /**
         * Lives in the companion, so it is shared by every instance of the activity. It is a
         * concurrent set of imageIds with a download in flight: add returns false for an id
         * already present, which drops duplicate downloads, and the id is removed once the
         * download ends.
         */
        private val downloadingIds = ConcurrentHashMap.newKeySet<Int>()
        /**
         * Upper bound on decoded image size, passed to every pager adapter, retail adapter and
         * Glide preload.
         */
        private const val IMAGE_MAX_WIDTH = 1920
        private const val IMAGE_MAX_HEIGHT = 1080
        /**
         * Number of neighbours preloaded on each side of the current page: up to 8 pages on Wi-Fi
         * or Ethernet and 4 on other networks.
         */
        private const val PRELOAD_RANGE_WIFI = 4
        private const val PRELOAD_RANGE_MOBILE = 2
        private const val LARGE_FILE_THRESHOLD = 50 * 1024 * 1024L
    }

    internal lateinit var cacheManager: CacheManager
    private lateinit var transitionTransformer: TransitionTransformer
    internal lateinit var taskLoader: TaskLoader

    private val gson = Gson()
    /**
     * The playlist currently shown. During an interrupt it is replaced by a one-item list and
     * later restored.
     */
    override var tasks: List<ImageTask> = emptyList()
    private var currentOrientation = "landscape"
    /**
     * Rotation taken from the device config; screenRotation holds the calibrated physical mounting
     * angle.
     */
    internal var currentRotation = 0
    internal var screenRotation: Int = 0

    /**
     * Keeps currentPosition in step with the pager. The interrupt code unregisters it while it
     * swaps adapters, then sets currentPosition directly and registers it again.
     */
    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            currentPosition = position
            updateStatus()
        }
    }

    /**
     * If the screen is not calibrated, it shows a black placeholder, opens calibration with the
     * first_launch extra and returns without initializing. onResume finishes the setup once
     * calibration has been saved.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!OrientationCalibrationActivity.isCalibrated(this)) {
            Log.d(TAG, "首次启动，自动弹出屏幕方向校准")
            val dummyView = FrameLayout(this).apply { setBackgroundColor(android.graphics.Color.BLACK) }
            setContentView(dummyView)
            val calibrationIntent = Intent(this, OrientationCalibrationActivity::class.java)
            calibrationIntent.putExtra("first_launch", true)
            startActivity(calibrationIntent)
            return
        }
        doFullInit()
    }

    /**
     * Guards against running setup twice. Until it is true, the lifecycle methods skip their work
     * because the lateinit fields are still unset and would throw if read.
     */
    private var isInitialized = false

    /**
     * Order matters: views must be found before the managers that take them, and the task loader
     * needs the cache manager and those views. Loading, heartbeat and scheduling start only after
     * every collaborator exists, and the flag is set last.
     */
    private fun doFullInit() {
        if (isInitialized) return
        setContentView(R.layout.activity_display)
        setupFullscreen()
        initViews()

        brandSidebarManager = BrandSidebarManager(
            this, retailRecycler, viewPager,
            tvBrandTop, tvBrandBottom, tvBrandLeft, tvBrandRight
        )
        // The adapter factory lambda gives retail adapters the same image size cap the pager uses.
        retailDisplayManager = RetailDisplayManager(
            this, retailRecycler, retailSplitContainer, handler,
            brandSidebarManager,
            { isSafeForPlayer() },
            { items, mode -> RetailAdapter(this, items, mode, IMAGE_MAX_WIDTH, IMAGE_MAX_HEIGHT) }
        )

        taskSplitLayoutManager = TaskSplitLayoutManager(this, splitContainer)
        queueDisplayManager = QueueDisplayManager(this)
        cacheManager = CacheManager(this)
        screenshotManager = ScreenshotManager(this)
        playbackController = PlaybackController(this)
        // The device code and network flag are passed as lambdas, so each heartbeat reads their
        // current values instead of the values at construction.
        heartbeatManager = HeartbeatManager(
            DeviceCodeProvider,
            { isNetworkAvailable },
            this
        )
        taskLoader = TaskLoader(
            this, this, cacheManager, gson, handler,
            layoutLoading, viewPager, layoutNoTasks, layoutStatus, retailRecycler,
            tvNetworkError, pageChangeCallback
        )

        taskLoader.loadTasks()
        heartbeatManager.startHeartbeat()
        scheduleTaskRefresh()
        screenshotManager.scheduleAutoScreenshot()
        screenshotManager.checkStartupScreenshot()

        isInitialized = true
        Log.d(TAG, "完整初始化完成")
    }

    override fun onHeartbeatResponse(data: HeartbeatResponseData) {
        taskLoader.handleHeartbeatResponse(data)
    }

    override fun isActivityValid(): Boolean {
        return !isFinishing && !isDestroyed
    }

    /**
     * The heartbeat retries a load only while the loader holds no tasks.
     */
    override fun shouldRetryLoadTasks(): Boolean {
        return taskLoader.tasks.isEmpty()
    }

    override fun retryLoadTasks() {
        taskLoader.loadTasks()
    }

    override fun onCheckUpdate() {
        Log.i(TAG, "触发自动更新检查")
        UpdateManager.checkAndAutoUpdate(this)
    }

    /**
     * Auto-play and the timed video switch are already stopped when paused, so they are stopped
     * here only when running; onResume starts them again. The network callback is also dropped,
     * so connectivity changes are not tracked while the activity is in the background.
     */
    override fun onPause() {
        super.onPause()
        if (!isInitialized) return
        if (!isPaused) {
            stopAutoPlay()
            cancelVideoAutoSwitch()
        }
        Glide.with(this).pauseRequests()
        unregisterNetworkCallback()
    }

    /**
     * Finishes the deferred setup when returning from calibration. It clears the release flags
     * because the activity is visible again, and restarts auto-play only if there are tasks and
     * the user has not paused.
     */
    override fun onResume() {
        super.onResume()
        if (!isInitialized && OrientationCalibrationActivity.isCalibrated(this)) {
            Log.d(TAG, "校准完成，执行完整初始化")
            doFullInit()
        }
        if (!isInitialized) return
        isReleased = false
        isExplicitlyDestroying = false
        Glide.with(this).resumeRequests()
        if (!isPaused && tasks.isNotEmpty()) {
            startAutoPlay()
        }
        registerNetworkCallback()
    }

    /**
     * Without full setup the lateinit collaborators do not exist, so only the handler is cleared.
     * Otherwise timers and managers stop first, then the handler queue is cleared and the pager
     * callback and adapter are dropped.
     */
    override fun onDestroy() {
        isExplicitlyDestroying = true
        super.onDestroy()
        if (!isInitialized) {
            handler.removeCallbacksAndMessages(null)
            return
        }
        stopAutoPlay()
        heartbeatManager.stopHeartbeat()
        screenshotManager.stopAutoScreenshot()
        retailDisplayManager?.release()
        queueDisplayManager?.hideQueueDisplay()
        cancelVideoAutoSwitch()
        taskLoader.cancelRetry()
        unregisterNetworkCallback()
        handler.removeCallbacksAndMessages(null)
        viewPager.unregisterOnPageChangeCallback(pageChangeCallback)
        releaseAllViewHolders()
    }

    /**
     * Sets isReleased before clearing the adapter so that checks made while pages are torn down
     * already see the released state. A null adapter lets ViewPager2 detach its page holders.
     */
    private fun releaseAllViewHolders() {
        isReleased = true
        try {
            if (viewPager.adapter != null) {
                viewPager.adapter = null
                Log.d(TAG, "已释放所有ViewHolder资源")
            }
        } catch (e: Exception) {
            Log.w(TAG, "释放ViewHolder资源时异常", e)
        }
    }

    override fun finishActivity() {
        finish()
    }

    override fun showToast(message: String, duration: Int) {
        Toast.makeText(this, message, duration).show()
    }

    override fun onHideRetailDisplay() {
        retailDisplayManager?.hideRetailDisplay()
    }

    /**
     * The queue view is hidden first. The retail manager receives the main views plus lambdas that
     * stop the slideshow and video timers, so it can take over the screen.
     */
    override fun onShowRetailDisplay(data: RetailDisplayInfo) {
        queueDisplayManager?.hideQueueDisplay()
        retailDisplayManager?.showRetailDisplay(
            data,
            layoutLoading, viewPager, layoutNoTasks, layoutStatus,
            { stopAutoPlay() }, { cancelVideoAutoSwitch() }
        )
    }

    /**
     * Hides every other surface, including the task split, because the queue is drawn into
     * splitContainer, the same container the split layout uses.
     */
    override fun onShowQueueDisplay(data: QueueDisplayInfo) {
        layoutLoading.visibility = View.GONE
        viewPager.visibility = View.GONE
        layoutNoTasks.visibility = View.GONE
        layoutStatus.visibility = View.GONE
        retailRecycler.visibility = View.GONE
        retailSplitContainer.visibility = View.GONE
        taskSplitLayoutManager.hide()
        splitContainer.visibility = View.VISIBLE
        queueDisplayManager?.showQueueDisplay(data, splitContainer)
    }

    override fun onHideQueueDisplay() {
        queueDisplayManager?.hideQueueDisplay()
    }

    /**
     * Hides the single-page views and the queue, then hands the split layout the shared handler
     * for its own timers, together with the optional meeting and queue panels.
     */
    override fun onShowTaskSplit(splitInfo: SplitLayoutInfo, meetingDisplay: MeetingDisplayInfo?, queueDisplay: QueueDisplayInfo?) {
        layoutLoading.visibility = View.GONE
        viewPager.visibility = View.GONE
        layoutNoTasks.visibility = View.GONE
        layoutStatus.visibility = View.GONE
        retailRecycler.visibility = View.GONE
        retailSplitContainer.visibility = View.GONE
        queueDisplayManager?.hideQueueDisplay()
        taskSplitLayoutManager.showSplitLayout(splitInfo, handler, meetingDisplay, queueDisplay)
    }

    override fun onHideTaskSplit() {
        taskSplitLayoutManager.hide()
    }

    /**
     * Interrupt state: while an interrupt runs, the playlist, page and pause state from before it
     * are held here so they can be restored.
     */
    private var isInterrupting = false
    private var interruptRestoreRunnable: Runnable? = null
    private var savedTasksBeforeInterrupt: List<ImageTask>? = null
    private var savedPositionBeforeInterrupt = 0
    private var savedPausedBeforeInterrupt = false

    /**
     * Replaces the playlist with one task built from the interrupt and schedules a restore after
     * its duration. Any earlier restore is removed first, so a new interrupt restarts the timer
     * instead of ending early.
     */
    override fun onInterruptTask(interrupt: InterruptTask) {
        if (isExplicitlyDestroying || isReleased) return

        interruptRestoreRunnable?.let { handler.removeCallbacks(it) }

        // Only the state from before the first interrupt is kept, so chained interrupts restore the original playlist
        if (!isInterrupting) {
            savedTasksBeforeInterrupt = tasks.toList()
            savedPositionBeforeInterrupt = currentPosition
            savedPausedBeforeInterrupt = isPaused
            Log.i(TAG, "[Interrupt] 保存状态: position=$currentPosition, tasks=${tasks.size}, paused=$isPaused")
        }
        isInterrupting = true

        stopAutoPlay()
        playbackController.cancelVideoAutoSwitch()
        playbackController.pauseCurrentVideo()

        val interruptTask = ImageTask(
            interrupt.id,
            0,
            interrupt.imageId,
            0,
            "timed",
            interrupt.duration,
            "fade",
            1,
            interrupt.imageName,
            interrupt.imageUrl,
            0, 0,
            interrupt.type ?: "image",
            interrupt.fileHash,
            interrupt.imageRotation,
            fitMode = interrupt.fitMode
        )

        // A one-item list, so navigation wraps back to position 0 and stays on the interrupt page.
        tasks = listOf(interruptTask)
        currentPosition = 0

        taskSplitLayoutManager.hide()
        retailDisplayManager?.hideRetailDisplay()
        layoutNoTasks.visibility = View.GONE
        viewPager.visibility = View.VISIBLE

        viewPager.unregisterOnPageChangeCallback(pageChangeCallback)
        viewPager.adapter = MediaPagerAdapter(
            this, tasks,
            IMAGE_MAX_WIDTH, IMAGE_MAX_HEIGHT
        )
        viewPager.setCurrentItem(0, false)
        viewPager.registerOnPageChangeCallback(pageChangeCallback)

        // Auto-play was stopped above and is not restarted here, so the interrupt page stays up
        // until restoreFromInterrupt runs on its timer.
        updateStatus()

        // The duration is in seconds; for example, 30 becomes 30000 ms.
        val durationMs = interrupt.duration * 1000L

        interruptRestoreRunnable = Runnable { restoreFromInterrupt() }
        handler.postDelayed(interruptRestoreRunnable!!, durationMs)

        Log.i(TAG, "[Interrupt] 开始插播: id=${interrupt.id}, duration=${interrupt.duration}s, ${durationMs}ms后恢复")
    }

    /**
     * Does nothing if the activity is going away or no interrupt is active. With no saved playlist
     * it reloads from the task loader instead.
     */
    private fun restoreFromInterrupt() {
        if (isExplicitlyDestroying || isReleased) return
        if (!isInterrupting) return

        Log.i(TAG, "[Interrupt] 插播结束，恢复之前状态")
        isInterrupting = false
        interruptRestoreRunnable = null

        val savedTasks = savedTasksBeforeInterrupt
        val savedPos = savedPositionBeforeInterrupt

        if (savedTasks == null || savedTasks.isEmpty()) {
            taskLoader.loadTasks()
            return
        }

        tasks = savedTasks
        // Clamps the saved position to the restored list; for example, a saved position of 7 with
        // 5 tasks becomes 4. The empty case was handled above, so the range is never empty here.
        currentPosition = savedPos.coerceIn(0, tasks.size - 1)

        viewPager.unregisterOnPageChangeCallback(pageChangeCallback)
        viewPager.adapter = MediaPagerAdapter(
            this, tasks,
            IMAGE_MAX_WIDTH, IMAGE_MAX_HEIGHT
        )
        viewPager.setCurrentItem(currentPosition, false)
        viewPager.registerOnPageChangeCallback(pageChangeCallback)

        // Auto-play restarts only if playback was running before the first interrupt.
        if (!savedPausedBeforeInterrupt) {
            startAutoPlay()
        }
        updateStatus()

        // Cleared so the next interrupt saves a fresh snapshot.
        savedTasksBeforeInterrupt = null
    }

    override fun onCreateMediaPagerAdapter(tasks: List<ImageTask>) {
        this.tasks = tasks
        currentPosition = 0
        viewPager.adapter = MediaPagerAdapter(this, tasks, IMAGE_MAX_WIDTH, IMAGE_MAX_HEIGHT)
    }

    /**
     * Menu always opens Settings. After it, retail mode takes priority and handles only left and
     * right, passing other keys on. With no tasks, every other key goes to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_MENU) { startActivity(Intent(this, SettingsActivity::class.java)); return true }
        if (retailDisplayManager?.isRetailMode == true) {
            return when (keyCode) {
                KeyEvent.KEYCODE_DPAD_RIGHT -> { retailDisplayManager?.navigateToNext(); true }
                KeyEvent.KEYCODE_DPAD_LEFT -> { retailDisplayManager?.navigateToPrevious(); true }
                else -> super.onKeyDown(keyCode, event)
            }
        }
        if (tasks.isEmpty()) return super.onKeyDown(keyCode, event)
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_RIGHT -> { navigateToNext(); true }
            KeyEvent.KEYCODE_DPAD_LEFT -> { navigateToPrevious(); true }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> { togglePause(); true }
            KeyEvent.KEYCODE_VOLUME_UP -> { adjustVolume(1); true }
            KeyEvent.KEYCODE_VOLUME_DOWN -> { adjustVolume(-1); true }
            KeyEvent.KEYCODE_VOLUME_MUTE -> { toggleMute(); true }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    /**
     * Only the sign of direction is used. FLAG_SHOW_UI shows the system volume panel, and any
     * exception is logged and ignored.
     */
    private fun adjustVolume(direction: Int) {
        try {
            val audioManager = getSystemService(AudioManager::class.java)
            val adjustDirection = if (direction > 0) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER
            audioManager.adjustVolume(adjustDirection, AudioManager.FLAG_SHOW_UI)
        } catch (e: Exception) {
            Log.w(TAG, "[adjustVolume] 忽略异常: ${e.message}")
        }
    }

    private fun toggleMute() {
        try {
            val audioManager = getSystemService(AudioManager::class.java)
            audioManager.adjustVolume(AudioManager.ADJUST_TOGGLE_MUTE, AudioManager.FLAG_SHOW_UI)
        } catch (e: Exception) {
            Log.w(TAG, "[toggleMute] 忽略异常: ${e.message}")
        }
    }

    /**
     * Hides the system bars again whenever the window regains focus, because a swipe or a dialog
     * can bring them back.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemUI()
    }

    /**
     * Does nothing if the file is already cached or an id is already downloading. The download
     * runs on a new thread; the callback is posted to the main handler and runs only if the player
     * is still safe to use. The id is removed in finally, so a failed or null result can be
     * retried later.
     */
    internal fun downloadWhilePlaying(task: ImageTask, onComplete: ((File) -> Unit)? = null) {
        val imageId = task.imageId
        if (cacheManager.getLocalFile(task) != null) return
        if (!downloadingIds.add(imageId)) {
            Log.d(TAG, "跳过重复下载：imageId=$imageId")
            return
        }
        Thread {
            try {
                Log.d(TAG, "边播边下载开始：imageId=$imageId, type=${task.type}")
                val file = cacheManager.downloadAndCache(task)
                if (file != null) {
                    Log.d(TAG, "边播边下载完成：imageId=$imageId, size=${file.length()}")
                    if (onComplete != null) {
                        handler.post {
                            if (isSafeForPlayer()) {
                                onComplete(file)
                            } else {
                                Log.d(TAG, "下载回调已取消：Activity已销毁，imageId=${task.imageId}")
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "边播边下载失败：imageId=$imageId", e)
            } finally {
                downloadingIds.remove(imageId)
            }
        }.start()
    }

    /**
     * On API 30 and above it draws behind the system bars; older versions use FLAG_FULLSCREEN. The
     * screen is always kept on.
     */
    private fun setupFullscreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
        } else {
            @Suppress("DEPRECATION")
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideSystemUI()
    }

    /**
     * On API 30 and above the bars reappear briefly on a swipe; older versions use sticky
     * immersive flags.
     */
    private fun hideSystemUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.let { controller ->
                controller.hide(WindowInsets.Type.systemBars())
                controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                )
        }
    }

    /**
     * Maps the requested content orientation onto the calibrated mounting angle. For example,
     * portrait content on a screen mounted at 90 asks for landscape. An unknown angle falls back
     * to the unrotated orientation.
     */
    override fun applyDeviceConfig(config: DeviceConfig) {
        currentOrientation = config.orientation
        currentRotation = config.rotation
        screenRotation = OrientationCalibrationActivity.getScreenRotation(this)
        // Map the requested content orientation onto the physical mounting rotation of the screen
        val orientation = if (config.orientation == "portrait") {
            when (screenRotation) {
                0 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                90 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                180 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                270 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        } else {
            when (screenRotation) {
                0 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                90 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                180 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                270 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                else -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
        }
        requestedOrientation = orientation
        Log.i(TAG, "设备配置已应用: orientation=${config.orientation}, rotation=${config.rotation}, screenRotation=$screenRotation")
    }

    /**
     * Returns early if the drawable is missing or the view has not been measured yet (zero size).
     * A nonzero flipH or flipV mirrors the image, and both the flip and the rotation pivot on the
     * image centre. With no transform at all it simply uses FIT_CENTER.
     */
    internal fun applyImageTransform(imageView: ImageView, rotation: Int, flipH: Int = 0, flipV: Int = 0) {
        val matrix = Matrix()
        val drawable = imageView.drawable ?: return
        val imgW = drawable.intrinsicWidth.toFloat()
        val imgH = drawable.intrinsicHeight.toFloat()
        val vw = imageView.width.toFloat()
        val vh = imageView.height.toFloat()
        if (imgW <= 0 || imgH <= 0 || vw <= 0 || vh <= 0) return
        val cx = imgW / 2f
        val cy = imgH / 2f
        if (flipH != 0 || flipV != 0) {
            val sx = if (flipH != 0) -1f else 1f
            val sy = if (flipV != 0) -1f else 1f
            matrix.postScale(sx, sy, cx, cy)
        }
        if (rotation != 0) {
            matrix.postRotate(rotation.toFloat(), cx, cy)
        }
        if (rotation == 0 && flipH == 0 && flipV == 0) {
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            return
        }
        // Fit the rotated bounds into the view, then center them
        val srcRect = RectF(0f, 0f, imgW, imgH)
        matrix.mapRect(srcRect)
        val rotatedW = srcRect.width()
        val rotatedH = srcRect.height()
        val fitScale = min(vw / rotatedW, vh / rotatedH)
        matrix.postScale(fitScale, fitScale, cx, cy)
        // The bounds are mapped again through the full matrix because scaling about the centre
        // leaves them offset, sometimes with a negative left or top. The translation then moves
        // them to the centre of the view.
        srcRect.set(0f, 0f, imgW, imgH)
        matrix.mapRect(srcRect)
        matrix.postTranslate((vw - srcRect.width()) / 2f - srcRect.left, (vh - srcRect.height()) / 2f - srcRect.top)
        imageView.imageMatrix = matrix
        imageView.scaleType = ImageView.ScaleType.MATRIX
    }

    /**
     * With offscreenPageLimit 1 only the pages next to the current one stay bound, so
     * getVideoViewHolder finds nothing for pages further away. The transformer's type is set per
     * task in updateStatus.
     */
    private fun initViews() {
        viewPager = findViewById(R.id.view_pager)
        layoutNoTasks = findViewById(R.id.layout_no_tasks)
        tvNoTasks = findViewById(R.id.tv_no_tasks)
        layoutLoading = findViewById(R.id.layout_loading)
        layoutStatus = findViewById(R.id.layout_status)
        tvProgress = findViewById(R.id.tv_progress)
        tvImageName = findViewById(R.id.tv_image_name)
        tvNetworkError = findViewById(R.id.tv_network_error)
        retailRecycler = findViewById(R.id.retail_recycler)
        retailSplitContainer = findViewById(R.id.retail_split_container)
        splitContainer = findViewById(R.id.split_container)
        tvBrandTop = findViewById(R.id.tv_brand_top)
        tvBrandBottom = findViewById(R.id.tv_brand_bottom)
        tvBrandLeft = findViewById(R.id.tv_brand_left)
        tvBrandRight = findViewById(R.id.tv_brand_right)
        viewPager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
        viewPager.offscreenPageLimit = 1
        transitionTransformer = TransitionTransformer()
        viewPager.setPageTransformer(transitionTransformer)
    }

    /**
     * Clears any running timers first so only one schedule exists, and records the start time that
     * reportPlaybackStatus sends. "always" tasks get no timer; a video only gets a delayed
     * ensure-playing call. A video with a positive duration switches after that many seconds, and
     * an image advances after its duration; for example, 8 gives 8000 ms. The 5-second default
     * applies only when there is no task at the position.
     */
    override fun startAutoPlay() {
        stopAutoPlay()
        cancelVideoAutoSwitch()
        playbackStartTime = System.currentTimeMillis()
        updateStatus()
        val currentTask = tasks.getOrNull(currentPosition)

        if (currentTask?.displayMode == "always") {
            if (currentTask.type == "video") {
                handler.postDelayed({
                    if (!isSafeForPlayer()) return@postDelayed
                    playbackController.ensureCurrentVideoPlaying()
                }, 500)
            }
            return
        }

        if (currentTask?.type == "video") {
            playbackController.ensureCurrentVideoPlaying()
            if (currentTask.duration > 0) {
                scheduleVideoAutoSwitch(currentTask.duration * 1000L)
            }
        } else {
            autoPlayRunnable = Runnable { if (tasks.isNotEmpty()) navigateToNext() }
            val duration = (currentTask?.duration ?: DEFAULT_DURATION) * 1000L
            autoPlayRunnable?.let { handler.postDelayed(it, duration) }
        }
    }

    override fun stopAutoPlay() {
        autoPlayRunnable?.let { handler.removeCallbacks(it) }
        playbackController.stopAutoPlay()
    }

    /**
     * The whole dispatch is wrapped, so a failing command is logged and ignored. For "volume:N", N
     * must be between 0 and 100 and is scaled to the music stream's range; for example, 50 with a
     * maximum of 15 gives 7.5, truncated to 7. A value that is not a number is ignored.
     */
    override fun executeRemoteCommand(command: String) {
        Log.i(TAG, "[RemoteCommand] 收到远程命令: $command")
        try {
            when {
                command == "play" -> {
                    isPaused = false
                    playbackController.resumeCurrentVideo()
                    startAutoPlay()
                    Log.i(TAG, "[RemoteCommand] 已恢复播放")
                }
                command == "pause" -> {
                    isPaused = true
                    stopAutoPlay()
                    cancelVideoAutoSwitch()
                    playbackController.pauseCurrentVideo()
                    Log.i(TAG, "[RemoteCommand] 已暂停播放")
                }
                command == "next" -> {
                    navigateToNext()
                    Log.i(TAG, "[RemoteCommand] 已切换到下一个")
                }
                command == "prev" -> {
                    navigateToPrevious()
                    Log.i(TAG, "[RemoteCommand] 已切换到上一个")
                }
                command == "refresh" -> {
                    taskLoader.loadTasks()
                    Log.i(TAG, "[RemoteCommand] 已刷新任务")
                }
                command == "screenshot" -> {
                    Log.i(TAG, "[RemoteCommand] 收到截图命令")
                    screenshotManager.takeScreenshot(true, RemoteCommandUploadCallback)
                }
                command.startsWith("volume:") -> {
                    val vol = command.removePrefix("volume:").toIntOrNull()
                    if (vol != null && vol in 0..100) {
                        val am = getSystemService(AudioManager::class.java)
                        val maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                        val target = (vol * maxVol / 100f).toInt()
                        am.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0)
                        Log.i(TAG, "[RemoteCommand] 已设置音量: $vol% (系统值: $target/$maxVol)")
                    }
                }
                command == "mute" -> {
                    val am = getSystemService(AudioManager::class.java)
                    am.adjustVolume(AudioManager.ADJUST_MUTE, 0)
                    Log.i(TAG, "[RemoteCommand] 已静音")
                }
                command == "unmute" -> {
                    val am = getSystemService(AudioManager::class.java)
                    am.adjustVolume(AudioManager.ADJUST_UNMUTE, 0)
                    Log.i(TAG, "[RemoteCommand] 已取消静音")
                }
                // After a 2-second delay it starts the launcher activity in a fresh task and ends
                // its own process, so the app starts anew. If that throws, it falls back to
                // finishing the activity and starting its own intent again.
                command == "reboot" -> {
                    Log.i(TAG, "[RemoteCommand] 收到重启命令，2秒后重启应用")
                    Toast.makeText(this, "收到远程重启指令，2秒后重启...", Toast.LENGTH_LONG).show()
                    handler.postDelayed({
                        try {
                            val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
                            if (launchIntent != null) {
                                startActivity(Intent.makeRestartActivityTask(launchIntent.component))
                                android.os.Process.killProcess(android.os.Process.myPid())
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "[RemoteCommand] 强制重启失败，退回finish+startActivity", e)
                            try {
                                val restartIntent = intent
                                finish()
                                startActivity(restartIntent)
                            } catch (e2: Exception) {
                                Log.e(TAG, "[RemoteCommand] finish+startActivity也失败", e2)
                            }
                        }
                    }, 2000)
                }
                // After a 5-second delay it locks the device, which turns the screen off; that
                // needs the app to be an active device admin. If it throws, it finishes the
                // activity instead.
                command == "shutdown" -> {
                    Log.i(TAG, "[RemoteCommand] 收到关机命令，5秒后息屏")
                    Toast.makeText(this, "收到远程关机指令，5秒后息屏...", Toast.LENGTH_LONG).show()
                    handler.postDelayed({
                        try {
                            getSystemService(DevicePolicyManager::class.java).lockNow()
                        } catch (e: Exception) {
                            Log.e(TAG, "[RemoteCommand] 息屏失败，退而求其次：关闭Activity", e)
                            finish()
                        }
                    }, 5000)
                }
                else -> {
                    Log.w(TAG, "[RemoteCommand] 未识别的命令: $command")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "[executeRemoteCommand($command)] 忽略异常: ${e.message}")
        }
    }

    private fun scheduleVideoAutoSwitch(delayMs: Long) {
        playbackController.scheduleVideoAutoSwitch(delayMs)
    }

    override fun cancelVideoAutoSwitch() {
        playbackController.cancelVideoAutoSwitch()
    }

    fun onVideoPlaybackEnded() {
        playbackController.onVideoPlaybackEnded()
    }

    internal fun isSafeForPlayer(): Boolean {
        return playbackController.isSafeForPlayer()
    }

    /**
     * Pausing stops both timers and the current video. Resuming restarts the video and schedules
     * the current page again. The status line then shows or removes the paused tag.
     */
    private fun togglePause() {
        isPaused = !isPaused
        if (isPaused) {
            stopAutoPlay()
            cancelVideoAutoSwitch()
            playbackController.pauseCurrentVideo()
            Toast.makeText(this, "已暂停", Toast.LENGTH_SHORT).show()
        } else {
            playbackController.resumeCurrentVideo()
            startAutoPlay()
            Toast.makeText(this, "继续播放", Toast.LENGTH_SHORT).show()
        }
        updateStatus()
    }

    /**
     * Wraps to the end of the list; for example, position 0 with 5 tasks becomes 4. setCurrentItem
     * animates by default, so the page transformer runs.
     */
    override fun navigateToPrevious() {
        if (tasks.isEmpty()) return
        currentPosition = if (currentPosition > 0) currentPosition - 1 else tasks.size - 1
        viewPager.setCurrentItem(currentPosition)
        restartAutoPlayWithCurrent()
    }

    /**
     * Wraps to the start of the list; for example, (4 + 1) % 5 = 0.
     */
    override fun navigateToNext() {
        if (tasks.isEmpty()) return
        currentPosition = (currentPosition + 1) % tasks.size
        viewPager.setCurrentItem(currentPosition)
        restartAutoPlayWithCurrent()
    }

    /**
     * While paused, only the status line changes; otherwise the timers are reset for the new page.
     */
    private fun restartAutoPlayWithCurrent() {
        updateStatus()
        if (!isPaused) {
            stopAutoPlay()
            cancelVideoAutoSwitch()
            startAutoPlay()
        }
    }

    /**
     * ViewPager2 keeps its pages in an internal RecyclerView, its first child. This returns null
     * if that page is not bound or is not a video page.
     */
    override fun getVideoViewHolder(position: Int): MediaPagerAdapter.VideoViewHolder? {
        return try {
            val recyclerView = viewPager.getChildAt(0) as? RecyclerView ?: return null
            recyclerView.findViewHolderForAdapterPosition(position) as? MediaPagerAdapter.VideoViewHolder
        } catch (e: Exception) {
            Log.w(TAG, "[getVideoViewHolder] 异常", e)
            null
        }
    }

    /**
     * Shows the 1-based position and total with tags for video, always-shown and paused, and sets
     * the transition type for the next page change. It then reports status, subject to the
     * throttle.
     */
    override fun updateStatus() {
        if (tasks.isEmpty() || currentPosition >= tasks.size) return
        val task = tasks[currentPosition]
        val videoTag = if (task.type == "video") " [视频]" else ""
        val alwaysTag = if (task.displayMode == "always") " [一直显示]" else ""
        val pauseTag = if (isPaused) " [已暂停]" else ""
        tvProgress.text = "第${currentPosition + 1}张/共${tasks.size}张${videoTag}${alwaysTag}${pauseTag}"
        transitionTransformer.transitionType = task.transition
        reportPlaybackStatus()
    }

    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var connectivityManager: ConnectivityManager? = null

    /**
     * Starts as true so the heartbeat runs before the first network check.
     */
    private var isNetworkAvailable = true

    /**
     * Called on every onResume. ConnectivityManager runs these callbacks off the main thread, so
     * task reloads are posted to the handler. onAvailable also resets the loader's retry count and
     * cancels a pending retry. onCapabilitiesChanged reloads only when the flag changes from false
     * to true, not on every capability update.
     */
    private fun registerNetworkCallback() {
        try {
            connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (connectivityManager == null) {
                Log.w(TAG, "无法获取ConnectivityManager，心跳将不做网络感知")
                return
            }
            networkCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    Log.d(TAG, "网络已连接")
                    isNetworkAvailable = true
                    taskLoader.retryCount = 0
                    taskLoader.cancelRetry()
                    handler.post { if (!isFinishing && !isDestroyed) taskLoader.loadTasks() }
                }

                override fun onLost(network: Network) {
                    Log.w(TAG, "网络已断开，心跳暂停")
                    isNetworkAvailable = false
                }

                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && !isNetworkAvailable) {
                        isNetworkAvailable = true
                        Log.d(TAG, "网络能力已恢复")
                        handler.post { if (!isFinishing && !isDestroyed) taskLoader.loadTasks() }
                    }
                }
            }
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            connectivityManager!!.registerNetworkCallback(request, networkCallback!!)
            // The initial state is read once here after registering, because a callback fires only
            // when something changes.
            isNetworkAvailable = checkCurrentNetwork()
            Log.d(TAG, "网络监听已注册，当前网络：$isNetworkAvailable")
        } catch (e: Exception) {
            Log.w(TAG, "注册网络回调失败", e)
        }
    }

    /**
     * Clears the callback after unregistering, so the second call (onPause and then onDestroy)
     * finds nothing to remove.
     */
    private fun unregisterNetworkCallback() {
        try {
            networkCallback?.let { connectivityManager?.unregisterNetworkCallback(it) }
            networkCallback = null
        } catch (e: Exception) {
            Log.w(TAG, "注销网络回调失败", e)
        }
    }

    /**
     * With no manager, or on an exception, it assumes the device is online; with no active network
     * or no capabilities, it reports offline.
     */
    private fun checkCurrentNetwork(): Boolean {
        return try {
            val cm = connectivityManager ?: return true
            val network = cm.activeNetwork ?: return false
            val capabilities = cm.getNetworkCapabilities(network) ?: return false
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (e: Exception) {
            true
        }
    }

    /**
     * Unique names with KEEP mean that running setup again does not reset an existing schedule.
     * Both jobs need a connected network; screenshots run hourly.
     */
    private fun scheduleTaskRefresh() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val workRequest = PeriodicWorkRequestBuilder<TaskRefreshWorker>(
            TASK_REFRESH_INTERVAL.toLong(), TimeUnit.MINUTES
        )
            .setConstraints(constraints)
            .build()
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "task_refresh",
            ExistingPeriodicWorkPolicy.KEEP,
            workRequest
        )
        val screenshotWork = PeriodicWorkRequestBuilder<ScreenshotWorker>(
            1, TimeUnit.HOURS
        )
            .setConstraints(constraints)
            .build()
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "auto_screenshot",
            ExistingPeriodicWorkPolicy.KEEP,
            screenshotWork
        )
    }

    private var lastReportTime = 0L
    private val REPORT_THROTTLE_MS = 3000L
    private var playbackStartTime = 0L

    /**
     * Sends at most one report per 3000 ms; for example, calls at 0, 1000 and 3500 ms send only
     * the first and the third. The time is recorded before the device-code check, so a skipped
     * report still starts a new window.
     */
    private fun reportPlaybackStatus() {
        val now = System.currentTimeMillis()
        if (now - lastReportTime < REPORT_THROTTLE_MS) return
        lastReportTime = now

        val deviceCode = TVDisplayApplication.getInstance().getDeviceCode()
        if (deviceCode.isEmpty()) return

        val task = tasks.getOrNull(currentPosition)
        val data = hashMapOf(
            "current_position" to currentPosition,
            "playback_start_time" to playbackStartTime,
            "task_id" to (task?.id ?: 0)
        )

        ApiClient.reportStatus(deviceCode, data, PlaybackStatusCallback)
    }

    override fun saveTasksToCache(taskList: List<ImageTask>) {
        TaskCacheManager.saveTasks(taskList)
    }

    /**
     * For example, with 10 tasks, a centre of 0 and a range of 4, it visits 1 to 4 and 9, 8, 7, 6.
     * If a negative offset is larger than the list, the wrapped index is still negative and is
     * skipped. On other networks nothing is downloaded, and images are warmed only from files
     * already in the local cache. Relative URLs get the API base URL as a prefix.
     */
    internal fun preloadNearbyMedia(centerPosition: Int) {
        if (!isSafeForPlayer()) return
        if (tasks.isEmpty()) return
        val range = if (isWifiOrEthernet()) PRELOAD_RANGE_WIFI else PRELOAD_RANGE_MOBILE
        for (i in 1..range) {
            val positions = listOf(centerPosition + i, centerPosition - i)
            for (pos in positions) {
                val wrappedPos = if (pos < 0) tasks.size + pos else pos % tasks.size
                if (wrappedPos < 0 || wrappedPos >= tasks.size) continue
                val task = tasks[wrappedPos]
                val isMobile = !isWifiOrEthernet()
                // Background downloads only on Wi-Fi or Ethernet
                if (!isMobile && cacheManager.getLocalFile(task) == null) {
                    downloadWhilePlaying(task)
                }
                if (task.type != "video") {
                    val localFile = cacheManager.getLocalFile(task)
                    if (localFile != null) {
                        Glide.with(this).load(localFile)
                            .override(IMAGE_MAX_WIDTH, IMAGE_MAX_HEIGHT)
                            .fitCenter()
                            .preload()
                    } else if (!isMobile) {
                        val imageUrl = task.imageUrl
                        if (imageUrl != null) {
                            val url = if (imageUrl.startsWith("http")) {
                                imageUrl
                            } else {
                                TVDisplayApplication.getInstance().getApiBaseUrl() + imageUrl
                            }
                            Glide.with(this).load(url)
                                .override(IMAGE_MAX_WIDTH, IMAGE_MAX_HEIGHT)
                                .fitCenter()
                                .preload()
                        }
                    }
                }
            }
        }
    }

    /**
     * An unknown network state counts as Wi-Fi or Ethernet, which gives the larger preload range
     * and allows downloads.
     */
    private fun isWifiOrEthernet(): Boolean {
        return try {
            val cm = connectivityManager ?: return true
            val network = cm.activeNetwork ?: return true
            val caps = cm.getNetworkCapabilities(network) ?: return true
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        } catch (e: Exception) {
            true
        }
    }

    /**
     * Lists with one task are skipped because the next item would be the current one; otherwise
     * only the next item is downloaded if it is not cached.
     */
    internal fun preloadNextMedia() {
        if (!isSafeForPlayer()) return
        if (tasks.size <= 1) return
        val nextIndex = (currentPosition + 1) % tasks.size
        val nextTask = tasks.getOrNull(nextIndex) ?: return
        if (cacheManager.getLocalFile(nextTask) != null) return
        downloadWhilePlaying(nextTask)
    }
}
