/*
 * The tests cover media and task-list caching for an activated device whose fake server serves two
 * PNGs. One task carries a file hash and the other does not, so both of CacheManager's naming
 * schemes are exercised. Each test launches the display, waits for a visible outcome and, where a
 * second launch is involved, strips the fake server of files or routes. It then checks that the
 * cache alone produces the same screen, and that no extra requests were made.
 */
package com.obsavia.tvdisplay

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obsavia.tvdisplay.host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Media and task-list caching, and what shows when the server can't be reached. */
@RunWith(RobolectricTestRunner::class)
class CacheTest {
    private val server = FakeServer()
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Task 1 has the hash "aa11", so it is stored as images/aa11.png. Task 2 has no hash, so it is
     * stored under its imageId and found through the preferences index.
     */
    private val tasks = listOf(task(1, fileHash = "aa11"), task(2))

    @Before
    fun setUp() {
        activatedDevice(server)
        server.files["/media/1.png"] = png(0xC03020)
        server.files["/media/2.png"] = png(0x20C030)
    }

    @After
    fun tearDown() = server.close()

    private fun heartbeats() = server.requests("/api/device/heartbeat").size
    private fun visible(activity: DisplayActivity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun filesAreCachedWhilePlayingAndPreferredOverTheUrl() {
        server.heartbeat(mapOf("tasks" to tasks))
        val first = launchDisplay()
        val byHash = File(context.getExternalFilesDir(null), "images/aa11.png")
        // The test waits until both downloads have landed, one checked on disk by hash and one
        // through the task loader's lookup by imageId.
        waitFor("the downloads") { byHash.isFile && first.taskLoader.hasLocalFileForImageId(102) }
        first.finish()
        Host.follow()
        // The media files are removed before the second launch, so the image can only come from
        // the cache. Equal /media/ request counts then prove nothing was fetched again.
        server.files.clear()
        val mediaRequests = server.requests.count { it.path.startsWith("/media/") }
        val second = launchDisplay()
        waitFor("the cached image") {
            val page = (second.viewPager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(0)
            page?.itemView?.findViewById<ImageView>(R.id.iv_image)?.drawable is BitmapDrawable
        }
        assertEquals(mediaRequests, server.requests.count { it.path.startsWith("/media/") })
    }

    @Test
    fun withoutTheServerTheCachedListPlays() {
        server.heartbeat(mapOf("tasks" to tasks))
        val first = launchDisplay()
        waitFor("the list") { first.tasks.size == 2 }
        first.finish()
        Host.follow()
        // Clearing the routes makes every heartbeat fail. The second display has to fall back on
        // the list that the first run cached, and it must not show the network error.
        server.routes.clear()
        val second = launchDisplay()
        waitFor("the cached list") { second.tasks.size == 2 && visible(second, R.id.view_pager) }
        assertEquals(View.GONE, second.findViewById<View>(R.id.tv_network_error).visibility)
    }

    @Test
    fun withoutCacheTheErrorShowsAndRetriesBackOffUntilTheServerAnswers() {
        val activity = launchDisplay()
        val error = activity.findViewById<TextView>(R.id.tv_network_error)
        waitFor("the error") { visible(activity, R.id.tv_network_error) }
        assertEquals("网络连接失败\n3秒后自动重试...", error.text.toString())
        // The retry delays double from 3 s and stop growing at 48 s. At each step the clock stops
        // 100 ms short of the delay and the retry count must not have moved yet. The final 100 ms
        // must then send one more heartbeat and raise the count by one.
        for ((retry, delay) in listOf(3_000L, 6_000L, 12_000L, 24_000L, 48_000L, 48_000L).withIndex()) {
            val requests = heartbeats()
            advance(delay - 100)
            assertEquals(retry + 1, activity.taskLoader.retryCount)
            advance(100)
            waitFor("retry ${retry + 1}") { heartbeats() > requests && activity.taskLoader.retryCount == retry + 2 }
        }
        // Once the heartbeat answers with tasks, the next 48-second retry brings up the playlist.
        // The error is hidden and the retry count goes back to 0.
        server.heartbeat(mapOf("tasks" to tasks))
        advance(48_000)
        waitFor("the playlist") { visible(activity, R.id.view_pager) }
        assertEquals(View.GONE, error.visibility)
        assertEquals(0, activity.taskLoader.retryCount)
    }

    @Test
    fun anEmptyListShowsTheNoTasksScreen() {
        // An empty task list is a successful answer, so the no-tasks screen shows rather than the
        // network error, and the pager stays hidden.
        server.heartbeat(mapOf("tasks" to emptyList<ImageTask>()))
        val activity = launchDisplay()
        waitFor("the no-tasks screen") { visible(activity, R.id.layout_no_tasks) }
        assertEquals(context.getString(R.string.no_tasks), activity.findViewById<TextView>(R.id.tv_no_tasks).text.toString())
        assertEquals(View.GONE, activity.viewPager.visibility)
    }
}
