/*
 * Runs DisplayActivity against a fake server and feeds it heartbeats, then checks which surface
 * each one puts on screen: the playlist pager, the retail grid, the queue board, the meeting text
 * or a split layout. start launches the display with a first heartbeat, and beat hands later ones
 * straight to the task loader. The checks read state only through views. shown names the visible
 * surfaces, texts collects the visible strings in view order, and zones lists the frames of the
 * split layout. advance lets timed steps such as auto-play and zone slides happen.
 */
package com.obsavia.tvdisplay

import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.gridlayout.widget.GridLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.obsavia.tvdisplay.host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The display modes a heartbeat picks, shown by DisplayActivity against a fake server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class DisplayModesTest {
    private val server = FakeServer()
    private val gson = Gson()
    /**
     * Every heartbeat carries this two-item playlist, so a return to the pager reads "第1张/共2张".
     */
    private val playlist = listOf(task(1), task(2))
    private lateinit var activity: DisplayActivity

    @Before
    fun setUp() {
        activatedDevice(server)
        // The zone media z1 and z2 are served beside the playlist images.
        for (name in listOf("1", "2", "z1", "z2")) server.files["/media/$name.png"] = png(0x3050F0)
    }

    @After
    fun tearDown() = server.close()

    // --- heartbeat payloads ---

    private fun promo(id: Int, price: String = "¥$id.9") =
        PromotionItem(id, "促销$id", imageUrl = "/media/1.png", price = price, productName = "商品$id")
    /**
     * The result is enabled. retail() with no promotions is the empty case used by the fallback
     * test.
     */
    private fun retail(vararg p: PromotionItem, mode: String = "grid") = RetailDisplayInfo(true, mode, p.toList())
    /**
     * Each queue reports 5 waiting, a last call of "<letter>01" at window "窗<id>", and [waiting]
     * tickets such as "A11" and "A12".
     */
    private fun queue(id: Int, letter: String, mode: String = "big_font", waiting: Int = 2) =
        QueueInfo(id, "队列$letter", mode, 5, RecentCallInfo("${letter}01", "客$letter", "窗$id"),
            (1..waiting).map { WaitingTicketInfo("${letter}1$it", "等$letter$it") })
    private fun queues(vararg q: QueueInfo) = QueueDisplayInfo(true, q.toList())
    /**
     * withRoom = false drops only the room and keeps both bookings.
     */
    private fun meeting(status: String = "occupied", withRoom: Boolean = true) = MeetingDisplayInfo(true, "indoor",
        MeetingRoomInfo(1, "一号会议室", status).takeIf { withRoom }, MeetingBookingInfo(11, "华东区周会", "14:00-15:00", "例会"),
        listOf(MeetingBookingInfo(12, "产品评审", "15:30-16:30")))
    private fun zone(id: String, type: String, template: String? = null, config: Any? = null,
                     tasks: List<ImageTask>? = null, retail: RetailDisplayInfo? = null, weight: Int = 1) =
        SplitZoneInfo(id, type, weight, tasks, template, config, retail)
    private fun split(template: String, vararg zones: SplitZoneInfo) = SplitLayoutInfo(true, template, zones.toList())
    /**
     * An absolute URL on this fake server, which ApiClient.resolveUrl keeps as it is.
     */
    private fun zoneTask(name: String) = task(1).copy(imageUrl = server.url + "/media/$name.png")

    // --- driving the app ---

    /** Launches the display with this first heartbeat (playlist v1 plus [extra]). */
    private fun start(vararg extra: Pair<String, Any?>) {
        server.heartbeat(mapOf("tasks" to playlist, "task_version" to "v1") + extra)
        activity = launchDisplay()
        // The loading layout going away marks the first heartbeat as handled.
        waitFor("the first heartbeat") { view<View>(R.id.layout_loading).visibility == View.GONE }
        advance(100)
    }

    /** A later heartbeat, parsed from JSON as ApiClient does, handed to the running task loader. */
    private fun beat(vararg extra: Pair<String, Any?>) {
        // The Gson round trip gives the loader what a parsed reply would hold, not the Kotlin
        // objects built here. A zone config map, for example, arrives as parsed JSON.
        val json = gson.toJson(mapOf("tasks" to playlist, "task_version" to "v1", "server_time" to 0L) + extra)
        // HTTP is skipped, and the call runs on the test thread.
        activity.taskLoader.handleHeartbeatResponse(gson.fromJson(json, HeartbeatResponseData::class.java))
        advance(100)
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    private fun visible(id: Int) = view<View>(id).visibility == View.VISIBLE
    private val splitContainer get() = view<ViewGroup>(R.id.split_container)
    private val recycler get() = view<RecyclerView>(R.id.retail_recycler)

    /** The surfaces on screen, e.g. "retail" or "pager"; more than one name means one was left over. */
    private fun shown(): String = listOfNotNull(
        "pager".takeIf { visible(R.id.view_pager) },
        "retail".takeIf { visible(R.id.retail_recycler) },
        (if (activity.queueDisplayManager!!.isQueueMode) "queue" else "split").takeIf { visible(R.id.split_container) },
        "meeting".takeIf { visible(R.id.tv_network_error) }
    ).joinToString()

    /** Texts of the shown TextViews under [v], in view order. */
    private fun texts(v: View = activity.window.decorView): List<String> = when {
        // isShown is false when the view or any ancestor is hidden, so texts from gone surfaces
        // are skipped.
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The zone frames of the split layout shown. */
    private fun zones(): List<ViewGroup> {
        // The split layout is the container's first child, and each of its children is one zone
        // frame in zone-list order.
        val layout = splitContainer.getChildAt(0) as ViewGroup
        return (0 until layout.childCount).map { layout.getChildAt(it) as ViewGroup }
    }

    private fun status() = view<TextView>(R.id.tv_progress).text.toString()

    // --- one test per display mode ---

    @Test
    fun retailPromotionsFillTheScreenAndLeftRightMoveThroughThem() {
        start("display_mode" to "retail", "retail_display" to retail(promo(1), promo(2), promo(3)))
        assertEquals("retail", shown())
        // Grid cards show productName and price. Empty texts are dropped.
        assertEquals(listOf("商品1", "¥1.9", "商品2", "¥2.9", "商品3", "¥3.9"), texts(recycler).filter { it.isNotEmpty() })
        fun focused() = recycler.focusedChild?.let { recycler.getChildAdapterPosition(it) }
        // moveTo wraps with (index + count) % count. Right from 0 gives 1, and two more give 2 and
        // then (3 + 3) % 3 = 0. Left from 0 gives (-1 + 3) % 3 = 2.
        Host.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(1, focused())
        Host.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        Host.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(0, focused())
        Host.key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(2, focused())
    }

    @Test
    fun queueBoardShowsOneQueueLargeAndSeveralAsRowsOfThreeCards() {
        start("display_mode" to "queue", "queue_display" to queues(queue(1, "A")))
        assertEquals("queue", shown())
        // One queue is shown large: name, last ticket, window, waiting count and the customer of
        // the last call.
        assertEquals(listOf("队列A", "A01", "窗口: 窗1", "当前等待: 5 人", "客A"), texts(splitContainer))

        beat("display_mode" to "queue", "queue_display" to queues(queue(1, "A"), queue(2, "B"), queue(3, "C"), queue(4, "D")))
        // This is the board's first column: a hall header followed by rows of cards.
        val column = ((splitContainer.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        assertEquals("叫号大厅", (column.getChildAt(0) as TextView).text)
        // Four queues fill rows of three, giving 3 cards and then 1, so queue D is the only card
        // of the second row.
        assertEquals(listOf(3, 1), (1 until column.childCount).map { (column.getChildAt(it) as ViewGroup).childCount })
        assertEquals(listOf("队列D", "D01", "窗口: 窗4", "等待 5 人"), texts(column.getChildAt(2)))
    }

    @Test
    fun meetingModeShowsRoomStatusAndCurrentMeeting() {
        start()
        beat("display_mode" to "meeting_room", "meeting_display" to meeting())
        assertEquals("meeting", shown())
        assertEquals("一号会议室 (使用中)\n屏幕类型: indoor\n\n正在进行: 华东区周会 (14:00-15:00)\n\n(会议室界面待完善)",
            view<TextView>(R.id.tv_network_error).text.toString())
        // This is longer than the restore test needs for a page turn, yet the status must still
        // read page 1.
        advance(7_000)
        assertEquals("the playlist stops underneath", "第1张/共2张", status())
    }

    @Test
    fun splitZonesShowMediaRetailMeetingClockAndMediaZonesAdvance() {
        start("split_layout" to split("grid_2x2",
            zone("z1", "media", tasks = listOf(zoneTask("z1"), zoneTask("z2"))),
            zone("z2", "retail", retail = retail(promo(1), promo(2))),
            zone("z3", "meeting", "meeting_current"),
            zone("z4", "clock")), "meeting_display" to meeting())
        assertEquals("split", shown())
        // grid_2x2 builds a GridLayout, and z[0] to z[3] follow the zone list.
        assertTrue(splitContainer.getChildAt(0) is GridLayout)
        val z = zones()
        // A retail zone shows promotion titles with prices, where the full-screen grid shows
        // product names.
        assertEquals(listOf("促销1", "¥1.9", "促销2", "¥2.9"), texts(z[1]))
        assertEquals(listOf("一号会议室", "🔴 使用中", "当前会议"), texts(z[2]).take(3))
        assertTrue(texts(z[3])[0].matches(Regex("\\d\\d:\\d\\d:\\d\\d")))
        // At first only z1 is fetched. z2 is requested once the zone moves on within the 15 s
        // advance.
        waitFor("the first media of zone 1") { server.requests("/media/z1.png").isNotEmpty() }
        assertTrue(server.requests("/media/z2.png").isEmpty())
        advance(15_000)
        waitFor("zone 1 to advance") { server.requests("/media/z2.png").isNotEmpty() }
        val oldClock = ((z[3].getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0) as TextView

        beat("split_layout" to split("horizontal_split",
            zone("z1", "media", tasks = listOf(zoneTask("z1")), weight = 2), zone("z2", "clock")))
        // This text is written after the layout is replaced. A clock still ticking would overwrite
        // it within the 1.1 s advance.
        oldClock.text = "stopped"
        advance(1_100)
        assertEquals("the replaced clock stops ticking", "stopped", oldClock.text)
        val row = splitContainer.getChildAt(0) as LinearLayout
        assertEquals(LinearLayout.HORIZONTAL, row.orientation)
        // Weights 2 and 1 split the 960-wide screen into 640 and 320.
        assertEquals(listOf(640, 320), zones().map { it.width })
    }

    @Test
    fun brandTextTakesItsSideAndIsHiddenInMeetingMode() {
        start()
        val sides = mapOf("top" to R.id.tv_brand_top, "bottom" to R.id.tv_brand_bottom,
            "left" to R.id.tv_brand_left, "right" to R.id.tv_brand_right)
        for ((side, id) in sides) {
            beat("brand_sidebar" to BrandSidebarInfo(true, side, "欢迎光临"))
            // Exactly the chosen side is visible.
            assertEquals(side, listOf(id), sides.values.filter { visible(it) })
            assertEquals("欢迎光临", view<TextView>(id).text)
            val m = activity.viewPager.layoutParams as ViewGroup.MarginLayoutParams
            val margins = mapOf("top" to m.topMargin, "bottom" to m.bottomMargin, "left" to m.leftMargin, "right" to m.rightMargin)
            val size = if (side == "top" || side == "bottom") view<View>(id).height else view<View>(id).width
            // Only the margin on that side is set. It equals the sidebar's height for top or
            // bottom and its width for left or right, as BrandSidebarManager computes it.
            assertEquals(side, mapOf(side to size), margins.filterValues { it != 0 })
        }
        // The beat runs twice, so the second, unchanged meeting beat must also keep the sidebar
        // hidden.
        repeat(2) {
            beat("meeting_display" to meeting(), "brand_sidebar" to BrandSidebarInfo(true, "left", "欢迎光临"))
            assertEquals(emptyList<Int>(), sides.values.filter { visible(it) })
        }
        // Without meeting data, the same sidebar comes back.
        beat("brand_sidebar" to BrandSidebarInfo(true, "left", "欢迎光临"))
        assertTrue(visible(R.id.tv_brand_left))
    }

    // --- the rules they rest on ---

    @Test
    fun modesArePickedInPriorityInterruptSplitMeetingRetailQueue() {
        start()
        val all = arrayOf("split_layout" to split("vertical", zone("z1", "clock")), "meeting_display" to meeting(),
            "retail_display" to retail(promo(1)), "queue_display" to queues(queue(1, "A")))
        // The interrupt outranks every mode: the pager shows it alone, as task 9, in place of the
        // playlist.
        beat(*all, "interrupt_task" to InterruptTask(9, 190, "/media/2.png", "通知", duration = 60))
        assertEquals("pager", shown())
        assertEquals(listOf(9), activity.tasks.map { it.id })
        // Each pass drops the highest remaining mode. All four give split, then meeting without
        // split, then retail and then queue.
        listOf("split", "meeting", "retail", "queue").forEachIndexed { i, expected ->
            beat(*all.drop(i).toTypedArray())
            assertEquals(expected, shown())
        }
        // Meeting alone must turn the queue board off, not merely cover it.
        beat(all[1])
        assertEquals("meeting", shown())
        assertFalse("the queue board is hidden", activity.queueDisplayManager!!.isQueueMode)
    }

    @Test
    fun leavingEachModeForThePlaylistRestoresIt() {
        start()
        val modes = mapOf("retail" to ("retail_display" to retail(promo(1))),
            "queue" to ("queue_display" to queues(queue(1, "A"), queue(2, "B"))),
            "meeting" to ("meeting_display" to meeting()),
            "split" to ("split_layout" to split("grid_2x2", zone("z1", "media", tasks = listOf(zoneTask("z1"))))))
        // mapOf keeps insertion order, so split is the last mode left, and the page turns after it
        // are checked below.
        for ((name, payload) in modes) {
            beat(payload)
            assertEquals(name, shown())
            beat()
            assertEquals("after $name", "pager", shown())
            // The pager gets back both playlist items and restarts at the first.
            assertEquals(2, activity.viewPager.adapter!!.itemCount)
            assertEquals("第1张/共2张", status())
        }
        // From page 2 of 2, the next turn after a fresh beat wraps back to page 1.
        advance(5_000)
        assertEquals("第2张/共2张", status())
        beat()
        advance(5_000)
        assertEquals("the playlist keeps turning after a split", "第1张/共2张", status())
    }

    @Test
    fun unchangedModeDataIsNotRebuiltUntilAnotherModeCameBetween() {
        start()
        beat("retail_display" to retail(promo(1), promo(2)))
        val adapter = recycler.adapter
        beat("retail_display" to retail(promo(1), promo(2)))
        // Equal RetailDisplayInfo, compared field by field, keeps the same adapter. A changed
        // price on one promotion rebuilds it.
        assertSame(adapter, recycler.adapter)
        beat("retail_display" to retail(promo(1), promo(2, "¥0.9")))
        assertNotSame(adapter, recycler.adapter)
        beat("meeting_display" to meeting())
        // After meeting mode came between, the same retail data shows retail again.
        beat("retail_display" to retail(promo(1), promo(2, "¥0.9")))
        assertEquals("retail", shown())

        beat("meeting_display" to meeting())
        val first = activity.taskLoader.meetingData
        beat("meeting_display" to meeting())
        // An identical meeting beat keeps the same meetingData object, and a new status is
        // redrawn.
        assertSame(first, activity.taskLoader.meetingData)
        beat("meeting_display" to meeting("available"))
        assertEquals("一号会议室 (空闲)", view<TextView>(R.id.tv_network_error).text.lines()[0])

        val grid = "split_layout" to split("grid_2x2", zone("z1", "queue"))
        beat(grid, "queue_display" to queues(queue(1, "A")))
        val layout = splitContainer.getChildAt(0)
        beat(grid, "queue_display" to queues(queue(1, "A")))
        // The split layout with a queue zone is kept while split and queue data are unchanged. It
        // is rebuilt when a waiting count changes, and again after an interrupt even with the same
        // data.
        assertSame(layout, splitContainer.getChildAt(0))
        beat(grid, "queue_display" to queues(queue(1, "A", waiting = 3)))
        val newer = splitContainer.getChildAt(0)
        assertNotSame(layout, newer)
        beat("interrupt_task" to InterruptTask(9, 190, "/media/2.png", "通知"))
        beat(grid, "queue_display" to queues(queue(1, "A", waiting = 3)))
        assertEquals("split", shown())
        assertNotSame(newer, splitContainer.getChildAt(0))
    }

    @Test
    fun queueZonesShowOnlyTheQueuesOfTheirQueueIds() {
        // A zone config given as a map or as a JSON string selects queues by queue_ids. A zone
        // without config shows the first queue.
        start("queue_display" to queues(queue(1, "A"), queue(2, "B")), "split_layout" to split("vertical",
            zone("q1", "queue", "queue_list", mapOf("queue_ids" to listOf(2))),
            zone("q2", "queue", "queue_list", "{\"queue_ids\": [1]}"),
            zone("q3", "queue", "queue_list")))
        assertEquals(listOf("队列B — 排队列表", "队列A — 排队列表", "队列A — 排队列表"), zones().map { texts(it)[0] })
    }

    @Test
    fun zoneTemplatesPickTheirLayout() {
        start("meeting_display" to meeting(), "queue_display" to queues(queue(1, "A"), queue(2, "B", mode = "list")),
            "split_layout" to split("vertical",
                zone("m1", "meeting"), zone("m2", "meeting", "meeting_today"),
                zone("m3", "meeting", "meeting_status", mapOf("occupied_label" to "开会中")),
                zone("q1", "queue", "queue_current"), zone("q2", "queue", "queue_window", mapOf("queue_ids" to listOf(2))),
                zone("q3", "queue", config = mapOf("queue_ids" to listOf(2))),
                zone("m4", "meeting", config = mapOf("bg_color" to "", "accent_color" to "#12"))))
        // m1 has no template and shows the current meeting. q3 has no template but ids [2], and
        // shows queue B's list.
        val t = zones().map { texts(it) }
        assertEquals("当前会议", t[0][2])
        assertEquals(listOf("一号会议室", "使用中", "今日会议", "▶", "华东区周会  14:00-15:00"), t[1].take(5))
        assertEquals(listOf("开会中", "一号会议室", "华东区周会", "14:00-15:00"), t[2])
        assertEquals(listOf("队列A", "A01", "窗1", "等待人数: 5"), t[3])
        assertEquals(listOf("窗2", "B01", "等待: 5 人"), t[4])
        assertEquals("队列B — 排队列表", t[5][0])
        // An empty bg_color and the two-digit accent "#12" cannot be parsed, so the frame takes
        // the default background.
        assertEquals("unreadable colours fall back", 0xFF1A1A2E.toInt(),
            (((zones()[6].getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0).background as ColorDrawable).color)
    }

    @Test
    fun aZoneVideoThatCannotLoadMovesOnToTheNextItem() {
        start("split_layout" to split("vertical",
            zone("z1", "media", tasks = listOf(task(7, type = "video").copy(imageUrl = server.url + "/media/gone.mp4"), zoneTask("z2")))))
        waitFor("the zone's next item") { server.requests("/media/z2.png").isNotEmpty() }
    }

    @Test
    fun zonesWithoutDataShowAPlaceholder() {
        start("queue_display" to queues(queue(1, "A", waiting = 0)), "split_layout" to split("vertical",
            zone("b", "retail"), zone("c", "meeting", "meeting_today"),
            zone("d", "queue", "queue_window", mapOf("queue_ids" to listOf(7))), zone("e", "queue", "queue_list")))
        // Each zone shows a single placeholder: no retail data, a meeting template without meeting
        // data, queue id 7 that matches no queue, and a queue with 0 waiting.
        assertEquals(listOf("暂无促销", "暂无会议室配置", "无队列数据", "暂无排队"),
            zones().map { texts(it).single() })
    }

    @Test
    fun modesWithoutTheirDataFallBackToThePlaylist() {
        // retail() has no promotions, so even display_mode retail gives the pager.
        start("display_mode" to "retail", "retail_display" to retail())
        assertEquals("pager", shown())
        for (mode in listOf(arrayOf("display_mode" to "queue", "queue_display" to queues()),
                arrayOf("meeting_display" to meeting(withRoom = false)),
                arrayOf("split_layout" to split("grid_2x2")))) {
            // Each pass first enters retail, so what is checked is the fall back from retail to
            // the pager.
            beat("retail_display" to retail(promo(1)))
            beat(*mode)
            // The mode's first key labels a failing case.
            assertEquals(mode[0].second.toString(), "pager", shown())
            assertEquals("第1张/共2张", status())
        }
    }
}
