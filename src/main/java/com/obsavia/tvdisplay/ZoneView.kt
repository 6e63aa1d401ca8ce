/*
 * Renders one rectangle of a display screen as a FrameLayout that holds a single child, rebuilt
 * from scratch for the zone's kind. The kinds are a swipeable pager of images and videos, a
 * three-column grid of promotions, one of three meeting-room layouts, one of three ticket-queue
 * layouts, or a ticking clock. setZoneData must come first: it records the zone id and type and
 * picks the render path, and the later config setters only redraw when their type matches the
 * recorded one. Every render path first removes all children and falls back to a grey centered
 * placeholder line when its data is null or empty. Video pages report a finished or failed clip
 * through onVideoEnded unless they loop, and destroy detaches the media adapter and drops the
 * stored view references.
 */
package com.obsavia.tvdisplay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.Rotate
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.json.JSONObject

class ZoneView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Used only as the bracketed prefix of log messages, both here and in the two inner adapters,
     * so several zones on one screen can be told apart in the log.
     */
    private var zoneId: String = ""

    /**
     * Written only by setZoneData. The three config setters compare against it and do not render
     * for any other type, so a config that arrives before setZoneData is stored but not drawn
     * while the default media type is in place.
     */
    private var zoneType: String = "media"
    /**
     * Kept so destroy can detach the media adapter. Only a media zone with at least one task
     * assigns it.
     */
    private var viewPager: ViewPager2? = null
    private var mediaAdapter: ZoneMediaAdapter? = null
    /**
     * These three hold the most recent config passed to the matching setter, whether or not the
     * zone type matched at the time.
     */
    private var retailConfig: RetailDisplayInfo? = null
    private var meetingConfig: MeetingDisplayInfo? = null
    private var queueConfig: QueueDisplayInfo? = null
    /**
     * Selects the meeting or queue layout, and null means that type's default. Every
     * setMeetingConfig or setQueueConfig call overwrites it, so a call with only a config resets
     * it to null.
     */
    private var templateId: String? = null
    /**
     * Optional JSON text with style keys that the meeting layouts read. When it is missing or
     * cannot be parsed, the built-in defaults are used.
     */
    private var configJson: String? = null

    // View references for different content types
    private var retailView: View? = null
    /**
     * Each of these points at the root view last built for its type. Only the render methods
     * assign them, and destroy clears them.
     */
    private var meetingView: View? = null
    private var queueView: View? = null
    private var clockView: View? = null

    /** 视频播放结束回调 */
    var onVideoEnded: (() -> Unit)? = null

    /**
     * Records identity, type and layout hints, then renders. Retail, meeting and queue are always
     * rendered here with a null config, so they show their placeholder until the matching setter
     * is called afterward. An unrecognised type string is handled as media.
     */
    fun setZoneData(
        zoneId: String, zoneType: String, tasks: List<ImageTask>?,
        templateId: String? = null, configJson: String? = null
    ) {
        this.zoneId = zoneId
        this.zoneType = zoneType
        this.templateId = templateId
        this.configJson = configJson
        // destroy detaches the old pager's adapter, which recycles its pages and releases their
        // players, before the zone is rendered again.
        destroy()

        when (zoneType) {
            "media" -> setupMediaZone(tasks)
            "retail" -> setupRetailZone(null)
            "meeting" -> setupMeetingZone(null, this.templateId, this.configJson)
            "queue" -> setupQueueZone(null, this.templateId, this.configJson)
            "clock" -> setupClockZone()
            else -> setupMediaZone(tasks)
        }
    }

    /**
     * Stores the config and redraws only if this is a retail zone. A null config and an empty
     * activePromotions list both end in the same placeholder.
     */
    fun setRetailConfig(config: RetailDisplayInfo?) {
        retailConfig = config
        if (zoneType == "retail") {
            setupRetailZone(config)
        }
    }

    /**
     * Unlike the retail setter, this also replaces templateId and configJson. Leaving them out
     * resets both to null. Example: setMeetingConfig(c) after setZoneData(..., "meeting_today",
     * ...) redraws with the meeting_current layout and default styles.
     */
    fun setMeetingConfig(config: MeetingDisplayInfo?, templateId: String? = null, configJson: String? = null) {
        meetingConfig = config
        this.templateId = templateId
        this.configJson = configJson
        if (zoneType == "meeting") {
            setupMeetingZone(config, templateId, configJson)
        }
    }

    /**
     * Replaces templateId and configJson in the same way as setMeetingConfig. With them left out,
     * the layout falls back to the display mode of the first queue.
     */
    fun setQueueConfig(config: QueueDisplayInfo?, templateId: String? = null, configJson: String? = null) {
        queueConfig = config
        this.templateId = templateId
        this.configJson = configJson
        if (zoneType == "queue") {
            setupQueueZone(config, templateId, configJson)
        }
    }

    /**
     * Builds a horizontal pager with one page per task. Nothing in this class changes the current
     * page, so moving between pages is left to the user or to whoever holds the pager's owner, for
     * example in reaction to onVideoEnded.
     */
    private fun setupMediaZone(tasks: List<ImageTask>?) {
        removeAllViews()
        // A null list and an empty list both get the placeholder, and no pager or adapter is
        // created for them.
        if (tasks.isNullOrEmpty()) {
            showPlaceholder("暂无媒体内容")
            return
        }
        val vp = ViewPager2(context).apply {
            orientation = ViewPager2.ORIENTATION_HORIZONTAL
        }
        viewPager = vp
        // The adapter keeps the list it is given, and the size of that list decides whether a lone
        // video loops.
        mediaAdapter = ZoneMediaAdapter(tasks)
        vp.adapter = mediaAdapter
        addView(vp, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        Log.d("ZoneView", "[$zoneId] Media zone setup with ${tasks.size} tasks")
    }

    /**
     * Shows one grid cell per active promotion. A missing config and an empty promotion list lead
     * to the same placeholder.
     */
    private fun setupRetailZone(config: RetailDisplayInfo?) {
        removeAllViews()
        if (config == null) {
            showPlaceholder("暂无促销")
            return
        }
        val promotions = config.activePromotions
        if (promotions.isEmpty()) {
            showPlaceholder("暂无促销")
            return
        }

        val recyclerView = RecyclerView(context).apply {
            // Three columns, so promotions fill rows left to right, and a fourth promotion starts
            // a second row.
            layoutManager = GridLayoutManager(context, 3)
            adapter = ZoneRetailAdapter(promotions)
        }
        addView(recyclerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        retailView = recyclerView
        Log.d("ZoneView", "[$zoneId] Retail zone setup with ${promotions.size} promotions")
    }

    /**
     * Picks the meeting layout by template id. Null defaults to meeting_current, and any
     * unrecognised id also gets the current layout. The raw templateId, possibly null, is passed
     * on rather than tid.
     */
    private fun setupMeetingZone(config: MeetingDisplayInfo?, templateId: String? = null, configJson: String? = null) {
        val tid = templateId ?: "meeting_current"
        when (tid) {
            "meeting_today" -> renderMeetingToday(config, templateId, configJson)
            "meeting_status" -> renderMeetingStatus(config, templateId, configJson)
            else -> renderMeetingCurrent(config, templateId, configJson)
        }
    }

    /**
     * Builds a scrolling column: room name, then a status line, then the current meeting's
     * customer, time and purpose, then up to three upcoming bookings. The room counts as occupied
     * only when its status is exactly the string occupied. Any other value, including null, shows
     * the free text and color.
     */
    private fun renderMeetingCurrent(config: MeetingDisplayInfo?, templateId: String?, configJson: String?) {
        removeAllViews()
        if (config == null) {
            showPlaceholder("暂无会议室配置")
            return
        }

        val room = config.room
        if (room == null) {
            showPlaceholder("暂无会议室信息")
            return
        }

        // 解析 config_json 获取样式参数
        val cfg = try {
            // A null or empty string and text that JSONObject cannot parse all leave cfg null, so
            // every style below takes its default. Example: {"title_size":40} gives a 40sp room
            // name with the default background and accent colors.
            if (!configJson.isNullOrEmpty()) JSONObject(configJson) else null
        } catch (e: Exception) { null }
        val bgColor = cfg?.optString("bg_color", "#1A1A2E") ?: "#1A1A2E"
        // optInt also returns the fallback of 32 when the stored value cannot be read as a number.
        val titleSize = cfg?.optInt("title_size", 32) ?: 32
        val accentColor = cfg?.optString("accent_color", "#F39C12") ?: "#F39C12"

        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Padding values are raw pixels, while textSize values are in scaled pixels, so
            // spacing does not follow the font scale.
            setPadding(40, 40, 40, 40)
            setBackgroundColor(configColor(bgColor, "#1A1A2E"))
        }

        val roomNameView = TextView(context).apply {
            text = room.name
            textSize = titleSize.toFloat()
            setTextColor(Color.WHITE)
            setPadding(0, 0, 0, 16)
        }
        container.addView(roomNameView)

        val statusText = if (room.status == "occupied") "🔴 使用中" else "🟢 空闲"
        val statusColor = if (room.status == "occupied") Color.parseColor("#E74C3C") else Color.parseColor("#27AE60")
        val statusView = TextView(context).apply {
            text = statusText
            textSize = 24f
            setTextColor(statusColor)
            setPadding(0, 0, 0, 32)
        }
        container.addView(statusView)

        val currentMeeting = config.currentMeeting
        if (currentMeeting != null) {
            val meetingHeader = TextView(context).apply {
                text = "当前会议"
                textSize = 20f
                // The accent color from the JSON tints only this header line.
                setTextColor(configColor(accentColor, "#F39C12"))
                setPadding(0, 16, 0, 8)
            }
            container.addView(meetingHeader)

            val customerText = TextView(context).apply {
                // A missing customer, time or purpose each shows a fixed not-specified text, so
                // all three lines are always present when a meeting exists.
                text = "客户: ${currentMeeting.customerName ?: "未指定"}"
                textSize = 18f
                setTextColor(Color.WHITE)
            }
            container.addView(customerText)

            val timeText = TextView(context).apply {
                text = "时间: ${currentMeeting.timeSlot ?: "未指定"}"
                textSize = 18f
                setTextColor(Color.parseColor("#BDC3C7"))
            }
            container.addView(timeText)

            val purposeText = TextView(context).apply {
                text = "用途: ${currentMeeting.purpose ?: "未指定"}"
                textSize = 18f
                setTextColor(Color.parseColor("#BDC3C7"))
            }
            container.addView(purposeText)
        } else {
            val emptyText = TextView(context).apply {
                text = "暂无会议"
                textSize = 20f
                setTextColor(Color.parseColor("#7F8C8D"))
                setPadding(0, 16, 0, 0)
            }
            container.addView(emptyText)
        }

        val upcoming = config.upcomingBookings
        if (upcoming.isNotEmpty()) {
            val upcomingHeader = TextView(context).apply {
                text = "即将开始"
                textSize = 20f
                setTextColor(Color.parseColor("#3498DB"))
                setPadding(0, 32, 0, 8)
            }
            container.addView(upcomingHeader)

            // Only the first three bookings are listed, in the order the config gives them. A
            // booking without a time slot ends with the separator and nothing after it.
            upcoming.take(3).forEach { booking ->
                val bookingView = TextView(context).apply {
                    text = "• ${booking.customerName ?: "未指定"} | ${booking.timeSlot ?: ""}"
                    textSize = 16f
                    setTextColor(Color.parseColor("#BDC3C7"))
                }
                container.addView(bookingView)
            }
        }

        // The ScrollView lets the column grow past the zone's height without being clipped when
        // there are many lines.
        val scrollView = ScrollView(context).apply {
            addView(container)
        }
        addView(scrollView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        meetingView = scrollView
        Log.d("ZoneView", "[$zoneId] Meeting zone (current) setup, room=${room.name}, status=${room.status}")
    }

    /**
     * Lists the room's day in one column: a header row with the room name and a rounded status
     * badge, a thin divider, then the current meeting followed by every upcoming booking.
     */
    private fun renderMeetingToday(config: MeetingDisplayInfo?, templateId: String?, configJson: String?) {
        removeAllViews()
        if (config == null) {
            showPlaceholder("暂无会议室配置")
            return
        }
        val room = config.room
        if (room == null) {
            showPlaceholder("暂无会议室信息")
            return
        }

        // 解析 config_json
        val cfg = try {
            if (!configJson.isNullOrEmpty()) JSONObject(configJson) else null
        } catch (e: Exception) { null }
        val bgColor = cfg?.optString("bg_color", "#1A1A2E") ?: "#1A1A2E"
        // The title key from the JSON replaces the list header text, which appears only when there
        // is at least one meeting.
        val headerText = cfg?.optString("title", "今日会议") ?: "今日会议"
        // title_size sets the size of the room name in the header. List rows stay at 16sp.
        val titleSize = cfg?.optInt("title_size", 28) ?: 28

        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(30, 30, 30, 30)
            setBackgroundColor(configColor(bgColor, "#1A1A2E"))
        }

        // 房间头部
        val headerLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            // Centers the name and badge vertically against each other even though their text
            // sizes differ.
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(0, 0, 0, 10)
        }
        val roomNameView = TextView(context).apply {
            text = room.name
            textSize = titleSize.toFloat()
            setTextColor(Color.WHITE)
            gravity = android.view.Gravity.START
            // Zero width with weight 1 gives the name all the space left over after the badge,
            // which pushes the badge to the right edge.
            layoutParams = LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        }
        headerLayout.addView(roomNameView)

        val statusText = if (room.status == "occupied") "使用中" else "空闲"
        val statusColor = if (room.status == "occupied") Color.parseColor("#E74C3C") else Color.parseColor("#27AE60")
        val statusView = TextView(context).apply {
            text = statusText
            textSize = 16f
            setTextColor(Color.WHITE)
            setPadding(12, 4, 12, 4)
            // The badge background is a rounded rectangle filled with the status color, while the
            // badge text itself stays white.
            background = GradientDrawable().apply {
                setColor(statusColor)
                cornerRadius = 12f
            }
        }
        headerLayout.addView(statusView)
        container.addView(headerLayout)

        // 分隔线
        val divider = View(context).apply {
            // The divider height of 1 is one raw pixel, because LayoutParams sizes are in pixels.
            layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1)
            setBackgroundColor(Color.parseColor("#34495E"))
        }
        container.addView(divider)

        // 今日会议列表
        val meetings = mutableListOf<Triple<String, String?, String?>>()
        // Each entry is (state label, customer, time slot). The current meeting, if any, always
        // comes first and carries the in-progress label that the bullet choice below compares
        // against. Example: one current meeting plus two bookings gives three rows, and only the
        // first gets the arrow bullet and the highlight color.
        config.currentMeeting?.let {
            meetings.add(Triple("进行中", it.customerName, it.timeSlot))
        }
        // Unlike the current layout, no cap is applied here, so every upcoming booking gets a row.
        config.upcomingBookings.forEach {
            meetings.add(Triple("即将开始", it.customerName, it.timeSlot))
        }

        if (meetings.isEmpty()) {
            val emptyText = TextView(context).apply {
                text = "今日暂无会议安排"
                textSize = 18f
                setTextColor(Color.parseColor("#7F8C8D"))
                setPadding(0, 20, 0, 0)
                gravity = android.view.Gravity.CENTER
            }
            container.addView(emptyText)
        } else {
            val headerView = TextView(context).apply {
                text = headerText
                textSize = 18f
                setTextColor(Color.parseColor("#3498DB"))
                setPadding(0, 16, 0, 12)
            }
            container.addView(headerView)

            meetings.forEach { (status, customer, time) ->
                val itemLayout = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    setPadding(0, 8, 0, 8)
                }

                val bulletView = TextView(context).apply {
                    text = if (status == "进行中") "▶" else "○"
                    textSize = 14f
                    setTextColor(if (status == "进行中") Color.parseColor("#F39C12") else Color.parseColor("#3498DB"))
                    setPadding(0, 0, 12, 0)
                }
                itemLayout.addView(bulletView)

                val infoView = TextView(context).apply {
                    // Customer and time are joined by two spaces. A null time leaves only the
                    // customer text followed by the spaces.
                    text = "${customer ?: "未指定"}  ${time ?: ""}"
                    textSize = 16f
                    setTextColor(Color.parseColor("#BDC3C7"))
                }
                itemLayout.addView(infoView)
                container.addView(itemLayout)
            }
        }

        val scrollView = ScrollView(context).apply {
            addView(container)
        }
        addView(scrollView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        meetingView = scrollView
        Log.d("ZoneView", "[$zoneId] Meeting zone (today) setup, room=${room.name}, meetings=${meetings.size}")
    }

    /**
     * Shows a large centered status word, the room name and, while a meeting runs, who or what it
     * is for and its time. Only this layout takes its occupied and available wording from the
     * JSON.
     */
    private fun renderMeetingStatus(config: MeetingDisplayInfo?, templateId: String?, configJson: String?) {
        removeAllViews()
        if (config == null) {
            showPlaceholder("暂无会议室配置")
            return
        }
        val room = config.room
        if (room == null) {
            showPlaceholder("暂无会议室信息")
            return
        }

        // 解析 config_json
        val cfg = try {
            if (!configJson.isNullOrEmpty()) JSONObject(configJson) else null
        } catch (e: Exception) { null }
        val bgColor = cfg?.optString("bg_color", "#1A1A2E") ?: "#1A1A2E"
        val occupiedLabel = cfg?.optString("occupied_label", "使用中") ?: "使用中"
        val availableLabel = cfg?.optString("available_label", "空闲") ?: "空闲"

        val isOccupied = room.status == "occupied"
        val statusText = if (isOccupied) occupiedLabel else availableLabel
        val statusColor = if (isOccupied) Color.parseColor("#E74C3C") else Color.parseColor("#27AE60")

        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
            setPadding(40, 40, 40, 40)
            setBackgroundColor(configColor(bgColor, "#1A1A2E"))
        }

        val statusView = TextView(context).apply {
            text = statusText
            textSize = 48f
            setTextColor(statusColor)
            gravity = android.view.Gravity.CENTER
            setPadding(0, 0, 0, 16)
        }
        container.addView(statusView)

        val roomNameView = TextView(context).apply {
            text = room.name
            textSize = 28f
            setTextColor(Color.WHITE)
            gravity = android.view.Gravity.CENTER
            setPadding(0, 0, 0, 16)
        }
        container.addView(roomNameView)

        val currentMeeting = config.currentMeeting
        if (currentMeeting != null) {
            val meetingText = TextView(context).apply {
                // Falls back from customer name to purpose to a generic in-progress text, so some
                // text always appears while a meeting exists.
                text = currentMeeting.customerName ?: currentMeeting.purpose ?: "会议进行中"
                textSize = 20f
                setTextColor(Color.parseColor("#F39C12"))
                gravity = android.view.Gravity.CENTER
                setPadding(0, 8, 0, 4)
            }
            container.addView(meetingText)

            val timeText = TextView(context).apply {
                text = currentMeeting.timeSlot ?: ""
                textSize = 16f
                setTextColor(Color.parseColor("#BDC3C7"))
                gravity = android.view.Gravity.CENTER
            }
            container.addView(timeText)
        }

        // No ScrollView is used here because the content is at most four centered lines.
        // meetingView therefore points at the plain column.
        addView(container, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        meetingView = container
        Log.d("ZoneView", "[$zoneId] Meeting zone (status) setup, room=${room.name}, status=${room.status}")
    }

    /**
     * queue_list and queue_window map directly to their layouts. Null or any other id looks at the
     * first queue's displayMode: list gives the list layout, and anything else gives the large
     * current-number layout. Example: a null template with displayMode list renders the list;
     * displayMode null is read as big_font and renders the current number.
     */
    private fun setupQueueZone(config: QueueDisplayInfo?, templateId: String? = null, configJson: String? = null) {
        val tid = templateId ?: "queue_current"
        when (tid) {
            "queue_list" -> renderQueueList(config, templateId, configJson)
            "queue_window" -> renderQueueWindow(config, templateId, configJson)
            else -> {
                // With a null config or no queues, displayMode becomes big_font, and
                // renderQueueCurrent then shows the matching placeholder.
                val q = config?.queues?.firstOrNull()
                val displayMode = q?.displayMode ?: "big_font"
                if (displayMode == "list") {
                    renderQueueList(config, templateId, configJson)
                } else {
                    renderQueueCurrent(config, templateId, configJson)
                }
            }
        }
    }

    /**
     * Uses only the first queue even if the config carries several. It shows the queue's name, the
     * most recently called ticket in large digits, the window it was called to, and the waiting
     * count.
     */
    private fun renderQueueCurrent(config: QueueDisplayInfo?, templateId: String?, configJson: String?) {
        removeAllViews()
        if (config == null) {
            showPlaceholder("暂无叫号")
            return
        }

        val queue = config.queues.firstOrNull()
        if (queue == null) {
            showPlaceholder("无队列数据")
            return
        }

        val recentCall = queue.recentCall
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
            setPadding(40, 40, 40, 40)
            setBackgroundColor(Color.parseColor("#0D47A1"))
        }

        val queueNameView = TextView(context).apply {
            text = queue.queueName
            textSize = 24f
            setTextColor(Color.WHITE)
            gravity = android.view.Gravity.CENTER
            setPadding(0, 0, 0, 20)
        }
        container.addView(queueNameView)

        // Large ticket number display
        val ticketNumberView = TextView(context).apply {
            // With no recent call, the ticket shows three dashes and the window line is left empty
            // but still takes its padding.
            text = recentCall?.ticketNumber ?: "---"
            textSize = 72f
            setTextColor(Color.parseColor("#FFD700"))
            gravity = android.view.Gravity.CENTER
            setPadding(0, 20, 0, 20)
        }
        container.addView(ticketNumberView)

        val windowView = TextView(context).apply {
            text = recentCall?.windowNumber ?: ""
            textSize = 20f
            setTextColor(Color.parseColor("#B3E5FC"))
            gravity = android.view.Gravity.CENTER
            setPadding(0, 0, 0, 20)
        }
        container.addView(windowView)

        val waitingView = TextView(context).apply {
            text = "等待人数: ${queue.waitingCount}"
            textSize = 18f
            setTextColor(Color.parseColor("#81D4FA"))
            gravity = android.view.Gravity.CENTER
        }
        container.addView(waitingView)

        addView(container, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        queueView = container
        Log.d("ZoneView", "[$zoneId] Queue zone (current) setup, current=${recentCall?.ticketNumber}, waiting=${queue.waitingCount}")
    }

    /**
     * Tabulates the first queue's waiting tickets in two columns, ticket number and customer, with
     * a divider under each row. An empty waiting list shows a placeholder instead of a header with
     * no rows.
     */
    private fun renderQueueList(config: QueueDisplayInfo?, templateId: String?, configJson: String?) {
        removeAllViews()
        if (config == null) {
            showPlaceholder("暂无叫号")
            return
        }

        val queue = config.queues.firstOrNull()
        if (queue == null) {
            showPlaceholder("无队列数据")
            return
        }

        val waitingTickets = queue.waitingTickets
        if (waitingTickets.isEmpty()) {
            showPlaceholder("暂无排队")
            return
        }

        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 40, 32, 40)
            setBackgroundColor(Color.parseColor("#0D47A1"))
        }

        val headerView = TextView(context).apply {
            text = "${queue.queueName} — 排队列表"
            textSize = 22f
            setTextColor(Color.WHITE)
            setPadding(0, 0, 0, 20)
        }
        container.addView(headerView)

        // 排队列表标题
        val headerLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, 0, 0, 12)
        }
        val ticketNumberHeader = TextView(context).apply {
            text = "排队号"
            textSize = 16f
            setTextColor(Color.parseColor("#64B5F6"))
            // Header cells and row cells all use zero width with weight 1, so the two columns
            // split the width evenly and stay aligned.
            layoutParams = LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        }
        headerLayout.addView(ticketNumberHeader)
        val customerHeader = TextView(context).apply {
            text = "客户"
            textSize = 16f
            setTextColor(Color.parseColor("#64B5F6"))
            layoutParams = LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        }
        headerLayout.addView(customerHeader)
        container.addView(headerLayout)

        val div = View(context).apply {
            setBackgroundColor(Color.parseColor("#1E88E5"))
            layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2)
        }
        container.addView(div)

        // 排队列表行
        val maxItems = 8
        // At most eight rows are drawn. Example: with 11 waiting tickets, tickets 1 to 8 get rows
        // and the footer reports 11 - 8 = 3 more.
        waitingTickets.take(maxItems).forEach { ticket ->
            val rowLayout = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, 14, 0, 14)
            }

            val numView = TextView(context).apply {
                text = ticket.ticketNumber ?: "---"
                textSize = 22f
                setTextColor(Color.parseColor("#FFD700"))
                layoutParams = LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
            }
            rowLayout.addView(numView)

            val nameView = TextView(context).apply {
                text = ticket.customerName ?: ""
                textSize = 18f
                setTextColor(Color.WHITE)
                layoutParams = LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
            }
            rowLayout.addView(nameView)
            container.addView(rowLayout)

            val rowDiv = View(context).apply {
                setBackgroundColor(Color.parseColor("#1565C0"))
                layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1)
            }
            container.addView(rowDiv)
        }

        // The footer appears only when tickets were cut off, so exactly eight tickets produce no
        // footer.
        if (waitingTickets.size > maxItems) {
            val moreView = TextView(context).apply {
                text = "... 还有 ${waitingTickets.size - maxItems} 人等待"
                textSize = 16f
                setTextColor(Color.parseColor("#64B5F6"))
                setPadding(0, 16, 0, 0)
                gravity = android.view.Gravity.CENTER
            }
            container.addView(moreView)
        }

        addView(container, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        queueView = container
        Log.d("ZoneView", "[$zoneId] Queue zone (list) setup, tickets=${waitingTickets.size}")
    }

    /**
     * Variant that puts the window first. The window label sits on top, and the called ticket is
     * the largest text, at 96sp against 72sp in the current layout. A missing recent call shows a
     * generic window label and three dashes.
     */
    private fun renderQueueWindow(config: QueueDisplayInfo?, templateId: String?, configJson: String?) {
        removeAllViews()
        if (config == null) {
            showPlaceholder("暂无窗口叫号")
            return
        }

        val queue = config.queues.firstOrNull()
        if (queue == null) {
            showPlaceholder("无队列数据")
            return
        }

        val recentCall = queue.recentCall

        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
            setPadding(40, 40, 40, 40)
            setBackgroundColor(Color.parseColor("#0D47A1"))
        }

        val windowView = TextView(context).apply {
            text = recentCall?.windowNumber ?: "窗口"
            textSize = 36f
            setTextColor(Color.parseColor("#64B5F6"))
            gravity = android.view.Gravity.CENTER
            setPadding(0, 0, 0, 24)
        }
        container.addView(windowView)

        val ticketNumberView = TextView(context).apply {
            text = recentCall?.ticketNumber ?: "---"
            textSize = 96f
            setTextColor(Color.parseColor("#FFD700"))
            gravity = android.view.Gravity.CENTER
            setPadding(0, 24, 0, 24)
        }
        container.addView(ticketNumberView)

        val waitingView = TextView(context).apply {
            text = "等待: ${queue.waitingCount} 人"
            textSize = 20f
            setTextColor(Color.parseColor("#90CAF9"))
            gravity = android.view.Gravity.CENTER
        }
        container.addView(waitingView)

        addView(container, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        queueView = container
        Log.d("ZoneView", "[$zoneId] Queue zone (window) setup, current=${recentCall?.ticketNumber}")
    }

    /**
     * Builds time and date lines on a dark centered column and starts a main-thread loop that
     * keeps rewriting them.
     */
    private fun setupClockZone() {
        removeAllViews()
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
            setBackgroundColor(Color.parseColor("#1A1A1A"))
        }

        val timeView = TextView(context).apply {
            textSize = 48f
            setTextColor(Color.WHITE)
            gravity = android.view.Gravity.CENTER
        }
        container.addView(timeView)

        val dateView = TextView(context).apply {
            textSize = 20f
            setTextColor(Color.parseColor("#B0B0B0"))
            gravity = android.view.Gravity.CENTER
            setPadding(0, 16, 0, 0)
        }
        container.addView(dateView)

        addView(container, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // Update clock every second
        val handler = Handler(Looper.getMainLooper())
        // Each run reads the clock once, so the time and date lines always show the same instant.
        // The run then reschedules itself 1000 ms later. The first run is posted at once, so the
        // text appears without waiting a second. The date pattern ends with the full weekday name
        // in the device's default locale. The loop ends once the zone has removed this column,
        // when it is rendered again, set up as another type or destroyed.
        val clockRunnable = object : Runnable {
            override fun run() {
                if (container.parent !== this@ZoneView) return
                val cal = Calendar.getInstance()
                val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                val sdfDate = SimpleDateFormat("yyyy-MM-dd EEEE", Locale.getDefault())
                timeView.text = sdf.format(cal.time)
                dateView.text = sdfDate.format(cal.time)
                handler.postDelayed(this, 1000)
            }
        }
        handler.post(clockRunnable)
        clockView = container
        Log.d("ZoneView", "[$zoneId] Clock zone setup")
    }

    /**
     * A colour from the config JSON; a value Color.parseColor cannot read, such as "" or "#12",
     * gives the default instead.
     */
    private fun configColor(value: String, default: String): Int =
        try { Color.parseColor(value) } catch (e: Exception) { Color.parseColor(default) }

    /**
     * Replaces whatever the zone shows with one grey line centered on black, filling the zone. It
     * clears the children itself, so a caller that already cleared them only repeats a no-op.
     */
    private fun showPlaceholder(text: String) {
        removeAllViews()
        val textView = TextView(context).apply {
            this.text = text
            setTextColor(Color.parseColor("#808080"))
            textSize = 14f
            gravity = android.view.Gravity.CENTER
            setBackgroundColor(Color.BLACK)
        }
        addView(textView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Detaches the media adapter from the pager, drops every stored view reference and removes all
     * children. The zone type, the configs and the onVideoEnded callback are left as they were.
     */
    fun destroy() {
        viewPager?.let { vp ->
            try {
                (vp.adapter as? ZoneMediaAdapter)?.let { _ ->
                    // ViewHolder 的 releasePlayer 由 RecyclerView 回收时自动调用
                    vp.adapter = null
                }
            } catch (e: Exception) {
                Log.w("ZoneView", "释放ViewHolder资源时异常", e)
            }
        }
        viewPager = null
        mediaAdapter = null
        retailView = null
        meetingView = null
        queueView = null
        clockView = null
        removeAllViews()
    }

    // RecyclerView Adapter for media zone
    inner class ZoneMediaAdapter(private val tasks: List<ImageTask>) :
        RecyclerView.Adapter<ZoneMediaAdapter.ZoneMediaViewHolder>() {

        /**
         * One pager page, built from zone_media_item, holding an ImageView and a PlayerView; bind
         * shows exactly one of the two. The holder owns at most one ExoPlayer at a time: bind
         * creates it and releasePlayer frees it.
         */
        inner class ZoneMediaViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val imageView: ImageView = itemView.findViewById(R.id.zone_media_image)
            val playerView: PlayerView = itemView.findViewById(R.id.zone_media_player_view)
            var player: ExoPlayer? = null
            private var playerListener: Player.Listener? = null

            /**
             * Starts by releasing any player left from the previous task, so a rebound page never
             * holds two players or an old listener. A task whose type is exactly video gets a new
             * player; every other type is loaded as an image.
             */
            fun bind(task: ImageTask) {
                releasePlayer()
                val isVideo = task.type == "video"
                if (isVideo) {
                    imageView.visibility = View.GONE
                    playerView.visibility = View.VISIBLE
                    player = buildPlayer(itemView.context).also { p ->
                        playerView.player = p
                    }
                    // 应用视频旋转（旋转 playerView 容器）
                    playerView.rotation = (task.imageRotation ?: 0).toFloat()
                    // 判断是否需要单区域循环：always模式 或 只有1个视频任务时循环播放
                    val isAlways = task.displayMode == "always"
                    // Whether to loop is decided once per bind. A task in always mode, or a pager
                    // that holds just one task, repeats; otherwise the end of the clip is
                    // reported. Example: three tasks with displayMode null give isAlways false and
                    // isSingleTask false, so the end of the clip fires onVideoEnded.
                    val isSingleTask = tasks.size == 1
                    if (isAlways || isSingleTask) {
                        player?.repeatMode = Player.REPEAT_MODE_ONE
                    }
                    // With a null or empty URL, the player is still created and attached, but it
                    // gets no media item and is never prepared.
                    val url = task.imageUrl ?: ""
                    if (url.isNotEmpty()) {
                        player?.apply {
                            setMediaItem(MediaItem.fromUri(url))
                            // Only a page on screen plays, as soon as enough is buffered. A page
                            // bound or kept off screen waits for onViewAttachedToWindow.
                            playWhenReady = itemView.isAttachedToWindow
                            prepare()
                        }
                        Log.d("ZoneMediaAdapter", "[$zoneId] 开始播放视频: $url, always=$isAlways, single=$isSingleTask")
                    }
                    // The listener is kept in a field so releasePlayer can detach it before
                    // freeing the player.
                    playerListener = object : Player.Listener {
                        override fun onPlaybackStateChanged(state: Int) {
                            if (state == Player.STATE_ENDED) {
                                Log.d("ZoneMediaAdapter", "[$zoneId] 视频播放结束, always=$isAlways, single=$isSingleTask")
                                // Only pages that do not loop notify the owner. Looping pages
                                // restart instead.
                                if (!isAlways && !isSingleTask) {
                                    onVideoEnded?.invoke()
                                } else {
                                    // REPEAT_MODE_ONE 设置可能未在绑定时生效，手动循环
                                    val p = player ?: return
                                    // post here is ZoneView's own post, so the restart runs after
                                    // this callback returns. The state is checked again inside, so
                                    // a player that repeat mode has already restarted is not
                                    // seeked a second time.
                                    post {
                                        if (p.playbackState == Player.STATE_ENDED) {
                                            Log.d("ZoneMediaAdapter", "[$zoneId] REPEAT_MODE_ONE 未生效，手动 seekTo(0)")
                                            p.seekTo(0)
                                            p.playWhenReady = true
                                            p.play()
                                        }
                                    }
                                }
                            }
                        }
                        // Errors on looping pages are only logged. Other pages wait 2000 ms and
                        // then call onVideoEnded, so the owner hears about a failed clip the same
                        // way as a finished one.
                        override fun onPlayerError(error: PlaybackException) {
                            Log.e("ZoneMediaAdapter", "[$zoneId] ExoPlayer播放错误：${error.errorCodeName}, msg=${error.message}", error)
                            if (!isAlways && !isSingleTask) {
                                postDelayed({ onVideoEnded?.invoke() }, 2000)
                            }
                        }
                    }
                    player?.addListener(playerListener!!)
                } else {
                    // Images hide the player view. Any earlier player was already released at the
                    // top of bind, so nothing keeps playing behind the image.
                    imageView.visibility = View.VISIBLE
                    playerView.visibility = View.GONE
                    val url = task.imageUrl ?: ""
                    if (url.isNotEmpty()) {
                        loadImageIntoView(imageView, task)
                    }
                    Log.d("ZoneMediaAdapter", "[$zoneId] Bind image position, url=$url")
                }
            }

            /**
             * Every step tolerates a holder without a player, so this can run at each bind and
             * again on recycle. The listener is removed before release, so no later state change
             * from this player reaches onVideoEnded. The PlayerView is unhooked last.
             */
            fun releasePlayer() {
                playerListener?.let { player?.removeListener(it) }
                playerListener = null
                player?.release()
                player = null
                playerView.player = null
            }

            /**
             * Each call builds a new, independent player with its own DefaultTrackSelector for
             * this context.
             */
            private fun buildPlayer(context: Context): ExoPlayer {
                return ExoPlayer.Builder(context).setTrackSelector(DefaultTrackSelector(context)).build()
            }
        }

        /**
         * Inflates without attaching to the parent, because RecyclerView attaches the item view
         * itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ZoneMediaViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.zone_media_item, parent, false)
            return ZoneMediaViewHolder(view)
        }

        override fun onBindViewHolder(holder: ZoneMediaViewHolder, position: Int) {
            holder.bind(tasks[position])
        }

        /** A page plays only while the pager shows it, so neighbouring pages stay paused. */
        override fun onViewAttachedToWindow(holder: ZoneMediaViewHolder) {
            holder.player?.play()
        }

        override fun onViewDetachedFromWindow(holder: ZoneMediaViewHolder) {
            holder.player?.pause()
        }

        /**
         * Frees the page's player as soon as RecyclerView recycles the holder, before the holder
         * can be bound to another task.
         */
        override fun onViewRecycled(holder: ZoneMediaViewHolder) {
            holder.releasePlayer()
            super.onViewRecycled(holder)
        }

        override fun getItemCount(): Int = tasks.size

        /** 根据 fitMode 加载图片到 ImageView，同时应用旋转变换 */
        private fun loadImageIntoView(imageView: ImageView, task: ImageTask) {
            // Returns without touching the scale type when the URL is null. bind only calls this
            // with a non-empty URL.
            val url = task.imageUrl ?: return
            val rotation = task.imageRotation ?: 0

            var options = RequestOptions()

            // fitMode picks the ImageView scale type: cover crops to fill, contain fits inside,
            // and center shows the image unscaled. Null counts as cover, and unknown values also
            // crop.
            when (task.fitMode ?: "cover") {
                "cover" -> {
                    imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                }
                "contain" -> {
                    imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                }
                "center" -> {
                    imageView.scaleType = ImageView.ScaleType.CENTER
                }
                "tile" -> {
                    // 平铺模式：先加载图片为 Bitmap，再用 BitmapShader 平铺
                    Glide.with(imageView.context)
                        .asBitmap()
                        .load(url)
                        .into(object : CustomTarget<Bitmap>() {
                            // A CustomTarget created without a size receives the bitmap at its own
                            // size. The tile drawable then repeats that bitmap in both directions,
                            // starting from the view's top-left corner.
                            override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
                                val drawable = object : Drawable() {
                                    // The paint and its shader are built once per loaded bitmap;
                                    // draw only fills the drawable's bounds with that paint.
                                    private val paint = Paint().apply {
                                        shader = BitmapShader(
                                            bitmap,
                                            Shader.TileMode.REPEAT,
                                            Shader.TileMode.REPEAT
                                        )
                                    }
                                    override fun draw(canvas: Canvas) {
                                        canvas.drawRect(0f, 0f, bounds.width().toFloat(), bounds.height().toFloat(), paint)
                                    }
                                    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
                                    override fun setColorFilter(cf: ColorFilter?) { paint.colorFilter = cf }
                                    // getOpacity is marked deprecated by the platform but still
                                    // has to be overridden, so the warning is suppressed.
                                    @Suppress("DEPRECATION")
                                    override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT
                                }
                                imageView.setImageDrawable(drawable)
                                // The drawable reports no intrinsic size, and FIT_XY makes the
                                // ImageView size its bounds to the whole view, so the tiles cover
                                // the entire zone.
                                imageView.scaleType = ImageView.ScaleType.FIT_XY
                            }
                            override fun onLoadCleared(placeholder: Drawable?) {}
                        })
                    return // 平铺不应用旋转，直接返回
                }
                else -> {
                    imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                }
            }

            // 应用旋转（Glide Transformation）
            if (rotation != 0) {
                // Rotate turns the bitmap by the given number of degrees before it reaches the
                // view. Example: imageRotation 90 gives a turned bitmap that the chosen scale type
                // then fits; 0 or null adds no transform.
                options = options.transform(Rotate(rotation))
            }

            // Only exceptions thrown while the request starts are caught and logged, and the view
            // keeps its previous content. Load failures that Glide reports later never reach this
            // catch.
            try {
                Glide.with(imageView.context).load(url).apply(options).into(imageView)
            } catch (e: Exception) {
                Log.e("ZoneMediaAdapter", "[$zoneId] Glide加载失败: $url", e)
            }
        }
    }

    // RecyclerView Adapter for retail zone
    inner class ZoneRetailAdapter(private val promotions: List<PromotionItem>) :
        RecyclerView.Adapter<ZoneRetailAdapter.ZoneRetailViewHolder>() {

        /**
         * Holds the image, title and price views of one grid cell from zone_retail_item.
         */
        inner class ZoneRetailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val imageView: ImageView = itemView.findViewById(R.id.zone_retail_image)
            val titleView: TextView = itemView.findViewById(R.id.zone_retail_title)
            val priceView: TextView = itemView.findViewById(R.id.zone_retail_price)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ZoneRetailViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.zone_retail_item, parent, false)
            return ZoneRetailViewHolder(view)
        }

        /**
         * An empty image URL skips the Glide request. The title is shown as given, and a null
         * price becomes an empty string.
         */
        override fun onBindViewHolder(holder: ZoneRetailViewHolder, position: Int) {
            val promo = promotions[position]
            val url = promo.imageUrl
            if (url.isNotEmpty()) {
                try {
                    Glide.with(holder.imageView.context).load(url).into(holder.imageView)
                } catch (e: Exception) {
                    Log.e("ZoneRetailAdapter", "[$zoneId] Glide加载失败: $url", e)
                }
            }
            holder.titleView.text = promo.title
            holder.priceView.text = promo.price ?: ""
            Log.d("ZoneRetailAdapter", "[$zoneId] Bind position=$position, title=${promo.title}")
        }

        override fun getItemCount(): Int = promotions.size
    }
}
