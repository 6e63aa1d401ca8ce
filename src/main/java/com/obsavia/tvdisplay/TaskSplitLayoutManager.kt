/*
 * Builds a split-screen view inside the given container, with one frame per zone laid out as a 2x2
 * grid or as a weighted horizontal or vertical row, and rotates images and videos in each media
 * zone. showSplitLayout creates the views and a ZoneState per zone, kept in `zones` in the same
 * order as the zone list. That order matters because the delayed loads, the auto-advance tick and
 * each player listener find their zone by index. Images go through Glide. Videos get a new
 * ExoPlayer for every item. Every timer is posted on the caller's Handler. release() must run
 * before the zones are rebuilt: it cancels that Handler's queue, frees the players and destroys
 * the zone views.
 */
package com.obsavia.tvdisplay

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.gridlayout.widget.GridLayout
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import java.io.File

/**
 * Task Split Layout 管理器
 * 支持 2x2 网格、双分屏、三分屏
 * 每个 zone 独立渲染图片或视频，独立轮播
 */
class TaskSplitLayoutManager(
    private val context: Context,
    private val container: FrameLayout
) {

    companion object {
        private const val TAG = "TaskSplitLayoutMgr"
        /**
         * Period of the image rotation tick. Media zones whose current item is a video are skipped
         * by the tick and advance from the player's ended callback instead.
         */
        private const val AUTO_ADVANCE_INTERVAL_MS = 15000L

        /**
         * Uses the last dot anywhere in the URL and keeps at most 6 characters, accepting only 2 to 5
         * letters and dots. So "a.mp4" gives ".mp4", while "a.jpeg?x=1" yields ".jpeg?" and is
         * rejected.
         */
        internal fun getExtension(task: ImageTask): String {
            val url = task.imageUrl ?: ""
            val dotIndex = url.lastIndexOf('.')
            if (dotIndex > 0) {
                val ext = url.substring(dotIndex).take(6)
                if (ext.length in 2..5 && ext.all { it.isLetter() || it == '.' }) return ext
            }
            // Used when the URL is null, has no usable dot, or ends in something like a query string
            // or path after a host name.
            return if (task.type == "video") ".mp4" else ".jpg"
        }
    }

    // 每个 zone 的状态
    private data class ZoneState(
        val container: FrameLayout,
        val zoneType: String = "media", // media | retail | meeting | queue | clock
        val imageView: ImageView? = null,
        val playerView: PlayerView? = null,
        var exoPlayer: ExoPlayer? = null,
        var zoneView: ZoneView? = null, // retail/meeting/queue 动态渲染
        val tasks: List<ImageTask> = emptyList(),
        var currentIndex: Int = 0
    )

    /**
     * The position in this list is the zone index used by every posted callback. ZoneState entries
     * are replaced with copy() when currentIndex or exoPlayer changes, so always read back through
     * zones[i] rather than keeping an old object.
     */
    private var zones = mutableListOf<ZoneState>()
    /**
     * Set on every showSplitLayout call. release() calls removeCallbacksAndMessages(null) on it,
     * which drops every pending callback and message on that Handler, including any the caller
     * posted itself.
     */
    private var handler: Handler? = null
    private var autoAdvanceRunnable: Runnable? = null
    /**
     * Taken from the first task of the first zone and applied to the ImageView scale type of every
     * media zone. The video resize mode is chosen per task instead.
     */
    private var globalFitMode: String = "cover"

    /**
     * Assigns the handler before release(), so the pending loads and ticks cleared are those on
     * the new handler. Then the previous layout's players and zone views are freed before any new
     * view is created.
     */
    fun showSplitLayout(splitInfo: SplitLayoutInfo, taskHandler: Handler, meetingDisplay: MeetingDisplayInfo? = null, queueDisplay: QueueDisplayInfo? = null) {
        handler = taskHandler
        release()

        container.removeAllViews()
        // When the zone list is null or empty, the container is left empty but keeps whatever
        // visibility it had before.
        val zoneInfoList = splitInfo.zones ?: return
        if (zoneInfoList.isEmpty()) return

        container.visibility = View.VISIBLE
        globalFitMode = zoneInfoList.firstOrNull()?.tasks?.firstOrNull()?.fitMode ?: "cover"

        val template = splitInfo.template
        // Any template other than grid_2x2, horizontal_split or triple_horizontal gets a vertical
        // LinearLayout.
        val isGrid = template == "grid_2x2"
        val isHorizontal = template == "horizontal_split" || template == "triple_horizontal"

        Log.i(TAG, "showSplitLayout: template=$template, isGrid=$isGrid, isHorizontal=$isHorizontal, zones=${splitInfo.zones?.size}")

        // 创建布局容器
        val layoutContainer = if (isGrid) {
            GridLayout(context).apply {
                rowCount = 2
                columnCount = 2
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            }
        } else {
            LinearLayout(context).apply {
                orientation = if (isHorizontal) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            }
        }

        // 创建每个 zone
        zoneInfoList.forEachIndexed { index, zoneInfo ->
            val tasks = zoneInfo.tasks ?: emptyList()
            val zType = zoneInfo.zoneType
            val zoneFrame = FrameLayout(context)

            // Fills the grid row by row, for example index 2 gives row 1, col 0. A zero width and
            // height with weight 1f on both specs make the cells share the space equally.
            val lp = if (isGrid) {
                val row = index / 2
                val col = index % 2
                GridLayout.LayoutParams(
                    GridLayout.spec(row, 1f),
                    GridLayout.spec(col, 1f)
                ).apply {
                    width = 0
                    height = 0
                }
            } else {
                if (isHorizontal) {
                    // The zero size along the orientation lets the weights divide the space, for
                    // example weights 2 and 1 give two thirds and one third.
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, zoneInfo.weight.toFloat())
                } else {
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, zoneInfo.weight.toFloat())
                }
            }
            zoneFrame.layoutParams = lp
            zoneFrame.setBackgroundColor(Color.BLACK)

            var imageView: ImageView? = null
            var playerView: PlayerView? = null
            var zoneViewRef: ZoneView? = null

            if (zType == "media") {
                // media 类型：显示图片/视频
                imageView = ImageView(context)
                imageView.layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                // Maps fitMode to a scale type. Any value other than cover, tile or center falls
                // back to FIT_CENTER.
                imageView.scaleType = when (globalFitMode) {
                    "cover" -> ImageView.ScaleType.CENTER_CROP
                    "tile" -> ImageView.ScaleType.FIT_XY
                    "center" -> ImageView.ScaleType.CENTER
                    else -> ImageView.ScaleType.FIT_CENTER
                }
                imageView.setBackgroundColor(Color.BLACK)
                zoneFrame.addView(imageView)

                // 使用 zone_media_player.xml 布局创建 PlayerView
                playerView = LayoutInflater.from(context).inflate(R.layout.zone_media_player, zoneFrame, false) as PlayerView
                playerView.layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                playerView.useController = false
                // Hidden until loadZoneVideo shows it. ZOOM is only the starting mode, because
                // each video task sets its own resize mode.
                playerView.visibility = View.GONE
                playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                zoneFrame.addView(playerView)
            } else {
                // retail/meeting/queue 类型：动态渲染
                zoneViewRef = ZoneView(context)
                zoneViewRef.layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                // 解析 template_id 和 config
                val gson = Gson()
                // configJson may already be a JSON string or a parsed object. An object is
                // re-serialised so that ZoneView always receives a string, or null if
                // serialisation throws.
                val configStr = when (val raw = zoneInfo.configJson) {
                    is String -> raw
                    else -> {
                        try { gson.toJson(raw) } catch (_: Exception) { null }
                    }
                }
                // 多队列：从 config 中提取 queue_ids，过滤 QueueDisplayInfo.queues
                val queueIds: List<Int>? = try {
                    val configMap = gson.fromJson(configStr ?: "{}", Map::class.java)
                    val qids = configMap?.get("queue_ids")
                    if (qids is List<*>) qids.map { (it as Number).toDouble().toInt() } else null
                } catch (_: Exception) { null }
                // Only queue zones with a non-empty queue_ids list get a filtered copy. Every
                // other zone is given the full queueDisplay unchanged.
                val queueDisplayForZone = if (zType == "queue" && queueDisplay != null && queueIds != null && queueIds.isNotEmpty()) {
                    QueueDisplayInfo(queueDisplay.enabled, queueDisplay.queues.filter { it.id in queueIds })
                } else {
                    queueDisplay
                }

                zoneViewRef.setZoneData(
                    zoneId = zoneInfo.zoneId,
                    zoneType = zType,
                    tasks = tasks,
                    templateId = zoneInfo.templateId,
                    configJson = configStr
                )
                // 填充 retail 数据
                if (zType == "retail") {
                    zoneInfo.retailConfig?.let { retail ->
                        zoneViewRef.setRetailConfig(retail)
                    }
                }
                // 填充会议数据
                if (zType == "meeting" && meetingDisplay != null) {
                    zoneViewRef.setMeetingConfig(meetingDisplay, zoneInfo.templateId, configStr)
                }
                // 填充排队数据
                if (zType == "queue" && queueDisplayForZone != null) {
                    zoneViewRef.setQueueConfig(queueDisplayForZone, zoneInfo.templateId, configStr)
                }
                zoneFrame.addView(zoneViewRef)
            }

            layoutContainer.addView(zoneFrame)

            // One entry is added per zone in loop order, and release() cleared the list first, so
            // zones[index] matches the index captured by the loads posted below.
            zones.add(ZoneState(
                container = zoneFrame,
                zoneType = zType,
                imageView = imageView,
                playerView = playerView,
                zoneView = zoneViewRef,
                tasks = tasks
            ))

            // 加载第一个 task（仅 media 类型）：首个 zone 立即加载，其余延迟 10 秒
            if (zType == "media") {
                // The later zones start 10 seconds after the first. Those posted loads are
                // cancelled by release() if the layout is replaced before they run.
                if (index == 0) {
                    loadZoneContent(index, 0)
                } else {
                    handler?.postDelayed({ loadZoneContent(index, 0) }, 10000L)
                }
            }
        }

        container.addView(layoutContainer)

        // 检查是否有多素材 media zone，启动自动轮播
        val hasMultiTask = zones.any { it.zoneType == "media" && it.tasks.size > 1 }
        if (hasMultiTask) startAutoAdvance()

        Log.i(TAG, "分屏布局显示完成: template=$template, zones=${zones.size}")
    }

    fun hide() {
        // Every non-split heartbeat calls this, and release() clears the whole shared handler
        // (the playlist's timer too), so it runs only while the container is shown.
        if (container.visibility != View.VISIBLE) return
        release()
        container.visibility = View.GONE
        container.removeAllViews()
    }

    /**
     * The order matters: stopping the timer and clearing the handler first keeps queued loads from
     * creating new players while the existing ones are being released. A player that throws on
     * release is still dropped from its zone.
     */
    fun release() {
        stopAutoAdvance()
        handler?.removeCallbacksAndMessages(null)
        for (zone in zones) {
            zone.exoPlayer?.let { player ->
                try {
                    player.stop()
                    player.release()
                } catch (e: Exception) {
                    Log.w(TAG, "release: player.release() failed: ${e.message}")
                } finally {
                    zone.exoPlayer = null
                }
            }
            zone.zoneView?.destroy()
        }
        zones.clear()
    }

    /**
     * 检查分屏布局是否正在显示
     */
    fun isShowing(): Boolean {
        // Both conditions are needed, because hide() makes the container GONE and release() alone
        // empties zones.
        return container.visibility == View.VISIBLE && zones.isNotEmpty()
    }

    private fun loadZoneContent(zoneIndex: Int, contentIndex: Int) {
        // An out-of-range zone index is ignored. A zone with no tasks shows its image view, hides
        // the player and pauses any existing player.
        if (zoneIndex < 0 || zoneIndex >= zones.size) return
        val zone = zones[zoneIndex]
        val tasks = zone.tasks
        if (tasks.isEmpty()) {
            zone.imageView?.visibility = View.VISIBLE
            zone.playerView?.visibility = View.GONE
            zone.exoPlayer?.pause()
            return
        }

        // 负数索引从末尾取，正数限制取模（防止 crash）
        val idx = if (contentIndex < 0) {
            (tasks.size + contentIndex) // -1 → 最后一个, -2 → 倒数第二个
        } else {
            // Keeps any non-negative index inside the list, for example 4 with 3 tasks gives 1.
            // The error callback passes currentIndex + 1 unwrapped, which relies on this wrap.
            contentIndex % tasks.size
        }
        val task = tasks[idx]

        // 更新 currentIndex
        zones[zoneIndex] = zone.copy(currentIndex = idx)

        Log.i(TAG, "loadZoneContent: zone=$zoneIndex, idx=$idx, type=${task.type}, url=${task.imageUrl?.take(50)}")

        if (task.type == "video") {
            loadZoneVideo(zoneIndex, zone, task)
        } else {
            loadZoneImage(zone, task)
        }
    }

    /**
     * Any existing player is only paused, not released, so it stays attached to the hidden
     * PlayerView until the next video or release(). If there is neither a cached file nor a URL,
     * the previous drawable stays on screen.
     */
    private fun loadZoneImage(zone: ZoneState, task: ImageTask) {
        zone.playerView?.visibility = View.GONE
        zone.exoPlayer?.pause()
        zone.imageView?.visibility = View.VISIBLE

        val imageView = zone.imageView ?: return
        // 图片旋转：优先 task.image_rotation，否则使用 DisplayActivity 当前旋转
        val rotation = task.imageRotation ?: (context as? DisplayActivity)?.currentRotation ?: 0
        val flipH = task.flipH ?: 0
        val flipV = task.flipV ?: 0

        val localFile = getLocalFile(task)
        if (localFile != null && localFile.exists()) {
            // A cached file is used only if it exists on disk. Otherwise the remote URL is loaded.
            Glide.with(context).load(localFile).into(ZoneImageTarget(imageView, rotation, flipH, flipV))
        } else {
            val url = task.imageUrl
            if (!url.isNullOrEmpty()) {
                Glide.with(context).load(url).into(ZoneImageTarget(imageView, rotation, flipH, flipV))
            }
        }
    }

    // ==================== ZoneImageTarget (内部 Target 类) ====================

    private inner class ZoneImageTarget(
        private val imageView: ImageView,
        private val rotation: Int,
        private val flipH: Int,
        private val flipV: Int
    ) : com.bumptech.glide.request.target.CustomTarget<android.graphics.drawable.Drawable>() {
        /**
         * Rotation and flip are applied only after the drawable is set, by the hosting
         * DisplayActivity. With any other context the image is shown untransformed.
         */
        override fun onResourceReady(resource: android.graphics.drawable.Drawable, transition: com.bumptech.glide.request.transition.Transition<in android.graphics.drawable.Drawable>?) {
            imageView.setImageDrawable(resource)
            (context as? DisplayActivity)?.applyImageTransform(imageView, rotation, flipH, flipV)
        }
        /**
         * Left empty, so the view keeps showing the last drawable when Glide clears this target.
         */
        override fun onLoadCleared(placeholder: android.graphics.drawable.Drawable?) {}
    }

    private fun loadZoneVideo(zoneIndex: Int, zone: ZoneState, task: ImageTask) {
        Log.i(TAG, "loadZoneVideo: zone=$zoneIndex, url=${task.imageUrl?.take(50)}")
        zone.imageView?.visibility = View.GONE
        zone.playerView?.visibility = View.VISIBLE
        val playerView = zone.playerView ?: return

        // resize_mode：cover 时 ZOOM，否则 FIT
        val zoneResizeMode = if (task.fitMode == "cover") {
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        } else {
            AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
        playerView.resizeMode = zoneResizeMode
        Log.d(TAG, "PlayerView.resizeMode=${if (zoneResizeMode == AspectRatioFrameLayout.RESIZE_MODE_ZOOM) "ZOOM" else "FIT"}")

        // 旋转：优先级 — image_rotation（图片/视频独立）> 全屏 screenRotation > currentRotation
      val activity = context as? DisplayActivity
      // Priority is task imageRotation, then a non-zero activity screenRotation, then
      // currentRotation, then 0. The !! is reached only after screenRotation was read as
      // non-zero through a non-null activity.
      val rotation = task.imageRotation ?: if ((activity?.screenRotation ?: 0) != 0) activity!!.screenRotation else (activity?.currentRotation ?: 0)
        if (rotation != 0) {
            playerView.rotation = rotation.toFloat()
        } else {
            playerView.rotation = 0f
        }

        // 先释放旧 player
        zone.exoPlayer?.let { player ->
            try {
                player.stop()
                player.release()
            } catch (e: Exception) {
                Log.w(TAG, "loadZoneVideo: release old player failed: ${e.message}")
            }
        }

        // 创建 ExoPlayer
        val player = ExoPlayer.Builder(context).build()

        // With "always", REPEAT_MODE_ONE loops the single item. Other modes stop at STATE_ENDED,
        // where the listener moves to the next task.
        player.repeatMode = if (task.displayMode == "always") {
            Player.REPEAT_MODE_ONE
        } else {
            Player.REPEAT_MODE_OFF
        }

        player.addListener(ZonePlayerListener(zoneIndex, player))

        // 更新 zone 中的 exoPlayer 引用（保留已更新的 currentIndex）
        if (zoneIndex in zones.indices) {
            zones[zoneIndex] = zones[zoneIndex].copy(exoPlayer = player)
        }

        playerView.player = player

        val localFile = getLocalFile(task)
        if (localFile != null && localFile.exists()) {
            Log.i(TAG, "Loading video from local: ${localFile.absolutePath}")
            player.setMediaItem(MediaItem.fromUri(Uri.fromFile(localFile)))
        } else {
            Log.i(TAG, "Loading video from URL: ${task.imageUrl?.take(50)}")
            // Without a cached file or URL this returns before prepare(). The player stays
            // attached but idle, and no ended or error callback will move the zone on.
            val url = task.imageUrl ?: return
            player.setMediaItem(MediaItem.fromUri(url))
        }
        player.prepare()
        player.playWhenReady = true
    }

    /**
     * Holds the zone index and the player it was attached to. After a zone's player is replaced,
     * its index still leads to the same zone entry.
     */
    private inner class ZonePlayerListener(
        private val zoneIndex: Int,
        private val player: ExoPlayer
    ) : Player.Listener {

        override fun onPlaybackStateChanged(playbackState: Int) {
            Log.d(TAG, "Player state changed: zone=$zoneIndex state=$playbackState (ENDED=${Player.STATE_ENDED})")
            // The next load is posted instead of run inside the callback, because it releases this
            // same player. Example: currentIndex 2 of 3 tasks gives next index 0.
            if (playbackState == Player.STATE_ENDED) {
                val zone = zones.getOrNull(zoneIndex) ?: return
                val currentTask = zone.tasks.getOrNull(zone.currentIndex)
                if (currentTask?.displayMode == "always") {
                    Log.d(TAG, "Player ENDED: always mode seekTo(0)")
                    player.seekTo(0)
                    player.playWhenReady = true
                    player.play()
                } else {
                    val nextIdx = (zone.currentIndex + 1) % zone.tasks.size
                    handler?.post { loadZoneContent(zoneIndex, nextIdx) }
                }
            }
        }

        /**
         * Each reload builds a fresh player. An always-mode item is reloaded after 5 seconds and a
         * decoder initialisation failure after 10 seconds. Any other error, such as a source that
         * cannot be read, moves on to the next item after 1 second. The index is read when the
         * error arrives.
         */
        override fun onPlayerError(error: PlaybackException) {
            Log.e(TAG, "Player error: zone=$zoneIndex ${error.message}", error)
            val zone = zones.getOrNull(zoneIndex) ?: return
            val currentTask = zone.tasks.getOrNull(zone.currentIndex)
            if (currentTask?.displayMode == "always") {
                Log.d(TAG, "Player error: always mode, retry same index=${zone.currentIndex} after 5s")
                handler?.postDelayed({ loadZoneContent(zoneIndex, zone.currentIndex) }, 5000L)
            } else {
                val isDecoderError = error.cause is MediaCodecRenderer.DecoderInitializationException
                val delayMs = if (isDecoderError) 10000L else 1000L
                val nextIdx = if (isDecoderError) zone.currentIndex else zone.currentIndex + 1
                Log.d(TAG, "Player error: loading index=$nextIdx delayMs=$delayMs")
                handler?.postDelayed({ loadZoneContent(zoneIndex, nextIdx) }, delayMs)
            }
        }
    }

    /**
     * Reschedules itself after each pass, so the first advance comes 15 seconds after the layout
     * is shown. Zones with one task or fewer and zones showing a video are skipped, so a mixed
     * zone moves on from its video only through the player listener.
     */
    private fun startAutoAdvance() {
        val h = handler ?: return
        autoAdvanceRunnable = object : Runnable {
            override fun run() {
                for (i in zones.indices) {
                    val zone = zones[i]
                    val tasks = zone.tasks
                    if (tasks.size <= 1) continue
                    // 视频 zone 由 Player STATE_ENDED 回调处理，此处跳过
                    val currentTask = tasks.getOrNull(zone.currentIndex)
                    if (currentTask?.type == "video") {
                        Log.d(TAG, "AutoAdvance: skip zone $i (video, handled by player listener)")
                        continue
                    }
                    val nextIdx = (zone.currentIndex + 1) % tasks.size
                    Log.d(TAG, "AutoAdvance: zone $i advance $nextIdx")
                    loadZoneContent(i, nextIdx)
                }
                h.postDelayed(this, AUTO_ADVANCE_INTERVAL_MS)
            }
        }
        h.postDelayed(autoAdvanceRunnable!!, AUTO_ADVANCE_INTERVAL_MS)
    }

    /**
     * Removes only this runnable and clears the reference, so a later startAutoAdvance cannot
     * leave two ticks running.
     */
    private fun stopAutoAdvance() {
        handler?.let { h ->
            autoAdvanceRunnable?.let { h.removeCallbacks(it) }
        }
        autoAdvanceRunnable = null
    }

    /**
     * The cache path is <external files dir>/videos or images/<fileHash><ext>, for example hash
     * "abc" with a .png URL gives images/abc.png. The returned file may not exist, so callers
     * check exists().
     */
    private fun getLocalFile(task: ImageTask): File? {
        val fileHash = task.fileHash ?: return null
        if (fileHash.isEmpty()) return null
        val cacheDir = if (task.type == "video") "videos" else "images"
        val ext = getExtension(task)
        return File(context.getExternalFilesDir(null), "$cacheDir/$fileHash$ext")
    }
}
